package ru.torronor.torronor.services;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.Context;

public class GroupAvatarService {

    public static void start(Context context, long groupId, String path) {
    }
}
