package ru.torronor.torronor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.widget.RemoteViews;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.services.WidgetUpdateRepeater;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.utils.Log;

public class Widget extends AppWidgetProvider {

    public static final String TAG = Widget.class.getSimpleName();

    /**
     * Runs when the first widget instance is added. The alarm fires at once and then every 10 * 60
     * * 1000 = 600000 ms (10 minutes). RTC_WAKEUP wakes the device for it.
     */
    @Override
    public void onEnabled(Context context) {

        Intent intent = new Intent(context, WidgetUpdateRepeater.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 60 * 1000, pendingIntent);
    }

    @Override
    public void onDisabled(Context context) {
        Intent intent = new Intent(context, WidgetUpdateRepeater.class);
        // cancel only matches a PendingIntent equal to the one from onEnabled: same target,
        // request code 0 and no action or data. Those must stay in sync.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.w(TAG, "onUpdate ");
        SipProfile account = AccountManager.getInstance().getAccount();
        // With no account, the widgets keep whatever they last showed.
        if (account != null) {
            for (int appWidgetId : appWidgetIds) {
                Log.w(TAG, "appWidgetId = " + appWidgetId);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

                Intent intentProfile = new Intent(context, ProfileActivity.class);
                Intent intentMain = new Intent(context, MainActivity.class);
                // NEW_TASK is required because the launch comes from outside an activity.
                // CLEAR_TASK drops the existing task so MainActivity starts fresh.
                intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Intent intentMainCalls = new Intent(context, MainActivity.class);
                intentMainCalls.putExtra("main.activity.calls.tab", true);
                // PendingIntents are matched ignoring extras. Without a distinct action, this
                // would be the same PendingIntent as pendingIntentMain (same component, request
                // code 0), and the calls-tab extra would be lost.
                intentMainCalls.setAction("foo");
                intentMainCalls.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                PendingIntent pendingIntentProfile = PendingIntent.getActivity(context, 0, intentProfile, 0);
                PendingIntent pendingIntentMain = PendingIntent.getActivity(context, 0, intentMain, 0);
                PendingIntent pendingIntentMainCalls = PendingIntent.getActivity(context, 0, intentMainCalls, 0);

                views.setOnClickPendingIntent(R.id.widget_image_currency, pendingIntentProfile);
                views.setOnClickPendingIntent(R.id.widget_currency_amount, pendingIntentProfile);
                views.setOnClickPendingIntent(R.id.widget_image_unanswered, pendingIntentMain);
                views.setOnClickPendingIntent(R.id.widget_unanswered_messages_amount, pendingIntentMain);
                views.setOnClickPendingIntent(R.id.widget_image_missed_dials, pendingIntentMainCalls);
                views.setOnClickPendingIntent(R.id.widget_missed_dials_amount, pendingIntentMainCalls);



                views.setTextViewText(R.id.widget_currency_amount, context.getString(R.string.subtitle_balance_without_name, account.getBalance()));
                views.setTextViewText(R.id.widget_unanswered_messages_amount, String.valueOf(unreadMessages(context)));
                views.setTextViewText(R.id.widget_missed_dials_amount, String.valueOf(newMissedCalls(context)));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * The unread messages of all chats.
     */
    private static int unreadMessages(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(DBProvider.CHAT_URI, new String[]{"_count"}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                count += c.getInt(0);
            }
            c.close();
        }
        return count;
    }

    /**
     * The missed calls of the call log still marked new.
     */
    private static int newMissedCalls(Context context) {
        int count = 0;
        Cursor c = context.getContentResolver().query(DBProvider.CALLLOG_URI, new String[]{Calls._ID},
                Calls.TYPE + " = ? AND " + Calls.NEW + " = ?", new String[]{String.valueOf(Calls.MISSED_TYPE), "1"}, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    public void updateWidget(){
        ServiceHelper.getInstance().updateWidget();
    }
}
