/*
 * Stores the auto-record settings in one private preferences file and decides whether a connect
 * may arm a trip at this moment. save writes all five values through one editor; allowsArmingNow
 * reads them back, using defaults for any key never saved: arming on, time filter off, days 1 to
 * 5, window 07:00 to 17:00. With the filter on, today's day number must be in the comma list and
 * the current minute of day inside the window.
 */
package eu.renvino.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/** Shared preferences for the policy that decides whether a connect of the paired vehicle arms a trip. */
final class AutoRecordPolicy {

    static final String PREFS_NAME = "renvino_auto_record";
    static final String KEY_BLUETOOTH_ENABLED = "bluetooth_enabled";
    static final String KEY_TIME_FILTER_ENABLED = "time_filter_enabled";
    /**
     * Comma-separated day numbers, while the two window keys hold "HH:mm" text read by
     * minuteOfDay.
     */
    static final String KEY_WORK_DAYS = "work_days";
    static final String KEY_WORK_FROM = "work_from";
    static final String KEY_WORK_TO = "work_to";

    private AutoRecordPolicy() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void save(Context context, boolean bluetoothEnabled, boolean timeFilterEnabled,
                     String workDays, String workFrom, String workTo) {
        // All five values go into one apply, so a later read in this process sees them together.
        prefs(context).edit()
            .putBoolean(KEY_BLUETOOTH_ENABLED, bluetoothEnabled)
            .putBoolean(KEY_TIME_FILTER_ENABLED, timeFilterEnabled)
            .putString(KEY_WORK_DAYS, workDays)
            .putString(KEY_WORK_FROM, workFrom)
            .putString(KEY_WORK_TO, workTo)
            .apply();
    }

    static boolean allowsArmingNow(Context context) {
        // Nothing saved reads as the defaults of BluetoothSystemPlugin.setAutoRecordPolicy.
        SharedPreferences p = prefs(context);
        // Switched off, a connect never arms, whatever the time filter says.
        if (!p.getBoolean(KEY_BLUETOOTH_ENABLED, true)) return false;
        if (!p.getBoolean(KEY_TIME_FILTER_ENABLED, false)) return true;
        Calendar now = Calendar.getInstance();
        // Days are numbered as the web side's Date.getDay(): 0 is Sunday, where Calendar has 1.
        String today = String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1);
        boolean listed = false;
        for (String day : p.getString(KEY_WORK_DAYS, "1,2,3,4,5").split(",")) {
            // Trimming lets "1, 2" match. An empty list yields one empty entry, which matches no
            // day, so nothing arms.
            if (day.trim().equals(today)) listed = true;
        }
        // 14:35 gives 875. A window whose start is after its end, such as 22:00 to 06:00, needs a
        // minute both at least 1320 and at most 360, so it never arms.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Both ends of the window are included.
        return listed
            && minute >= minuteOfDay(p.getString(KEY_WORK_FROM, "07:00"))
            && minute <= minuteOfDay(p.getString(KEY_WORK_TO, "17:00"));
    }

    private static int minuteOfDay(String hhmm) {
        String[] parts = hhmm.trim().split(":");
        // "07:00" gives 420. Text with no colon or with non-digits throws, and the exception
        // leaves allowsArmingNow.
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
