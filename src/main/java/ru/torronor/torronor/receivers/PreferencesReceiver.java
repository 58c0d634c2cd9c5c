/*
 * Applies server URLs pushed in a broadcast. The extra is a HashMap from preference keys to
 * values, and each recognised key with a non-empty value is written through the matching
 * Preferences setter.
 */
package ru.torronor.torronor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.sip.utils.Log;

public class PreferencesReceiver extends BroadcastReceiver {
    public static final String TAG = PreferencesReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        // The unchecked cast expects the extra to be a HashMap of strings; when the extra is
        // absent the result is null.
        HashMap<String, String> map = (HashMap<String, String>) intent.getSerializableExtra("ru.torronor.torronor.extra.PREFS_CHANGED");
        if (map != null) {
            Iterator<HashMap.Entry<String, String>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                HashMap.Entry pair = iterator.next();
                // Only the contact, push and file server keys are handled, and other keys and
                // empty values are skipped. For example, prefs.url.push_server mapped to an empty
                // string keeps the stored push URL.
                if (pair.getKey().equals("prefs.url.contact_server") && !TextUtils.isEmpty((String) pair.getValue())) {
                    Preferences.setContactServerUrl(context, (String) pair.getValue());

                } else if (pair.getKey().equals("prefs.url.push_server") && !TextUtils.isEmpty((String) pair.getValue())) {
                    Preferences.setPushServerUrl(context, (String) pair.getValue());

                } else if (pair.getKey().equals("prefs.url.file_server") && !TextUtils.isEmpty((String) pair.getValue())) {
                    Preferences.setFileServerUrl(context, (String) pair.getValue());
                }
                iterator.remove(); // avoids a ConcurrentModificationException
            }
        }
    }
}
