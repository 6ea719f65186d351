/*
 * Robolectric tests of the paired-vehicle arm path through the bridge: pairing through
 * setPairedVehicle, sending the system's ACL broadcasts, then checking the pending arm flag, the
 * started arm service, its notification and the deviceConnected and deviceDisconnected events. The
 * policy test builds its days and times from the current clock, so its outcome does not hang on
 * the moment it runs.
 */
package eu.renvino.app;

import static eu.renvino.app.BluetoothSystemPluginTest.CAR;
import static eu.renvino.app.BluetoothSystemPluginTest.device;
import static eu.renvino.app.BluetoothSystemPluginTest.sendAcl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.List;

public class BluetoothArmTest extends BridgeTestCase {

    /**
     * Each test pairs CAR before sending any broadcast, since the receiver ignores every other
     * address.
     */
    private void pairCar() throws Exception {
        call("BluetoothSystem", "setPairedVehicle", "{\"macAddress\":\"" + CAR + "\",\"vehicleName\":\"Clio\"}");
    }

    /** The car connects as the system reports it; says whether that armed a trip. */
    private boolean carConnectArms() throws Exception {
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device(CAR, "Clio"));
        settle();
        // getNextStartedService removes the start it returns, so it is taken before the flag check
        // and the queue is emptied even when the flag is false.
        Intent started = shadowOf(app()).getNextStartedService();
        // Consuming clears the flag, so the next attempt starts clean; a connect counts as armed
        // only with both the flag and a service start.
        return PairedVehicleStore.consumePendingArm(app()) && started != null;
    }

    @Test
    public void pairedVehicleConnectArmsATripThroughTheServiceNotification() throws Exception {
        pairCar();
        // The listener is added before the connect, so the receiver's event is captured.
        String connected = listen("BluetoothSystem", "deviceConnected");
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device(CAR, "Clio"));
        settle();
        assertTrue(PairedVehicleStore.hasPendingArm(app()));
        assertEquals("Clio", events(connected).get(0).getString("name"));

        Intent started = shadowOf(app()).getNextStartedService();
        // Running onStartCommand on the intent the receiver started puts CAR into the
        // notification's intent.
        BluetoothArmService service = Robolectric.buildService(BluetoothArmService.class, started).create()
            .startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.bt_arm_notification_body), notification.extras.getString(Notification.EXTRA_TEXT));
        // One pending intent serves as both content and full-screen intent.
        assertEquals(notification.contentIntent, notification.fullScreenIntent);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Delivering the saved intent to the running activity stands for a tap, and yields the
        // second deviceConnected event.
        controller.newIntent(open);
        settle();
        List<JSONObject> events = events(connected);
        assertEquals(2, events.size());
        assertEquals(CAR, events.get(1).getString("macAddress"));

        JSONObject first = call("BluetoothSystem", "consumePendingArm", "{}").getJSONObject("data");
        assertTrue(first.getBoolean("pending"));
        assertEquals(CAR, first.getString("macAddress"));
        // The second consume reports nothing, so the arm is handed over once.
        assertFalse(call("BluetoothSystem", "consumePendingArm", "{}").getJSONObject("data").getBoolean("pending"));

        ComponentName armService = new ComponentName(app(), BluetoothArmService.class);
        // stopArmService and clearPairedVehicle each stop the arm service, so each produces one
        // stop.
        call("BluetoothSystem", "stopArmService", "{}");
        assertEquals(armService, shadowOf(app()).getNextStoppedService().getComponent());
        call("BluetoothSystem", "clearPairedVehicle", "{}");
        assertEquals(armService, shadowOf(app()).getNextStoppedService().getComponent());
    }

    @Test
    public void onlyThePairedVehicleArmsAndItsDisconnectIsEmitted() throws Exception {
        pairCar();
        String disconnected = listen("BluetoothSystem", "deviceDisconnected");
        sendAcl(BluetoothDevice.ACTION_ACL_CONNECTED, device("11:22:33:44:55:66", "Phone"));
        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("11:22:33:44:55:66", "Phone"));
        settle();
        assertFalse(PairedVehicleStore.hasPendingArm(app()));
        assertNull(shadowOf(app()).getNextStartedService());
        // Without startWatching, a device other than the paired one emits nothing and arms
        // nothing.
        assertTrue(events(disconnected).isEmpty());

        sendAcl(BluetoothDevice.ACTION_ACL_DISCONNECTED, device(CAR, "Clio"));
        settle();
        assertEquals(CAR, events(disconnected).get(0).getString("macAddress"));
    }

    @Test
    public void autoRecordPolicyDecidesWhetherAConnectArms() throws Exception {
        pairCar();
        Calendar now = Calendar.getInstance();
        // The same numbering as AutoRecordPolicy: Sunday is 0.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        String otherDays = "";
        for (int day = 0; day < 7; day++) {
            // If today is 3, this gives "0,1,2,4,5,6".
            if (day != today) otherDays += (otherDays.isEmpty() ? "" : ",") + day;
        }
        // Twelve hours from now: at minute 600 (10:00) it gives 1320, "22:00". A window starting
        // and ending there is a single minute far from the present.
        String farFromNow = String.format("%02d:%02d", (minute + 720) % 1440 / 60, (minute + 720) % 60);

        call("BluetoothSystem", "setAutoRecordPolicy", "{\"bluetoothEnabled\":false}");
        assertFalse(carConnectArms());
        call("BluetoothSystem", "setAutoRecordPolicy", "{\"timeFilterEnabled\":true,\"workDays\":\"" + otherDays
            + "\",\"workFrom\":\"00:00\",\"workTo\":\"23:59\"}");
        // Every hour is allowed but today is not listed, so the day alone refuses.
        assertFalse(carConnectArms());
        call("BluetoothSystem", "setAutoRecordPolicy", "{\"timeFilterEnabled\":true,\"workDays\":\"0,1,2,3,4,5,6\","
            + "\"workFrom\":\"" + farFromNow + "\",\"workTo\":\"" + farFromNow + "\"}");
        // Every day is listed but the window excludes now, so the time alone refuses.
        assertFalse(carConnectArms());
        call("BluetoothSystem", "setAutoRecordPolicy", "{\"timeFilterEnabled\":true,\"workDays\":\"" + today
            + "\",\"workFrom\":\"00:00\",\"workTo\":\"23:59\"}");
        // Today with the whole day allowed, 23:59 included, arms.
        assertTrue(carConnectArms());
    }
}
