/*
 * Handles the end-trip notification action: a matching broadcast sets a pending flag in private
 * shared preferences, then calls TripNotificationPlugin's static end-trip dispatch.
 */
package eu.renvino.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** Action de notification de fin de trajet — mémorise la demande puis prévient le plugin. */
public class TripEndBroadcastReceiver extends BroadcastReceiver {
  public static final String ACTION_END_TRIP = "eu.renvino.app.ACTION_END_TRIP";
  /**
   * Same file name as TripFinishBroadcastReceiver uses, so both pending flags share one
   * preferences file under distinct keys.
   */
  public static final String PREFS_NAME = "renvino_trip_notification";
  public static final String PREF_PENDING_END = "pending_end_trip";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent or any other action returns before the flag is written.
    if (intent == null || !ACTION_END_TRIP.equals(intent.getAction())) return;
    Log.i("RenviNo", "Notification action: end trip");
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    prefs.edit().putBoolean(PREF_PENDING_END, true).apply();
    TripNotificationPlugin.dispatchEndTripRequested();
  }
}
