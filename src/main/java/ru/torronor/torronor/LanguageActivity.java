package ru.torronor.torronor;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.Context;

public class LanguageActivity extends PermissionActivity {

    public static void start(Context context) {
    }
}
