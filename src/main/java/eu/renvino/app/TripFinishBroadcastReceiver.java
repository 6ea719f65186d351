/*
 * Handles the finish-trip action, which its log marks as without standby: a matching broadcast
 * sets its own pending flag in the shared notification preferences, then calls
 * TripNotificationPlugin's static finish dispatch.
 */
package eu.renvino.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** Action de notification de clôture du trajet (sans standby) — mémorise la demande puis prévient le plugin. */
public class TripFinishBroadcastReceiver extends BroadcastReceiver {
  public static final String ACTION_FINISH_TRIP = "eu.renvino.app.ACTION_FINISH_TRIP";
  public static final String PREFS_NAME = "renvino_trip_notification";
  public static final String PREF_PENDING_FINISH = "pending_finish_trip";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent or another action is ignored and the flag stays unchanged.
    if (intent == null || !ACTION_FINISH_TRIP.equals(intent.getAction())) return;
    Log.i("RenviNo", "Notification action: finish trip (no standby)");
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // apply() updates the in-memory value at once and writes to disk in the background, so the
    // flag is already set when the plugin is notified.
    prefs.edit().putBoolean(PREF_PENDING_FINISH, true).apply();
    TripNotificationPlugin.dispatchFinishTripRequested();
  }
}
