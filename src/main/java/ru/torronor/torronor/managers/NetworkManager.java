package ru.torronor.torronor.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.torronor.torronor.TorronorApplication;

/**
 * The state of the device's data connection.
 */
public class NetworkManager {

    private static NetworkManager sInstance;

    public static synchronized NetworkManager getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkManager();
        }
        return sInstance;
    }

    /**
     * True when a network is connected, whatever its type.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) TorronorApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
