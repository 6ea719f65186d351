/*
 * Tests of the BluetoothSystem plugin through the bridge, plus helpers that BluetoothArmTest
 * imports statically for building shadow devices and sending system broadcasts. They cover listing
 * connected bonded devices, event watching across adapter off and on and an activity pause and
 * resume, and how a paired address and name are normalised and stored.
 */
package eu.renvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Set;

public class BluetoothSystemPluginTest extends BridgeTestCase {

    /**
     * The address both test classes pair and connect as the vehicle.
     */
    static final String CAR = "AA:BB:CC:DD:EE:FF";

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Setting the name on the shadow lets tests use padded or blank names.
        shadowOf(device).setName(name);
        return device;
    }

    static void sendAcl(String action, BluetoothDevice device) {
        // The broadcast is delivered on the main looper, so a settle is needed before checking its
        // effects.
        app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    static void setAdapter(int state) {
        // The shadow state is set before the broadcast, so code reading the adapter on receipt
        // sees the new state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(state);
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void getConnectedDevicesListsConnectedBondedDevicesOnlyWhileTheAdapterIsOn() throws Exception {
        // The padded name is expected back trimmed as "Clio".
        BluetoothDevice car = device(CAR, " Clio ");
        shadowOf(car).setConnected(true);
        // Bonded but not connected, so it must be left out of the list.
        BluetoothDevice idle = device("11:22:33:44:55:66", "Headset");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(car, idle));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        JSONObject on = call("BluetoothSystem", "getConnectedDevices", "{}").getJSONObject("data");
        assertTrue(on.getBoolean("adapterOn"));
        JSONArray devices = on.getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONObject d = devices.getJSONObject(0);
        // One address fills id, deviceId and macAddress alike.
        assertEquals(CAR, d.getString("id"));
        assertEquals(CAR, d.getString("deviceId"));
        assertEquals(CAR, d.getString("macAddress"));
        assertEquals("Clio", d.getString("name"));

        // Only the state changes, with no broadcast; the listing is empty though the car is still
        // connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        JSONObject off = call("BluetoothSystem", "getConnectedDevices", "{}").getJSONObject("data");
        assertFalse(off.getBoolean("adapterOn"));
        assertEquals(0, off.getJSONArray("devices").length());
    }

    @Test
    public void watchingEmitsConnectionAndAdapterEventsUntilStopped() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        call("BluetoothSystem", "setPairedVehicle", "{\"macAddress\":\"" + CAR + "\",\"vehicleName\":\"Clio\"}");
        String connected = listen("BluetoothSystem", "deviceConnected");
        String disconnected = listen("BluetoothSystem", "deviceDisconnected");
        String disabled = listen("BluetoothSystem", "adapterDisabled");
        String enabled = listen("BluetoothSystem", "adapterEnabled");
        call("BluetoothSystem", "startWatching", "{}");

        BluetoothDevice phone = device("11:22:33:44:55:66", "Phone");
        // While watching, even an unpaired device's connect is emitted, unlike the disconnect in
        // BluetoothArmTest.
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
        settle();
        assertEquals("11:22:33:44:55:66", events(connected).get(0).getString("macAddress"));
        // This A2DP change carries no state extra and ends up as a disconnect event for the phone.
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
        settle();
        assertEquals("11:22:33:44:55:66", events(disconnected).get(0).getString("macAddress"));

        setAdapter(BluetoothAdapter.STATE_OFF);
        settle();
        // Switching the adapter off reports the paired car as disconnected, along with exactly one
        // adapterDisabled.
        assertEquals(CAR, events(disconnected).get(1).getString("macAddress"));
        assertEquals(1, events(disabled).size());

        // Back on: adapterEnabled comes first, then the rescan reports the connected car.
        BluetoothDevice car = device(CAR, "Clio");
        shadowOf(car).setConnected(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(car));
        // The current count marks where the next message will land, which the order check relies
        // on.
        int before = sent.size();
        setAdapter(BluetoothAdapter.STATE_ON);
        settle();
        // The first message after enabling goes to the adapterEnabled listener, ahead of the
        // rescan's connect event.
        assertEquals(enabled, sent.get(before).getString("callbackId"));
        assertEquals(CAR, events(connected).get(1).getString("macAddress"));
        // Resuming rescans, catching connects missed while paused.
        controller.pause().resume();
        settle();
        // The resume rescans and reports the still-connected car a third time.
        assertEquals(CAR, events(connected).get(2).getString("macAddress"));

        call("BluetoothSystem", "stopWatching", "{}");
        int seen = sent.size();
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
        setAdapter(BluetoothAdapter.STATE_OFF);
        settle();
        // After stopWatching, neither the phone's connect nor adapter off sends anything; the
        // phone is unpaired, so the manifest receiver ignores it too.
        assertEquals(seen, sent.size());
    }

    @Test
    public void pairingStoresBothAddressFormsAndRefusesABlankAddress() throws Exception {
        // First a padded lowercase colon form, then a dash form with a blank name.
        call("BluetoothSystem", "setPairedVehicle", "{\"macAddress\":\" aa:bb:cc:dd:ee:ff \",\"vehicleName\":\"Clio\"}");
        call("BluetoothSystem", "setPairedVehicle", "{\"macAddress\":\"aa-bb-cc-dd-ee-ff\",\"vehicleName\":\"  \"}");
        // The form used for matching is uppercase hex without separators; the display form keeps
        // the latest text as given, and a blank name keeps the earlier one.
        assertEquals("AABBCCDDEEFF", PairedVehicleStore.pairedMac(app()));
        assertEquals("aa-bb-cc-dd-ee-ff", PairedVehicleStore.pairedMacDisplay(app()));
        assertEquals("Clio", PairedVehicleStore.vehicleName(app()));

        // A blank address is rejected and leaves the stored pairing unchanged.
        JSONObject refused = call("BluetoothSystem", "setPairedVehicle", "{\"macAddress\":\"  \",\"vehicleName\":\"Other\"}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("macAddress is required", refused.getJSONObject("error").getString("message"));
        assertEquals("Clio", PairedVehicleStore.vehicleName(app()));

        call("BluetoothSystem", "clearPairedVehicle", "{}");
        assertEquals("", PairedVehicleStore.pairedMac(app()));
        assertFalse(PairedVehicleStore.matchesPairedMac(app(), CAR));
    }
}
