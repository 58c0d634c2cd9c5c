package ru.torronor.torronor;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.Context;

public class FragmentContainerActivity extends PermissionActivity {
    public static final String EXTRA_TYPE = "FragmentContainerActivity.EXTRA_TYPE";
    public static final String EXTRA_ID = "FragmentContainerActivity.EXTRA_ID";
    public static final String EXTRA_IS_GROUP = "FragmentContainerActivity.EXTRA_IS_GROUP";

    public static void start(Context context) {
    }
}
