/*
 * Bridges Android Bluetooth state to the WebView as Capacitor events, and exposes calls that read
 * connected devices and store the paired vehicle and auto-record settings. A static instance lets
 * code without a plugin reference push events through the live plugin. While watching is set, one
 * broadcast receiver turns ACL, bond, profile and adapter-state broadcasts into connect,
 * disconnect and adapter events, and the resume hook re-registers the receiver and rescans.
 * Connected devices come from the GATT lists and the bound A2DP and HEADSET proxies, plus bonded
 * devices probed by reflection when either proxy is missing, merged by uppercase address. Binding
 * a proxy is asynchronous, so requests in flight sit in a pending set that shares one lock with
 * the proxy map.
 */
package eu.renvino.app;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth bridge for the paired vehicle.
 *
 * Emits to the WebView:
 *  - deviceConnected:    { id, deviceId, macAddress, name } when a device connects or the arm intent fires
 *  - deviceDisconnected: { id, deviceId, macAddress, name } when a device disconnects
 *  - adapterDisabled:    {} when BT turns OFF
 *  - adapterEnabled:     {} when BT is back ON
 */
@CapacitorPlugin(name = "BluetoothSystem")
public class BluetoothSystemPlugin extends Plugin {

    private static final String TAG = "RenviNoBT";

    /**
     * Event names passed to notifyListeners; the WebView subscribes with these exact strings.
     */
    public static final String EVENT_DEVICE_CONNECTED = "deviceConnected";
    public static final String EVENT_DEVICE_DISCONNECTED = "deviceDisconnected";
    public static final String EVENT_ADAPTER_DISABLED = "adapterDisabled";
    public static final String EVENT_ADAPTER_ENABLED = "adapterEnabled";

    /**
     * Set in load and cleared in handleOnDestroy only while it still points at this object, so the
     * static emit methods reach the loaded plugin or do nothing.
     */
    private static BluetoothSystemPlugin instance;

    /**
     * Non-null only after a registration attempt that did not throw; null lets
     * registerReceiverIfNeeded try again.
     */
    private BroadcastReceiver connectionReceiver;
    /**
     * Bound proxies keyed by BluetoothProfile id. This map is also the lock for pendingProfiles,
     * so both collections change together.
     */
    private final Map<Integer, BluetoothProfile> profileProxies = new HashMap<>();
    /** Profiles requested with getProfileProxy whose onServiceConnected has not run yet. */
    private final Set<Integer> pendingProfiles = new HashSet<>();
    /**
     * Set by startWatching and cleared by stopWatchingInternal; it gates the receiver handler, the
     * work on resume and the rescan after a proxy connects.
     */
    private boolean watching;

    /**
     * Publishes this object as the instance first so the static emits work, binds proxies early so
     * later scans can use them, then replays an arm intent that may have launched the activity.
     */
    @Override
    public void load() {
        super.load();
        instance = this;
        Context context = getContext();
        if (context != null) {
            bindProfiles(context);
        }
        captureBtArmIntent(getActivity() != null ? getActivity().getIntent() : null);
    }

    /**
     * Arm intents that arrive while the activity is alive are handled here; since the extra is
     * removed once read, reading the same Intent again on resume emits nothing more.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        captureBtArmIntent(intent);
    }

    /**
     * Arm capture runs whether or not watching is set; the rest reconciles state that may have
     * changed while the activity was paused.
     */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        captureBtArmIntent(getActivity() != null ? getActivity().getIntent() : null);
        if (!watching) return;
        Context context = getContext();
        if (context != null) {
            registerReceiverIfNeeded(context);
        }
        // The adapter may have turned off while the receiver was not delivering. Proxies are
        // closed, and the stored vehicle gets its disconnect.
        if (!adapterIsOn()) {
            unbindProfiles(true);
            emitPairedDisconnectedFromStore();
            emitAdapterDisabled();
        } else {
            // bindProfiles skips profiles already bound or requested, so calling it on every
            // resume requests only what is missing.
            if (context != null) bindProfiles(context);
            // Re-scan current list when returning to foreground (catches connects while we were paused)
            emitCurrentlyConnected();
        }
    }

    /**
     * The instance check keeps a newer plugin object published if one loaded before this one is
     * destroyed. The receiver goes and the proxies are closed before the base teardown.
     */
    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
        stopWatchingInternal();
        unbindProfiles(true);
        super.handleOnDestroy();
    }

    /**
     * Resolves { adapterOn, devices }. With the adapter off the list is empty. A SecurityException
     * rejects the call; any other failure still resolves, with an empty list and a fresh adapter
     * reading.
     */
    @PluginMethod
    public void getConnectedDevices(PluginCall call) {
        JSObject ret = new JSObject();
        boolean adapterOn = adapterIsOn();
        ret.put("adapterOn", adapterOn);
        if (!adapterOn) {
            ret.put("devices", new JSArray());
            call.resolve(ret);
            return;
        }
        try {
            JSArray devices = collectConnectedDevices();
            ret.put("devices", devices);
            call.resolve(ret);
        } catch (SecurityException e) {
            call.reject("Bluetooth permission denied");
        } catch (Exception e) {
            Log.w(TAG, "getConnectedDevices failed", e);
            ret.put("devices", new JSArray());
            ret.put("adapterOn", adapterIsOn());
            call.resolve(ret);
        }
    }

    /**
     * Registers the receiver, then sets watching. With the adapter on it binds proxies and emits
     * deviceConnected for each current device; otherwise it closes the proxies and emits
     * adapterDisabled. A second call emits the current devices again.
     */
    @PluginMethod
    public void startWatching(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("No context");
            return;
        }
        registerReceiverIfNeeded(context);
        watching = true;
        if (adapterIsOn()) {
            bindProfiles(context);
            emitCurrentlyConnected();
        } else {
            unbindProfiles(true);
            emitAdapterDisabled();
        }
        call.resolve();
    }

    @PluginMethod
    public void stopWatching(PluginCall call) {
        stopWatchingInternal();
        call.resolve();
    }

    /**
     * A missing or blank macAddress rejects. The name defaults to an empty string, which makes the
     * store keep the name already saved.
     */
    @PluginMethod
    public void setPairedVehicle(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("No context");
            return;
        }
        String mac = call.getString("macAddress", "");
        if (mac == null || mac.trim().isEmpty()) {
            call.reject("macAddress is required");
            return;
        }
        PairedVehicleStore.savePairedVehicle(context, mac, call.getString("vehicleName", ""));
        call.resolve();
    }

    /**
     * Resolves even without a context, in which case nothing is cleared or stopped.
     */
    @PluginMethod
    public void clearPairedVehicle(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            PairedVehicleStore.clearPairedVehicle(context);
            BluetoothArmService.stop(context);
        }
        call.resolve();
    }

    /**
     * The flag is read and cleared in one store call, so for calls made one after another only the
     * first after an arm sees true. The address returned is the display form as it was saved.
     */
    @PluginMethod
    public void consumePendingArm(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();
        if (context == null) {
            ret.put("pending", false);
            call.resolve(ret);
            return;
        }
        boolean pending = PairedVehicleStore.consumePendingArm(context);
        ret.put("pending", pending);
        if (pending) {
            ret.put("macAddress", PairedVehicleStore.pairedMacDisplay(context));
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void stopArmService(PluginCall call) {
        Context context = getContext();
        if (context != null) {
            BluetoothArmService.stop(context);
        }
        call.resolve();
    }

    /**
     * Missing options fall back to Bluetooth on, time filter off, days 1 to 5 and 07:00 to 17:00.
     * Boolean.TRUE.equals turns a null result into false.
     */
    @PluginMethod
    public void setAutoRecordPolicy(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("No context");
            return;
        }
        boolean bluetoothEnabled = Boolean.TRUE.equals(call.getBoolean("bluetoothEnabled", true));
        boolean timeFilterEnabled = Boolean.TRUE.equals(call.getBoolean("timeFilterEnabled", false));
        String workDays = call.getString("workDays", "1,2,3,4,5");
        String workFrom = call.getString("workFrom", "07:00");
        String workTo = call.getString("workTo", "17:00");
        AutoRecordPolicy.save(context, bluetoothEnabled, timeFilterEnabled, workDays, workFrom, workTo);
        call.resolve();
    }

    /**
     * Does nothing when no plugin is loaded or the address is null or empty. Passing true to
     * notifyListeners keeps the event for a listener that is added later.
     */
    public static void emitPairedConnected(String macAddress, String deviceName) {
        BluetoothSystemPlugin plugin = instance;
        if (plugin == null || macAddress == null || macAddress.isEmpty()) return;
        try {
            plugin.notifyListeners(EVENT_DEVICE_CONNECTED, jsDevice(macAddress, deviceName), true);
        } catch (Exception e) {
            Log.w(TAG, "emitPairedConnected failed", e);
        }
    }

    /**
     * Sends the address alone with no name, and is retained the same way as the connect event.
     */
    public static void emitPairedDisconnected(String macAddress) {
        BluetoothSystemPlugin plugin = instance;
        if (plugin == null || macAddress == null || macAddress.isEmpty()) return;
        try {
            plugin.notifyListeners(EVENT_DEVICE_DISCONNECTED, jsDevice(macAddress, null), true);
        } catch (Exception e) {
            Log.w(TAG, "emitPairedDisconnected failed", e);
        }
    }

    /**
     * Not retained, so only listeners already attached receive it.
     */
    public static void emitAdapterDisabled() {
        BluetoothSystemPlugin plugin = instance;
        if (plugin == null) return;
        try {
            plugin.notifyListeners(EVENT_ADAPTER_DISABLED, new JSObject(), false);
        } catch (Exception e) {
            Log.w(TAG, "emitAdapterDisabled failed", e);
        }
    }

    public static void emitAdapterEnabled() {
        BluetoothSystemPlugin plugin = instance;
        if (plugin == null) return;
        try {
            plugin.notifyListeners(EVENT_ADAPTER_ENABLED, new JSObject(), false);
        } catch (Exception e) {
            Log.w(TAG, "emitAdapterEnabled failed", e);
        }
    }

    /**
     * Acts only on intents whose arm extra is true. A missing address falls back to the stored
     * display address, and if that is empty too nothing is emitted.
     */
    private void captureBtArmIntent(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(BluetoothArmService.EXTRA_BT_ARM, false)) {
            return;
        }
        // Removing the extra first turns any later read of this same Intent into a no-op.
        intent.removeExtra(BluetoothArmService.EXTRA_BT_ARM);
        String mac = intent.getStringExtra(BluetoothArmService.EXTRA_BT_MAC);
        if (mac == null || mac.isEmpty()) {
            Context context = getContext();
            mac = context != null ? PairedVehicleStore.pairedMacDisplay(context) : "";
        }
        if (mac != null && !mac.isEmpty()) {
            // Retained until a listener picks it up
            notifyListeners(EVENT_DEVICE_CONNECTED, jsDevice(mac, null), true);
        }
    }

    /**
     * Only the flag and the receiver change; the profile proxies stay bound.
     */
    private void stopWatchingInternal() {
        watching = false;
        unregisterReceiverIfNeeded();
    }

    /**
     * Both A2DP and HEADSET must be bound for connectedDeviceMap to skip its bonded-device
     * fallback.
     */
    private void bindProfiles(Context context) {
        if (!adapterIsOn()) return;
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        bindProfile(context, adapter, BluetoothProfile.A2DP);
        bindProfile(context, adapter, BluetoothProfile.HEADSET);
    }

    /**
     * The profile is marked pending under the lock before getProfileProxy runs, so a second caller
     * returns early instead of sending another request. The listener later moves the profile from
     * pending into profileProxies.
     */
    private void bindProfile(Context context, BluetoothAdapter adapter, int profileId) {
        synchronized (profileProxies) {
            // A profile that already has a connected proxy, or a request still waiting for
            // onServiceConnected, is skipped.
            if (profileProxies.containsKey(profileId) || !pendingProfiles.add(profileId)) return;
        }
        // Stays false when getProfileProxy throws, which sends control to the pending cleanup
        // below.
        boolean requested = false;
        try {
            requested = adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    synchronized (profileProxies) {
                        pendingProfiles.remove(profile);
                        profileProxies.put(profile, proxy);
                    }
                    // A new proxy may report devices that the earlier scan missed, so the current
                    // list is sent again while watching.
                    if (watching && adapterIsOn()) {
                        emitCurrentlyConnected();
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    synchronized (profileProxies) {
                        profileProxies.remove(profile);
                    }
                }
            }, profileId);
            if (!requested) Log.w(TAG, "getProfileProxy returned false for profile " + profileId);
        } catch (SecurityException e) {
            Log.w(TAG, "getProfileProxy permission denied", e);
        } catch (Exception e) {
            Log.w(TAG, "getProfileProxy failed for profile " + profileId, e);
        }
        // A request that was not made leaves nothing pending, so a later bind tries again.
        if (!requested) {
            synchronized (profileProxies) {
                pendingProfiles.remove(profileId);
            }
        }
    }

    /**
     * Swaps the map out under the lock and closes the proxies outside it. Pending requests are
     * left in place, so a proxy that connects afterward is stored again by its listener.
     */
    private void unbindProfiles(boolean closeProxies) {
        Map<Integer, BluetoothProfile> snapshot;
        synchronized (profileProxies) {
            snapshot = new HashMap<>(profileProxies);
            profileProxies.clear();
        }
        // With false, the proxies are only forgotten.
        if (!closeProxies || snapshot.isEmpty()) return;
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        for (Map.Entry<Integer, BluetoothProfile> entry : snapshot.entrySet()) {
            try {
                adapter.closeProfileProxy(entry.getKey(), entry.getValue());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * One receiver covers all six actions. From Android 13 it tries exported registration and
     * falls back to not exported; a failure of the last attempt clears connectionReceiver so a
     * later call retries.
     */
    private void registerReceiverIfNeeded(Context context) {
        if (connectionReceiver != null) return;
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                handleConnectionIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Both profile actions carry a profile EXTRA_STATE.
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    context.registerReceiver(connectionReceiver, filter, Context.RECEIVER_EXPORTED);
                } catch (Exception e) {
                    Log.w(TAG, "EXPORTED BT receiver failed, trying NOT_EXPORTED", e);
                    context.registerReceiver(connectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                }
            } else {
                context.registerReceiver(connectionReceiver, filter);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to register BT connection receiver", e);
            connectionReceiver = null;
        }
    }

    /**
     * The field is cleared even when there is no context or unregistering throws, so the next
     * register call creates a new receiver.
     */
    private void unregisterReceiverIfNeeded() {
        if (connectionReceiver == null) return;
        Context context = getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(connectionReceiver);
            } catch (Exception ignored) {
            }
        }
        connectionReceiver = null;
    }

    /**
     * Adapter-state and bond broadcasts are handled before the adapter-on check, because an
     * adapter turning off is exactly what the first kind reports. Every other action needs a
     * device extra. ACL broadcasts map straight to events; the profile broadcasts use EXTRA_STATE,
     * and CONNECTING or DISCONNECTING emit nothing.
     */
    private void handleConnectionIntent(Intent intent) {
        if (!watching || intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as ERROR, which matches no branch, so nothing happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Any OFF / TURNING_OFF: ensure paired car gets disconnect
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                Log.i(TAG, "Adapter " + adapterStateToString(state) + " — force-disconnect paired vehicle");
                unbindProfiles(true);
                emitPairedDisconnectedFromStore();
                emitAdapterDisabled();
            } else if (state == BluetoothAdapter.STATE_ON) {
                Context context = getContext();
                if (context != null) bindProfiles(context);
                emitAdapterEnabled();
                emitCurrentlyConnected();
            }
            return;
        }

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // A missing bond extra reads as BOND_NONE and emits nothing.
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            if (bond == BluetoothDevice.BOND_BONDED) {
                // Rescan connected devices once a bond completes
                emitCurrentlyConnected();
            }
            return;
        }

        if (!adapterIsOn()) return;

        BluetoothDevice device = extraDevice(intent);
        if (device == null) return;

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            emit(EVENT_DEVICE_CONNECTED, device);
            return;
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            emit(EVENT_DEVICE_DISCONNECTED, device);
            return;
        }

        // Only the two profile actions get this far; one without EXTRA_STATE counts as a
        // disconnect.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            emit(EVENT_DEVICE_CONNECTED, device);
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            emit(EVENT_DEVICE_DISCONNECTED, device);
        }
    }

    /**
     * Uses the typed lookup from Android 13 and the untyped one before it. Any exception gives
     * null, which drops the broadcast.
     */
    private BluetoothDevice extraDevice(Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            }
            @SuppressWarnings("deprecation")
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends the retained disconnect for the stored display address; a missing context or an empty
     * store sends nothing.
     */
    private void emitPairedDisconnectedFromStore() {
        Context context = getContext();
        String mac = context != null ? PairedVehicleStore.pairedMacDisplay(context) : "";
        if (mac != null && !mac.isEmpty()) {
            emitPairedDisconnected(mac);
        }
    }

    /**
     * Emits deviceConnected for every device currently connected.
     */
    private void emitCurrentlyConnected() {
        // connectedDeviceMap may start a bind when it finds nothing, and that proxy's listener
        // calls back here once it connects while watching.
        if (!adapterIsOn()) return;
        try {
            Map<String, BluetoothDevice> byMac = connectedDeviceMap();
            for (BluetoothDevice device : byMac.values()) {
                emit(EVENT_DEVICE_CONNECTED, device);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "emitCurrentlyConnected permission denied", e);
        } catch (Exception e) {
            Log.w(TAG, "emitCurrentlyConnected failed", e);
        }
    }

    /**
     * Order follows the map's iteration, not the order in which devices connected.
     */
    private JSArray collectConnectedDevices() {
        JSArray devices = new JSArray();
        for (BluetoothDevice device : connectedDeviceMap().values()) {
            devices.put(toJs(device));
        }
        return devices;
    }

    /**
     * Merges up to four sources into one map keyed by uppercase address, so a device reported by
     * several profiles, or spelled in lowercase by one and uppercase by another, appears once. A
     * later source replaces the object stored for the same key.
     */
    private Map<String, BluetoothDevice> connectedDeviceMap() {
        Map<String, BluetoothDevice> byMac = new HashMap<>();
        if (!adapterIsOn()) return byMac;

        BluetoothManager manager = bluetoothManager();
        if (manager != null) {
            addDevices(byMac, manager.getConnectedDevices(BluetoothProfile.GATT));
            addDevices(byMac, manager.getConnectedDevices(BluetoothProfile.GATT_SERVER));
        }

        // Only A2DP and HEADSET are ever requested, so this is true once both proxies have
        // connected.
        boolean profileSetReady = false;
        synchronized (profileProxies) {
            profileSetReady = profileProxies.containsKey(BluetoothProfile.A2DP)
                && profileProxies.containsKey(BluetoothProfile.HEADSET);
            for (BluetoothProfile proxy : profileProxies.values()) {
                try {
                    addDevices(byMac, proxy.getConnectedDevices());
                } catch (SecurityException ignored) {
                    // BLUETOOTH_CONNECT may be missing until the user grants it on Android 12+.
                } catch (Exception ignored) {
                }
            }
        }

        // Without both profile proxies, fall back to checking bonded devices directly
        if (!profileSetReady) {
            BluetoothAdapter adapter = adapter();
            if (adapter != null) {
                try {
                    Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                    if (bonded != null) {
                        for (BluetoothDevice device : bonded) {
                            if (isDeviceConnected(device)) {
                                putDevice(byMac, device);
                            }
                        }
                    }
                } catch (SecurityException ignored) {
                }
            }
        }

        // An empty result retries binding. Profiles that are already bound or requested are skipped.
        if (byMac.isEmpty()) {
            Context context = getContext();
            if (context != null) bindProfiles(context);
        }
        return byMac;
    }

    private void addDevices(Map<String, BluetoothDevice> byMac, List<BluetoothDevice> devices) {
        if (devices == null) return;
        for (BluetoothDevice device : devices) {
            putDevice(byMac, device);
        }
    }

    /**
     * Devices with a null address are skipped, since they have no key.
     */
    private void putDevice(Map<String, BluetoothDevice> byMac, BluetoothDevice device) {
        if (device == null || device.getAddress() == null) return;
        byMac.put(device.getAddress().toUpperCase(Locale.US), device);
    }

    /**
     * Looks up isConnected by reflection. A missing method, a failed call or a non-Boolean result
     * all count as not connected.
     */
    @SuppressWarnings("JavaReflectionMemberAccess")
    private boolean isDeviceConnected(BluetoothDevice device) {
        try {
            Method method = BluetoothDevice.class.getMethod("isConnected");
            Object result = method.invoke(device);
            return Boolean.TRUE.equals(result);
        } catch (SecurityException ignored) {
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Address and name are read in separate try blocks, so a SecurityException on one keeps the
     * other. An unreadable address becomes an empty string, and a blank name is left out.
     */
    private JSObject toJs(BluetoothDevice device) {
        String address = "";
        String name = null;
        try {
            String addr = device.getAddress();
            if (addr != null) address = addr;
        } catch (SecurityException ignored) {
        }
        try {
            String devName = device.getName();
            if (devName != null && !devName.trim().isEmpty()) name = devName.trim();
        } catch (SecurityException ignored) {
        }
        return jsDevice(address, name);
    }

    /**
     * A null address becomes an empty string; the name is trimmed and left out when blank.
     */
    private static JSObject jsDevice(String macAddress, String name) {
        JSObject item = new JSObject();
        String mac = macAddress == null ? "" : macAddress;
        // id, deviceId and macAddress all carry the same address
        item.put("id", mac);
        item.put("deviceId", mac);
        item.put("macAddress", mac);
        if (name != null && !name.trim().isEmpty()) {
            item.put("name", name.trim());
        }
        return item;
    }

    /**
     * The two-argument notifyListeners does not retain the event, unlike the static paired emits.
     */
    private void emit(String eventName, BluetoothDevice device) {
        notifyListeners(eventName, toJs(device));
    }

    private BluetoothManager bluetoothManager() {
        Context context = getContext();
        if (context == null) return null;
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Without a context there is no manager, so it falls back to the default adapter.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = bluetoothManager();
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Only STATE_ON counts; TURNING_ON, TURNING_OFF and any exception all read as off.
     */
    private boolean adapterIsOn() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return false;
        try {
            return adapter.getState() == BluetoothAdapter.STATE_ON;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Used only for the log message; an unknown state prints as its number.
     */
    private static String adapterStateToString(int state) {
        if (state == BluetoothAdapter.STATE_OFF) return "OFF";
        if (state == BluetoothAdapter.STATE_TURNING_OFF) return "TURNING_OFF";
        if (state == BluetoothAdapter.STATE_ON) return "ON";
        if (state == BluetoothAdapter.STATE_TURNING_ON) return "TURNING_ON";
        return String.valueOf(state);
    }
}
