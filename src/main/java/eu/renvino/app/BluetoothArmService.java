/*
 * Runs as a foreground service whose job is to post a high-priority notification that reopens
 * MainActivity carrying the arm flag and the vehicle's address. start packs the address into the
 * service intent and asks for a foreground start; onStartCommand builds the activity intent, uses
 * it as both content and full-screen intent, and promotes the service with the connected-device
 * type. stop ends it, and START_NOT_STICKY keeps the system from recreating it after it is killed.
 */
package eu.renvino.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service started when the paired vehicle connects. Its notification opens
 * MainActivity with the arm extras, which BluetoothSystemPlugin turns into a deviceConnected event.
 */
public class BluetoothArmService extends Service {

    private static final String TAG = "RenviNoBT";
    static final String EXTRA_BT_ARM = "eu.renvino.app.EXTRA_BT_ARM";
    static final String EXTRA_BT_MAC = "eu.renvino.app.EXTRA_BT_MAC";
    private static final String CHANNEL_ID = "renvino_bt_arm";
    /**
     * Differs from the trip notification's 4101, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 4201;

    static void start(Context context, String macAddress) {
        Intent intent = new Intent(context, BluetoothArmService.class).putExtra(EXTRA_BT_MAC, macAddress);
        // A refused start is only logged, so start never throws to its caller.
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            // The system may refuse a foreground start from the background.
            Log.w(TAG, "BluetoothArmService start failed", e);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, BluetoothArmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent the address is null, but the activity still receives the arm flag.
        String mac = intent != null ? intent.getStringExtra(EXTRA_BT_MAC) : null;
        // SINGLE_TOP hands the intent to a MainActivity already on top as a new intent instead of
        // stacking another; NEW_TASK is needed because a service is not an activity.
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_BT_ARM, true)
            .putExtra(EXTRA_BT_MAC, mac);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras, so the notification carries the latest address.
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel, so repeat
            // starts are harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tracking_route)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.bt_arm_notification_body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(content)
            .setFullScreenIntent(content, true)
            .build();
        // Must follow a foreground start promptly; otherwise the system stops the service with an
        // error.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
