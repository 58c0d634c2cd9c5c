/*
 * Builds and caches one Retrofit interface for the contact server and one for the registration
 * server, each from the URL currently stored in Preferences. Each getter rereads its URL on every
 * call and rebuilds only when nothing is cached or the URL differs from the one it was built with.
 * Callers therefore get an interface for the latest URL, or null when that URL is empty. All
 * access is synchronized on the singleton, so each interface and its URL field stay in step.
 */
package ru.torronor.torronor.managers;

import android.text.TextUtils;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

import ru.torronor.torronor.TorronorApplication;
import ru.torronor.torronor.api.ContactServerInterface;
import ru.torronor.torronor.api.RegisterNewUserInterface;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.sip.utils.Log;

/**
 * Makes the Retrofit interfaces of the operator's servers from the URLs in Preferences. An
 * interface is kept until setInterfacesNull or until its URL changes (PreferencesReceiver and
 * the SIP server's redirect set new ones); null while its URL is unknown.
 */
public class RetrofitInterfaceManager {
    private static final String TAG = RetrofitInterfaceManager.class.getSimpleName();

    private static RetrofitInterfaceManager sInstance;

    /**
     * Each cached interface is paired with the URL it was built from; a mismatch with the stored
     * URL forces a rebuild.
     */
    private ContactServerInterface mContactInterface;
    private String mContactServerUrl;
    private RegisterNewUserInterface mRegisterInterface;
    private String mRegisterServerUrl;

    public static synchronized RetrofitInterfaceManager getInstance() {
        if (sInstance == null) {
            sInstance = new RetrofitInterfaceManager();
        }
        return sInstance;
    }

    public synchronized ContactServerInterface getContactInterface() {
        String url = Preferences.getContactServerUrl(TorronorApplication.getContext(), null);
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "No contact server url");
            return null;
        }
        // Example: the interface was built for URL A and the stored URL becomes B; equals fails,
        // so a new adapter for B replaces the old one.
        if (mContactInterface == null || !url.equals(mContactServerUrl)) {
            mContactInterface = createRestAdapter(url).create(ContactServerInterface.class);
            mContactServerUrl = url;
        }
        return mContactInterface;
    }

    public synchronized RegisterNewUserInterface getRegisterInterface(String accNum) {
        String url = Preferences.getRegisterServerUrl(TorronorApplication.getContext(), null);
        // accNum appears only in this log line; it has no effect on which interface is returned.
        Log.d(TAG, "getRegisterInterface for " + accNum + ", url = " + url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (mRegisterInterface == null || !url.equals(mRegisterServerUrl)) {
            mRegisterInterface = createRestAdapter(url).create(RegisterNewUserInterface.class);
            mRegisterServerUrl = url;
        }
        return mRegisterInterface;
    }

    /**
     * The URL fields are left as they were; the null interfaces alone make the next getter calls
     * rebuild.
     */
    public synchronized void setInterfacesNull() {
        mContactInterface = null;
        mRegisterInterface = null;
    }

    private RestAdapter createRestAdapter(String url) {
        return new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(new Gson()))
                .build();
    }
}
