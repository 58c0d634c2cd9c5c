package ru.torronor.torronor;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.Context;

public class Gallery2Activity extends PermissionActivity {
    public static final String EXTRA_SM_ID = "Gallery2Activity.EXTRA_SM_ID";
    public static final String EXTRA_BUDDY_ID = "Gallery2Activity.EXTRA_BUDDY_ID";
    public static final String EXTRA_GROUP_ID = "Gallery2Activity.EXTRA_GROUP_ID";
    public static final String EXTRA_FILE_ID = "Gallery2Activity.EXTRA_FILE_ID";

    public static void start(Context context) {
    }
}
