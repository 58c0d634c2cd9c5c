package ru.torronor.torronor;

/**
 * A screen of SettingsLanguageActivities: what each of its rows does.
 */
public interface CurrentSettingsActivity {

    void onEnglishClick();

    void onTajikClick();

    void onRussianClick();

    void onTurkmenClick();
}
