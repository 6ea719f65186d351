/*
 * Posts the ongoing trip notification and carries its two actions back to the web side by two
 * routes. show attaches broadcast pending intents for TripEndBroadcastReceiver and
 * TripFinishBroadcastReceiver; the static dispatch methods reach the plugin through the static
 * instance, which load sets and handleOnDestroy clears. consumePendingActions reads and clears
 * per-action flags in preferences, which reach the web side even when no plugin was loaded to take
 * an event.
 */
package eu.renvino.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ongoing trip notification with End and Finish actions.
 *
 * Emits to the WebView:
 *  - endTripRequested:    {} when the End action is tapped
 *  - finishTripRequested: {} when the Finish action is tapped
 */
@CapacitorPlugin(name = "TripNotification")
public class TripNotificationPlugin extends Plugin {

    private static final String TAG = "RenviNoTrip";

    /**
     * These names must match the eventName the web side passes to addListener.
     */
    public static final String EVENT_END_TRIP_REQUESTED = "endTripRequested";
    public static final String EVENT_FINISH_TRIP_REQUESTED = "finishTripRequested";

    private static final String CHANNEL_ID = "renvino_trip";
    /**
     * show and hide both use this id, so hide removes exactly what show posted.
     */
    private static final int NOTIFICATION_ID = 4101;

    /** Latest loaded plugin, so the receivers can reach it. While it is null, dispatches do nothing. */
    private static TripNotificationPlugin instance;

    @Override
    public void load() {
        super.load();
        // load runs when the bridge registers the plugin, so from then on dispatch targets this
        // object.
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Clear only if no newer plugin has replaced this one.
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    public static void dispatchEndTripRequested() {
        dispatch(EVENT_END_TRIP_REQUESTED);
    }

    public static void dispatchFinishTripRequested() {
        dispatch(EVENT_FINISH_TRIP_REQUESTED);
    }

    private static void dispatch(String eventName) {
        // One read into a local keeps the null check and the call on the same object if instance
        // changes meanwhile.
        TripNotificationPlugin plugin = instance;
        if (plugin == null) return;
        try {
            // Retained, so a request that fires before the WebView adds a listener is held.
            plugin.notifyListeners(eventName, new JSObject(), true);
        } catch (Exception e) {
            // Failures are logged and swallowed, so dispatch never throws to its caller.
            Log.w(TAG, "dispatch " + eventName + " failed", e);
        }
    }

    @PluginMethod
    public void show(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("No context");
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance keeps the notification silent; re-creating the channel on each show
        // leaves an existing one unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the body brings MainActivity back, reusing it when it is already on top.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A missing title or body becomes an empty string. Ongoing stops a swipe from removing it,
        // and alert-once keeps repeated show calls from sounding again. The End action is first
        // and Finish second, which is the order the tests index.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_tracking_route)
            .setContentTitle(call.getString("title", ""))
            .setContentText(call.getString("body", ""))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, immutableFlags()))
            .addAction(R.drawable.ic_notif_pause, "End trip",
                broadcast(context, 1, TripEndBroadcastReceiver.class, TripEndBroadcastReceiver.ACTION_END_TRIP))
            .addAction(R.drawable.ic_notif_stop, "Finish trip",
                broadcast(context, 2, TripFinishBroadcastReceiver.class, TripFinishBroadcastReceiver.ACTION_FINISH_TRIP));
        // The same id updates the notification already shown.
        manager.notify(NOTIFICATION_ID, builder.build());
        call.resolve();
    }

    @PluginMethod
    public void hide(PluginCall call) {
        Context context = getContext();
        // Without a context nothing is cancelled, yet the call still resolves.
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        call.resolve();
    }

    @PluginMethod
    public void consumePendingActions(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();
        // Both are reported false and no flag is touched, so any pending flag waits for a later
        // call.
        if (context == null) {
            ret.put("endTrip", false);
            ret.put("finishTrip", false);
            call.resolve(ret);
            return;
        }
        // Both flags are read from the one file named by TripEndBroadcastReceiver.PREFS_NAME.
        SharedPreferences prefs = context.getSharedPreferences(TripEndBroadcastReceiver.PREFS_NAME, Context.MODE_PRIVATE);
        boolean endTrip = prefs.getBoolean(TripEndBroadcastReceiver.PREF_PENDING_END, false);
        boolean finishTrip = prefs.getBoolean(TripFinishBroadcastReceiver.PREF_PENDING_FINISH, false);
        // Reading clears the flags that were set, so each request is handed over once.
        SharedPreferences.Editor editor = prefs.edit();
        // A flag read as false is not removed, so one set after the read survives and appears on
        // the next call.
        if (endTrip) editor.remove(TripEndBroadcastReceiver.PREF_PENDING_END);
        if (finishTrip) editor.remove(TripFinishBroadcastReceiver.PREF_PENDING_FINISH);
        // apply updates the in-memory values at once, so an immediate second call already sees
        // both flags false.
        editor.apply();
        ret.put("endTrip", endTrip);
        ret.put("finishTrip", finishTrip);
        call.resolve(ret);
    }

    /**
     * An explicit component plus an action addresses the receiver directly; request codes 1 and 2
     * keep the End and Finish intents apart.
     */
    private static PendingIntent broadcast(Context context, int requestCode, Class<?> receiver, String action) {
        Intent intent = new Intent(context, receiver).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, immutableFlags());
    }

    private static int immutableFlags() {
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
