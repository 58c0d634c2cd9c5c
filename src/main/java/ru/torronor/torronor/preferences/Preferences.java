/*
 * Wraps the default SharedPreferences with one typed getter and setter per key, so callers never
 * handle key strings. Every setter writes with apply(), which updates the in-memory values at once
 * and saves to disk in the background, so a getter called right after a setter sees the new value.
 * Getters that take defValue return it while the key is unset; the others use fixed defaults.
 */
package ru.torronor.torronor.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Set;

/**
 * The app's settings and state, kept in the default shared preferences.
 */
public class Preferences {

    /**
     * The key strings under which each value is stored; renaming one makes values saved under the
     * old key unreachable.
     */
    private static final String PREF_CONTACT_SERVER_URL = "prefs.url.contact_server";
    private static final String PREF_PUSH_SERVER_URL = "prefs.url.push_server";
    private static final String PREF_FILE_SERVER_URL = "prefs.url.file_server";
    private static final String PREF_REGISTER_SERVER_URL = "prefs.url.register_server";
    private static final String PREF_SENT_TOKEN_TO_SERVER = "prefs.sent_token_to_server";
    private static final String PREF_ACTIVE_CHAT = "prefs.active_chat";
    private static final String PREF_ACTIVE_APP = "prefs.active_app";
    private static final String PREF_SORT_ORDER = "prefs.sort_order";
    private static final String PREF_NETWORK_TYPE = "prefs.network_type";
    private static final String PREF_LANGUAGE = "prefs.language";
    private static final String PREF_BACK_CAMERA = "prefs.back_camera";
    private static final String PREF_FLASH_MODE = "prefs.flash_mode";
    private static final String PREF_MAP_LAST_LATITUDE = "prefs.map.last_latitude";
    private static final String PREF_MAP_LAST_LONGITUDE = "prefs.map.last_longitude";
    private static final String PREF_SCREEN_LOCKED = "prefs.screen_locked";
    private static final String PREF_SYNC_SMID_RX = "prefs.sync.smid_rx";
    private static final String PREF_SYNC_SMID_TX = "prefs.sync.smid_tx";
    private static final String PREF_SYNC_LAST_REPORT = "prefs.sync.last_report";
    private static final String PREF_SYNC_LAST_VIEW = "prefs.sync.last_view";
    private static final String PREF_SYNC_IN_PROGRESS = "prefs.sync.in_progress";

    /**
     * Each call looks up the default preferences for the given context, and the context is used
     * only for this lookup.
     */
    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getContactServerUrl(Context context, String defValue) {
        return get(context).getString(PREF_CONTACT_SERVER_URL, defValue);
    }

    /**
     * A null url removes the key, so later reads return the caller's default;
     * RetrofitInterfaceManager passes null as that default and then has no contact server.
     */
    public static void setContactServerUrl(Context context, String url) {
        get(context).edit().putString(PREF_CONTACT_SERVER_URL, url).apply();
    }

    public static void setPushServerUrl(Context context, String url) {
        get(context).edit().putString(PREF_PUSH_SERVER_URL, url).apply();
    }

    public static void setFileServerUrl(Context context, String url) {
        get(context).edit().putString(PREF_FILE_SERVER_URL, url).apply();
    }

    public static String getRegisterServerUrl(Context context, String defValue) {
        return get(context).getString(PREF_REGISTER_SERVER_URL, defValue);
    }

    /**
     * Changing this URL makes RetrofitInterfaceManager build a new registration interface on its
     * next request.
     */
    public static void setRegisterServerUrl(Context context, String url) {
        get(context).edit().putString(PREF_REGISTER_SERVER_URL, url).apply();
    }

    public static void setPrefSentTokenToServer(Context context, boolean sent) {
        get(context).edit().putBoolean(PREF_SENT_TOKEN_TO_SERVER, sent).apply();
    }

    /**
     * Returns -1 when no chat id has been stored.
     */
    public static long getPrefActiveChat(Context context) {
        return get(context).getLong(PREF_ACTIVE_CHAT, -1);
    }

    public static void setPrefActiveChat(Context context, long chatId) {
        get(context).edit().putLong(PREF_ACTIVE_CHAT, chatId).apply();
    }

    /**
     * False until setPrefActiveApp(true) has been stored.
     */
    public static boolean getPrefActiveApp(Context context) {
        return get(context).getBoolean(PREF_ACTIVE_APP, false);
    }

    public static void setPrefActiveApp(Context context, boolean active) {
        get(context).edit().putBoolean(PREF_ACTIVE_APP, active).apply();
    }

    /**
     * The sort order is an opaque string here; its meaning is up to the callers.
     */
    public static String getPrefSortOrder(Context context, String defValue) {
        return get(context).getString(PREF_SORT_ORDER, defValue);
    }

    public static void setPrefSortOrder(Context context, String order) {
        get(context).edit().putString(PREF_SORT_ORDER, order).apply();
    }

    /**
     * The network types on which files download by themselves: "wifi", "mobile" or "all".
     */
    public static Set<String> getPrefNetworkType(Context context) {
        // Defaults to a one-element set holding "all"; callers must not modify the returned set,
        // since the default is immutable and the stored one belongs to SharedPreferences.
        return get(context).getStringSet(PREF_NETWORK_TYPE, Collections.singleton("all"));
    }

    public static void setPrefNetworkType(Context context, Set<String> types) {
        get(context).edit().putStringSet(PREF_NETWORK_TYPE, types).apply();
    }

    /**
     * The language the user chose for the app ("en", "ru", "tg", "tk"); null for the system's.
     */
    public static String getPrefLanguage(Context context) {
        return get(context).getString(PREF_LANGUAGE, null);
    }

    public static void setPrefLanguage(Context context, String language) {
        get(context).edit().putString(PREF_LANGUAGE, language).apply();
    }

    public static boolean getIfBackCameraChoosed(Context context, boolean defValue) {
        return get(context).getBoolean(PREF_BACK_CAMERA, defValue);
    }

    public static void setBackCameraChoosed(Context context, boolean back) {
        get(context).edit().putBoolean(PREF_BACK_CAMERA, back).apply();
    }

    /**
     * defValue is returned until setFlashModeOn stores a value.
     */
    public static boolean getIfFlashModeOn(Context context, boolean defValue) {
        return get(context).getBoolean(PREF_FLASH_MODE, defValue);
    }

    public static void setFlashModeOn(Context context, boolean on) {
        get(context).edit().putBoolean(PREF_FLASH_MODE, on).apply();
    }

    /**
     * Stored as strings because SharedPreferences has no double type; String.valueOf keeps full
     * precision, so 55.7558 is saved as "55.7558".
     */
    public static void setMapLastLocation(Context context, LatLng latLng) {
        get(context).edit()
                .putString(PREF_MAP_LAST_LATITUDE, String.valueOf(latLng.latitude))
                .putString(PREF_MAP_LAST_LONGITUDE, String.valueOf(latLng.longitude))
                .apply();
    }

    public static LatLng getMapLastLocation(Context context) {
        // Each coordinate defaults to "0", so this returns (0, 0) until a location has been saved;
        // a stored value that is not a number makes parseDouble throw NumberFormatException.
        return new LatLng(Double.parseDouble(get(context).getString(PREF_MAP_LAST_LATITUDE, "0")),
                Double.parseDouble(get(context).getString(PREF_MAP_LAST_LONGITUDE, "0")));
    }

    public static boolean isScreenLocked(Context context, boolean defValue) {
        return get(context).getBoolean(PREF_SCREEN_LOCKED, defValue);
    }

    /**
     * These setters overwrite the stored value without comparing, so a lower id replaces a higher
     * one.
     */
    public static void setSyncSmidRx(Context context, long smid) {
        get(context).edit().putLong(PREF_SYNC_SMID_RX, smid).apply();
    }

    public static void setSyncSmidTx(Context context, long smid) {
        get(context).edit().putLong(PREF_SYNC_SMID_TX, smid).apply();
    }

    /**
     * Returns defValue until a report id has been stored.
     */
    public static long getSyncLastReport(Context context, long defValue) {
        return get(context).getLong(PREF_SYNC_LAST_REPORT, defValue);
    }

    public static void setSyncLastReport(Context context, long smid) {
        get(context).edit().putLong(PREF_SYNC_LAST_REPORT, smid).apply();
    }

    public static void setSyncLastView(Context context, long smid) {
        get(context).edit().putLong(PREF_SYNC_LAST_VIEW, smid).apply();
    }

    /**
     * Kept as a preference, so the flag survives process restarts until it is set to false.
     */
    public static void setSynchronizationInProgress(Context context, boolean inProgress) {
        get(context).edit().putBoolean(PREF_SYNC_IN_PROGRESS, inProgress).apply();
    }
}
