package ru.torronor.torronor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.sip.utils.Log;

/**
 * The app's language: the choice is kept in Preferences and applied to the screens opened after
 * it (and at each start, TorronorApplication.applyLanguage). The app has English (values) and
 * Russian (values-ru) texts; Tajik has none of its own and shows the English ones.
 */
public class LanguageActivity extends SettingsLanguageActivities implements CurrentSettingsActivity {

    private static final String TAG = LanguageActivity.class.getSimpleName();

    public static void start(Context context) {
        Intent starter = new Intent(context, LanguageActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        currentSettingsActivity = this;

        initToolbar(getResources().getString(R.string.settings_language));
        findViews();
        initViews();
    }

    @Override
    public void onEnglishClick() {
        setLanguage("en");
    }

    @Override
    public void onTajikClick() {
        setLanguage("tg");
    }

    @Override
    public void onRussianClick() {
        setLanguage("ru");
    }

    @Override
    public void onTurkmenClick() {
        setLanguage("tk");
    }

    /**
     * Keeps and applies the language, then opens the settings screen anew in it: the one under
     * this screen, still in the old language, is closed with it.
     */
    private void setLanguage(String language) {
        Log.i(TAG, "setLanguage " + language);
        Preferences.setPrefLanguage(this, language);
        TorronorApplication.applyLanguage(getApplicationContext());
        startActivity(new Intent(this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
