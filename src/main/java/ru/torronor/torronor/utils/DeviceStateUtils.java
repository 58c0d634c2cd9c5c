package ru.torronor.torronor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device as the settings name it.
 */
public class DeviceStateUtils {

    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_MOBILE = "mobile";
    private static final String NETWORK_NONE = "none";

    /**
     * The type of the connected network, in the values of Preferences.getPrefNetworkType: "wifi"
     * or "mobile"; "none" without a connection.
     */
    public static String getCurrentNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }
}
