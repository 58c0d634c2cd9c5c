/*
 * Ignores the intent's action and extras: any broadcast delivered here triggers the same full
 * refresh of every placed instance of the app's widget.
 */
package ru.torronor.torronor.services;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ru.torronor.torronor.Widget;
import ru.torronor.sip.utils.Log;

/**
 * The receiver of Widget's repeating alarm and of ServiceHelper.updateWidget: refreshes every
 * widget of the app (Widget.onUpdate).
 */
public class WidgetUpdateRepeater extends BroadcastReceiver {

    private static final String TAG = WidgetUpdateRepeater.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget.class));
        Log.d(TAG, "onReceive, widgets: " + appWidgetIds.length);
        // Calls onUpdate on a new Widget instance directly, passing the manager and the ids found
        // above; when no widget is placed, the array is empty.
        new Widget().onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
