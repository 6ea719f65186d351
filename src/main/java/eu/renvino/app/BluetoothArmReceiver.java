package eu.renvino.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.IntentCompat;

/**
 * Registered in the manifest, so the system's ACL broadcasts reach it with the app in the
 * background or closed. Acts only on the paired vehicle.
 */
public class BluetoothArmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        BluetoothDevice device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
        if (device == null) return;
        String mac = device.getAddress();
        if (!PairedVehicleStore.matchesPairedMac(context, mac)) return;

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            if (!AutoRecordPolicy.allowsArmingNow(context)) return;
            // The flag is set first, so consumePendingArm sees the connect even when no plugin runs.
            PairedVehicleStore.setPendingArm(context, true);
            BluetoothSystemPlugin.emitPairedConnected(mac, PairedVehicleStore.vehicleName(context));
            BluetoothArmService.start(context, mac);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            BluetoothSystemPlugin.emitPairedDisconnected(mac);
        }
    }
}
