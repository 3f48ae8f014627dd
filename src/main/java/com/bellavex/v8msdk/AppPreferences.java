/*
 * Stores two settings in the app's default SharedPreferences: a flag that a Bluetooth LE scan
 * succeeded and the MAC address string of a paired Bluetooth device. Each setting has a getter and
 * a setter, and every access is guarded against a missing preferences object.
 */
package com.bellavex.v8msdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class AppPreferences {
    protected static final String BT_LE_SCAN_SUCCEEDED = "scan.btle.success";
    protected static final String BT_PAIRED_DEVICE_MAC = "scan.bt.device.mac";
    private SharedPreferences preferences;

    AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void setBtLeScanSucceeded(boolean newValue) {
        if (preferences != null) {
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a read that follows in this process sees the new value.
            preferences.edit().putBoolean(BT_LE_SCAN_SUCCEEDED, newValue).apply();
        }
    }

    protected boolean btLeScanSucceeded() {
        return preferences != null &&
                preferences.getBoolean(BT_LE_SCAN_SUCCEEDED, false);
    }

    protected void setBtPairedDeviceMac(String newValue) {
        if (preferences != null) {
            preferences.edit().putString(BT_PAIRED_DEVICE_MAC, newValue).apply();
        }
    }

    protected String btPairedDeviceMac() {
        // Returns an empty string, not null, when no MAC has been stored.
        return preferences != null ? preferences.getString(BT_PAIRED_DEVICE_MAC, "") : "";
    }
}
