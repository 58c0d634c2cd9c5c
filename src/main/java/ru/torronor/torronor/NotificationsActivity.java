package ru.torronor.torronor;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.Context;

public class NotificationsActivity extends PermissionActivity {
    public static final String EXTRA_ID = "NotificationsActivity.EXTRA_ID";
    public static final String EXTRA_IS_GROUP = "NotificationsActivity.EXTRA_IS_GROUP";

    public static void start(Context context) {
    }
}
