/*
 * Static lookups of device identifiers, Wi-Fi connection state and the app's own package version.
 * Each wraps the platform call in a catch of Exception, logs the message at info level under the
 * tag Common, and falls back to the caller's default, false or 0.
 */
package ro.garnerio.android.commonlibrary.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Device and package helpers, the base of Common. Each returns its default when the
 * value can't be read, and never throws.
 */
public class DeviceHelpers {

    /* -------------------------------------------------------------------------------------------- */
    /**
     * Returns the default for a null or empty value.
     */
    private static String valueOrDefault(String value, String defaultValue) {
        // A null or zero-length value from the platform is treated as missing and replaced by the
        // default.
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    public static String getIMEI(Context context, String defaultValue) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return valueOrDefault(tm.getDeviceId(), defaultValue);
        } catch (Exception e) {
            // Failures, for example a platform SecurityException when the permission is absent,
            // end up here and fall through to the default.
            Log.i("Common", "getIMEI exception:" + e.getMessage());
        }
        return defaultValue;
    }

    public static String getIMSI(Context context, String defaultValue) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return valueOrDefault(tm.getSubscriberId(), defaultValue);
        } catch (Exception e) {
            Log.i("Common", "getIMSI exception:" + e.getMessage());
        }
        return defaultValue;
    }

    public static String getMAC(Context context, String defaultValue) {
        try {
            // The Wi-Fi manager is taken from the application context rather than the given
            // context.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return valueOrDefault(wm.getConnectionInfo().getMacAddress(), defaultValue);
        } catch (Exception e) {
            Log.i("Common", "getMAC exception:" + e.getMessage());
        }
        return defaultValue;
    }

    /**
     * True when the active connection is Wi-Fi.
     */
    public static boolean getWifiState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // All three must hold: an active network, connected, and of Wi-Fi type; a connected
            // mobile network gives false.
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            Log.i("Common", "getWifiState exception:" + e.getMessage());
        }
        return false;
    }

    public static String getAppVersionName(Context context, String defaultValue) {
        try {
            // A missing package makes getPackageInfo throw, and a null versionName falls back to
            // the default too.
            return valueOrDefault(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, defaultValue);
        } catch (Exception e) {
            Log.i("Common", "getAppVersionName exception:" + e.getMessage());
        }
        return defaultValue;
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.i("Common", "getAppVersionCode exception:" + e.getMessage());
        }
        // With no default parameter, 0 is the failure value.
        return 0;
    }
}
