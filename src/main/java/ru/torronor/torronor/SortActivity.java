package ru.torronor.torronor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import ru.torronor.torronor.preferences.Preferences;

/**
 * Reuses the language-choice layout logic to pick a sort order. Only two values are stored:
 * English selects EN, and every other choice selects RU.
 */
public class SortActivity extends SettingsLanguageActivities implements CurrentSettingsActivity {

    private static final String TAG = "SortActivity";
    public static final String RU = "ru";
    public static final String EN = "en";

    public static void start(Context context) {
        Intent starter = new Intent(context, SortActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort);
        currentSettingsActivity = this;

        initToolbar(getResources().getString(R.string.sort_activity));
        findViews();
        initViews();
    }

    @Override
    public void onEnglishClick() {
        Log.i(TAG, "onEnglishClick");
        Preferences.setPrefSortOrder(this, EN);
        // Each choice saves the order and then opens the settings screen.
        startSettingsActivity();
    }

    @Override
    public void onTajikClick() {
        Log.i(TAG, "onTajikClick");
        Preferences.setPrefSortOrder(this, RU);
        startSettingsActivity();
    }

    @Override
    public void onRussianClick() {
        Log.i(TAG, "onRussianClick");
        Preferences.setPrefSortOrder(this, RU);
        startSettingsActivity();
    }

    @Override
    public void onTurkmenClick() {
        Log.i(TAG, "onTurkmenClick");
        Preferences.setPrefSortOrder(this,RU);
        startSettingsActivity();
    }

    private void startSettingsActivity() {
        Interactions.openSettingsActivity(this);
    }
}
