/*
 * Persists the paired vehicle's address in a display form and a canonical form, its name, and a
 * pending-arm flag, all in one private preferences file of the application context. Writes use
 * apply, so reads in this process see them at once while the disk write happens later. The
 * canonical form is what matching compares, and the display form is what gets emitted.
 */
package eu.renvino.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared preferences for the vehicle paired over Bluetooth. */
final class PairedVehicleStore {

    static final String PREFS_NAME = "renvino_bluetooth";
    static final String KEY_MAC = "paired_mac";
    static final String KEY_MAC_DISPLAY = "paired_mac_display";
    static final String KEY_VEHICLE_NAME = "vehicle_name";
    static final String KEY_PENDING_ARM = "pending_arm";

    private PairedVehicleStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null or blank name keeps the name already saved instead of erasing it. Both address forms
     * come from the same trimmed input.
     */
    static void savePairedVehicle(Context context, String macAddress, String vehicleName) {
        String display = macAddress == null ? "" : macAddress.trim();
        String canonical = canonicalMac(display);
        String name = vehicleName == null ? "" : vehicleName.trim();
        if (name.isEmpty()) {
            name = prefs(context).getString(KEY_VEHICLE_NAME, "");
        }
        prefs(context).edit()
            .putString(KEY_MAC, canonical)
            .putString(KEY_MAC_DISPLAY, display)
            .putString(KEY_VEHICLE_NAME, name)
            .apply();
    }

    static void clearPairedVehicle(Context context) {
        prefs(context).edit()
            .remove(KEY_MAC)
            .remove(KEY_MAC_DISPLAY)
            .remove(KEY_VEHICLE_NAME)
            .putBoolean(KEY_PENDING_ARM, false)
            .apply();
    }

    static String pairedMac(Context context) {
        return prefs(context).getString(KEY_MAC, "");
    }

    static String pairedMacDisplay(Context context) {
        return prefs(context).getString(KEY_MAC_DISPLAY, "");
    }

    static String vehicleName(Context context) {
        return prefs(context).getString(KEY_VEHICLE_NAME, "");
    }

    /**
     * A saved canonical value shorter than 12 characters never matches, so an empty store matches
     * nothing. A lowercase colon-separated address and an uppercase dash-separated one reduce to
     * the same 12 characters.
     */
    static boolean matchesPairedMac(Context context, String deviceMac) {
        String saved = pairedMac(context);
        String incoming = canonicalMac(deviceMac);
        return saved.length() >= 12 && saved.equals(incoming);
    }

    static void setPendingArm(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PENDING_ARM, pending).apply();
    }

    /**
     * Clears the flag only when it was set, so for calls made one after another only one sees true
     * per setPendingArm(true).
     */
    static boolean consumePendingArm(Context context) {
        SharedPreferences p = prefs(context);
        boolean pending = p.getBoolean(KEY_PENDING_ARM, false);
        if (pending) {
            p.edit().putBoolean(KEY_PENDING_ARM, false).apply();
        }
        return pending;
    }

    static boolean hasPendingArm(Context context) {
        return prefs(context).getBoolean(KEY_PENDING_ARM, false);
    }

    /**
     * Uppercases with the default locale, then drops every character outside 0-9 and A-F, so
     * separators disappear.
     */
    static String canonicalMac(String value) {
        if (value == null) return "";
        return value.trim().toUpperCase().replaceAll("[^0-9A-F]", "");
    }
}
