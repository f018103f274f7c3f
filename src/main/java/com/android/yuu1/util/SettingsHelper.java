/*
 * A stateless singleton whose getters read SharedPreferencesHelper on every call and whose setters
 * write through it. A setting changed anywhere is seen by the next get, and the defaults apply
 * until a setter first stores a value.
 */
package com.android.yuu1.util;

/**
 * User settings, kept by SharedPreferencesHelper: "wifiRemind" (ask before downloading off
 * Wi-Fi, on by default) and "deletePackage" (delete the APK once installed, off by default).
 */
public class SettingsHelper {
    private static final SettingsHelper mInstance = new SettingsHelper();

    public static SettingsHelper getInstance() {
        return mInstance;
    }

    public boolean isWifiRemind() {
        return SharedPreferencesHelper.getBoolean("wifiRemind", true);
    }

    public void setWifiRemind(boolean remind) {
        SharedPreferencesHelper.putBoolean("wifiRemind", remind);
    }

    public boolean isDeletePackage() {
        return SharedPreferencesHelper.getBoolean("deletePackage", false);
    }

    public void setDeletePackage(boolean delete) {
        SharedPreferencesHelper.putBoolean("deletePackage", delete);
    }
}
