/*
 * Shows two check boxes set from the stored network type set, and rewrites that set whenever
 * either box changes. The stored set holds at most one value: all when both boxes are checked,
 * wifi or mobile when one is, and nothing when neither is.
 */
package ru.torronor.torronor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.Set;

import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.sip.utils.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Chat settings: the network types on which the files of received messages download
 * (Preferences.getPrefNetworkType, read by ChatAdapter). Both checked is stored as "all".
 */
public class ChatSettingsActivity extends PermissionActivity {

    private static final String TAG = ChatSettingsActivity.class.getSimpleName();
    private static final String ALL = "all";
    private static final String WIFI = "wifi";
    private static final String MOBILE = "mobile";

    private CheckBox mWifi, mMobile;

    public static void start(Context context) {
        Intent starter = new Intent(context, ChatSettingsActivity.class);
        context.startActivity(starter);
    }

    /**
     * Rebuilds the whole set from both boxes rather than from the one that changed, so the stored
     * value always matches the screen.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Set<String> types = new HashSet<>();
            // For example, wifi checked alone gives {wifi}. Checking mobile as well gives {all},
            // and clearing both gives an empty set.
            if (mWifi.isChecked() && mMobile.isChecked()) {
                types.add(ALL);
            } else if (mWifi.isChecked()) {
                types.add(WIFI);
            } else if (mMobile.isChecked()) {
                types.add(MOBILE);
            }
            Log.i(TAG, "network types " + types);
            Preferences.setPrefNetworkType(ChatSettingsActivity.this, types);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_settings);
        initToolbar(R.id.chat_settings_toolbar, R.string.settings_chat);

        Set<String> types = Preferences.getPrefNetworkType(this);
        mWifi = (CheckBox) findViewById(R.id.chat_settings_wifi);
        mMobile = (CheckBox) findViewById(R.id.chat_settings_mobile);
        // A stored all checks both boxes.
        mWifi.setChecked(types.contains(ALL) || types.contains(WIFI));
        mMobile.setChecked(types.contains(ALL) || types.contains(MOBILE));
        // The listeners are attached after the first setChecked calls, so setting the boxes from
        // the stored value does not write the preference back.
        mWifi.setOnCheckedChangeListener(mCheckedHandler);
        mMobile.setOnCheckedChangeListener(mCheckedHandler);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
