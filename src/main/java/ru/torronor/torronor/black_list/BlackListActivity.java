package ru.torronor.torronor.black_list;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import ru.torronor.torronor.PermissionActivity;

public class BlackListActivity extends PermissionActivity {
}
