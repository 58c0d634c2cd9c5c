package ru.torronor.torronor.services;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdateRepeater extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
