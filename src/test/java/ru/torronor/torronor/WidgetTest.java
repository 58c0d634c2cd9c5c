/*
 * Checks the home-screen widget end to end. A SIP service with a registered account feeds it, and
 * the test sets up server-side state: a balance, two messages and one missed call. It then fires
 * the widget's scheduled alarm and waits with SipRuns.settle before reading the refreshed widget.
 * The refreshed view then serves the tap checks, each read back through tap.
 */
package ru.torronor.torronor;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.CallLogHelper;
import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String ME = "992900000031";

    /**
     * Robolectric's application, whose shadow records the activities that the widget's pending
     * intents start.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Clicks the view with the given id inside the widget and returns the intent of the activity
     * that click started. Taking it off the shadow's queue means each tap sees only its own
     * intent. The result is null when the click started nothing.
     */
    private Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void theWidgetShowsTheBalanceOnItsAlarmAndItsTapsOpenProfileMainAndCalls() throws Exception {
        ISipService service = SipRuns.startSipService();
        SipProfile account = SipRuns.registeredAccount(service, ME);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        View widget = widgets.getViewFor(id);
        // Before any balance has arrived, the widget reads zero with two decimals.
        assertEquals("Balance: 0.00", ((TextView) widget.findViewById(R.id.widget_currency_amount)).getText().toString());

        SipServer.setBalance(ME, 12.5);
        service.askBalance((int) account.id);
        // Both messages come from one sender, yet the widget must count 2, so it counts messages
        // rather than senders.
        SipServer.sendMessage("992900000032", "one");
        SipServer.sendMessage("992900000032", "two");
        // The missed call is written straight into the call log through the provider; this is the
        // row the missed-dials counter must count.
        mApp.getContentResolver().insert(DBProvider.CALLLOG_URI,
                CallLogHelper.logValuesForMissedCall(mApp, "<sip:992900000033@sip.torronor.ru>"));
        SipRuns.settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The widget's alarm repeats every ten minutes: 10 * 60 * 1000 = 600000 ms.
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        SipRuns.settle();
        // Fetched again so the assertions read the view as it stands after the alarm's update.
        widget = widgets.getViewFor(id);
        // The 12.5 set on the server is shown with two decimals as 12.50.
        assertEquals("Balance: 12.50", ((TextView) widget.findViewById(R.id.widget_currency_amount)).getText().toString());
        assertEquals("2", ((TextView) widget.findViewById(R.id.widget_unanswered_messages_amount)).getText().toString());
        assertEquals("1", ((TextView) widget.findViewById(R.id.widget_missed_dials_amount)).getText().toString());

        assertEquals(ProfileActivity.class.getName(), tap(widget, R.id.widget_currency_amount).getComponent().getClassName());
        Intent main = tap(widget, R.id.widget_image_unanswered);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The unanswered-messages icon opens MainActivity without the calls-tab flag, which reads
        // as the false default. The missed-calls count sets that flag to true.
        assertFalse(main.getBooleanExtra("main.activity.calls.tab", false));
        Intent calls = tap(widget, R.id.widget_missed_dials_amount);
        assertEquals(MainActivity.class.getName(), calls.getComponent().getClassName());
        assertTrue(calls.getBooleanExtra("main.activity.calls.tab", false));
    }
}
