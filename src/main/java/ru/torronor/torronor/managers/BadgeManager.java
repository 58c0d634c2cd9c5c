package ru.torronor.torronor.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;
import ru.torronor.torronor.TorronorApplication;
import ru.torronor.sip.utils.Log;

/**
 * The launcher badge: the number of messages received since it was last cleared, kept in the
 * preferences and handed to the launcher.
 */
public class BadgeManager {

    public static final String TAG = BadgeManager.class.getSimpleName();

    private static final String PREF_BADGE_COUNT = "prefs.badge_count";

    private static BadgeManager sInstance;

    public static synchronized BadgeManager getInstance() {
        if (sInstance == null) {
            sInstance = new BadgeManager();
        }
        return sInstance;
    }

    public synchronized void setBadgePlusOne() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TorronorApplication.getContext());
        int count = prefs.getInt(PREF_BADGE_COUNT, 0) + 1;
        prefs.edit().putInt(PREF_BADGE_COUNT, count).apply();
        ShortcutBadger.applyCount(TorronorApplication.getContext(), count);
        Log.d(TAG, "badge = " + count);
    }
}
