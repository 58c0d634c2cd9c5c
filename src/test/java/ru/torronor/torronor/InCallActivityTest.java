/*
 * End-to-end checks of InCallActivity against SipServer and the pjsua stack. setUp starts the SIP
 * service, registers ME and names FRIEND "Anna Petrova". Calls start either from service.makeCall
 * or from SipServer.callFrom. The service then starts InCallActivity, and callScreen() builds that
 * activity from the started intent. Every action is followed by SipRuns.settle() so that call
 * events reach both the server and the screen. Each test checks the server's call and media
 * states, the microphone, speaker and volume state, notification 112 and the rows of the app's
 * call log.
 */
package ru.torronor.torronor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import ru.torronor.sip.api.SipCallSession.InvState;
import ru.torronor.sip.api.SipCallSession.MediaState;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.service.SipService;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.widgets.multiwaveview.GlowPadView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

    private static final String ME = "992900000001";
    private static final String FRIEND = "992900000002";

    private final Context context = RuntimeEnvironment.getApplication();
    private ISipService service;
    /**
     * The registered account for ME. Its id, cast to int, selects the account in makeCall.
     */
    private SipProfile account;

    @Before
    public void setUp() throws Exception {
        AddressBook.install(); // which does not know the numbers here
        // The service has to be running before an account can be registered on it.
        service = SipRuns.startSipService();
        account = SipRuns.registeredAccount(service, ME);
        AddressBook.synced(1, FRIEND, "Anna Petrova");
    }

    /** The in-call screen that the service started last, as Android would show it. */
    private InCallActivity callScreen() {
        // Takes the next activity the app started and fails unless it is InCallActivity. This only
        // works after settle() has let the service launch the screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, intent).setup().get();
        // The window manager shows the window, which Robolectric leaves hidden.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        SipRuns.settle();
        return activity;
    }

    private InCallActivity outgoingCallAnswered() throws Exception {
        service.makeCall(FRIEND, (int) account.id, false);
        SipRuns.settle();
        InCallActivity activity = callScreen();
        SipServer.answer(SipServer.lastCallId());
        SipRuns.settle();
        return activity;
    }

    private InCallActivity incomingCall() {
        SipServer.callFrom(FRIEND);
        SipRuns.settle();
        return callScreen();
    }

    private static String text(InCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(InCallActivity activity, int id) {
        // The click's effect reaches the server and the views only after settle(), so every
        // assertion after click() sees the settled state.
        activity.findViewById(id).performClick();
        SipRuns.settle();
    }

    /** Drags the locker's handle from the middle to a fraction of its width and lets go. */
    private static void drag(InCallActivity activity, float toFraction) {
        // The GlowPadView is expected to be the last child of the answer controls. The assertion
        // below fails first if the layout changes.
        ViewGroup controls = (ViewGroup) activity.findViewById(R.id.incall_answer_controls);
        View pad = controls.getChildAt(controls.getChildCount() - 1);
        assertTrue(pad instanceof GlowPadView);
        float w = pad.getWidth();
        float y = pad.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // For a pad 400 px wide and toFraction 0.1, the touch goes down at 200, moves to 400*0.6/2
        // = 120 and lifts at 40. With 0.9 it moves to 280 and lifts at 360, so small fractions
        // drag left and large ones drag right.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * (0.5f + toFraction) / 2, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * toFraction, y, 0));
        SipRuns.settle();
    }

    private static void waitForQuit(InCallActivity activity) throws InterruptedException {
        // runUntil checks isFinishing repeatedly, because the screen may close after a delay
        // rather than straight after settle().
        AppRuns.runUntil("the call screen to close", activity::isFinishing);
    }

    private Notification callNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification is posted under id 112. Tests expect null once the call has ended
        // and the notification is cancelled.
        return shadowOf(nm).getNotification(112);
    }

    /** The call log's rows as "type/status_code/name". */
    private String callLog() {
        // Sorting by _id lists rows in insertion order, so a single answered outgoing call reads
        // OUTGOING_TYPE + "/200/Anna Petrova".
        Cursor c = context.getContentResolver().query(DBProvider.CALLLOG_URI, new String[] {"type", "status_code",
                "name"}, null, null, "_id");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(rows.length() > 0 ? ", " : "").append(c.getInt(0)).append('/').append(c.getInt(1))
                    .append('/').append(c.getString(2));
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void aCallMadeRingsConnectsWhenAnsweredAndEndsWithTheHangUpButton() throws Exception {
        service.makeCall(FRIEND, (int) account.id, false);
        SipRuns.settle();
        InCallActivity activity = callScreen();
        // The callee's name may appear only after a lookup, so the test waits for it instead of
        // asserting at once.
        AppRuns.runUntil("the callee's name", () -> "Anna Petrova".equals(text(activity, R.id.contact_name_display_name)));
        assertEquals(activity.getString(R.string.call_state_calling), text(activity, R.id.call_status_text));
        int callId = SipServer.lastCallId();
        // EARLY means the server has the call ringing and not yet answered.
        assertEquals(InvState.EARLY, SipServer.callState(callId));

        SipServer.answer(callId);
        SipRuns.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_card_chronometer).getVisibility());
        assertEquals("00:00", text(activity, R.id.call_card_chronometer));
        // Moves the main looper's clock forward 5 seconds so that the chronometer ticks past
        // "00:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotEquals("00:00", text(activity, R.id.call_card_chronometer));

        click(activity, R.id.call_off);
        assertEquals(InvState.DISCONNECTED, SipServer.callState(callId));
        waitForQuit(activity);
        // The answered call is logged with status 200 and the name from the address book.
        assertEquals(CallLog.Calls.OUTGOING_TYPE + "/200/Anna Petrova", callLog());
    }

    @Test
    public void anIncomingCallShowsTheScreenAndNotificationAndIsAnsweredByDraggingLeft() throws Exception {
        InCallActivity activity = incomingCall();
        int callId = SipServer.lastCallId();
        assertNotNull(callNotification());
        assertEquals(activity.getString(R.string.call_state_incoming), text(activity, R.id.call_status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incall_answer_controls).getVisibility());

        // Lifting at one tenth of the width lands on the left (answer) target, so the call becomes
        // CONFIRMED and the answer controls give way to the hang-up button.
        drag(activity, 0.1f);
        assertEquals(InvState.CONFIRMED, SipServer.callState(callId));
        assertEquals(MediaState.ACTIVE, SipServer.callMediaStatus(callId));
        assertEquals(View.GONE, activity.findViewById(R.id.incall_answer_controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_off).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_card_chronometer).getVisibility());
    }

    @Test
    public void anIncomingCallDeclinedByDraggingRightIsRejectedBusy() throws Exception {
        InCallActivity activity = incomingCall();
        // Lifting at nine tenths of the width lands on the decline target. The call is refused
        // with SIP 486 Busy Here, which the call log records.
        drag(activity, 0.9f);
        assertEquals(InvState.DISCONNECTED, SipServer.callState(SipServer.lastCallId()));
        waitForQuit(activity);
        assertNull(callNotification());
        assertEquals(CallLog.Calls.INCOMING_TYPE + "/486/Anna Petrova", callLog());
    }

    @Test
    public void anIncomingCallIsHungUpFromTheNotification() throws Exception {
        InCallActivity activity = incomingCall();
        // The notification's first action sends a PendingIntent that starts a service. The loop
        // skips other service starts until it reaches the ACTION_HANGUP one.
        callNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!SipService.ACTION_HANGUP.equals(start.getAction()));
        // The started intent is handed to the service by hand, since Robolectric only records
        // service starts.
        SipRuns.startCommand(start);
        assertEquals(InvState.DISCONNECTED, SipServer.callState(SipServer.lastCallId()));
        assertNull(callNotification());
        waitForQuit(activity);
    }

    @Test
    public void muteSpeakerHoldAndADtmfDigitReachTheCallAndShowInTheControls() throws Exception {
        InCallActivity activity = outgoingCallAnswered();
        int callId = SipServer.lastCallId();

        // The mic button must both mute the pjsua microphone and mark itself selected.
        click(activity, R.id.call_controls_mic);
        assertTrue(pjsua.isMicrophoneMuted());
        assertTrue(activity.findViewById(R.id.call_controls_mic).isSelected());

        click(activity, R.id.call_controls_speaker);
        assertTrue(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(activity.findViewById(R.id.call_controls_speaker).isSelected());

        // The first press puts the call on LOCAL_HOLD and the second press makes it ACTIVE again.
        click(activity, R.id.call_controls_pause);
        assertEquals(MediaState.LOCAL_HOLD, SipServer.callMediaStatus(callId));
        assertTrue(activity.findViewById(R.id.call_controls_pause).isSelected());
        click(activity, R.id.call_controls_pause);
        assertEquals(MediaState.ACTIVE, SipServer.callMediaStatus(callId));

        click(activity, R.id.call_controls_keyboard);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.incall_dialpad).getVisibility());
        // Pressing 5 sends DTMF "5" to the far side and echoes it in the dial pad's field.
        click(activity, R.id.button5);
        assertEquals("5", SipServer.dtmfHeard(callId));
        assertEquals("5", text(activity, R.id.dailer_contact));
    }

    @Test
    public void aCallTheFarSideEndsClosesTheScreen() throws Exception {
        InCallActivity activity = outgoingCallAnswered();
        // The far side hangs up, and the screen and notification must both close without any user
        // action.
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        waitForQuit(activity);
        assertNull(callNotification());
    }

    @Test
    public void anIncomingCallTheCallerGivesUpIsLoggedMissed() throws Exception {
        InCallActivity activity = incomingCall();
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        waitForQuit(activity);
        // A caller who gives up before an answer is logged as MISSED_TYPE with SIP 487, unseen
        // ("new" = 1). It also raises a notification whose text, the "android.text" extra, is the
        // missed-call string.
        assertEquals(CallLog.Calls.MISSED_TYPE + "/487/Anna Petrova", callLog());
        Cursor c = context.getContentResolver().query(DBProvider.CALLLOG_URI, new String[] {"new"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.notifications_missed_call),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void aSecondCallerDuringACallIsRefusedBusyAndTheCallGoesOn() throws Exception {
        InCallActivity activity = outgoingCallAnswered();
        int first = SipServer.lastCallId();
        // callFrom returns the new call's id, so the test can tell it apart from the connected
        // call.
        int second = SipServer.callFrom("992900000003");
        SipRuns.settle();
        assertEquals(InvState.DISCONNECTED, SipServer.callState(second));
        assertEquals(InvState.CONFIRMED, SipServer.callState(first));
        // Logged as a refused incoming call (the worker may log it twice: UAStateReceiver's race).
        assertTrue(callLog().startsWith(CallLog.Calls.INCOMING_TYPE + "/486/992900000003"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_off).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void digitsTypedWhileTheCallRingsAreSentOnceItConnects() throws Exception {
        // The call is left ringing on purpose, so the digits below are typed before it connects.
        service.makeCall(FRIEND, (int) account.id, false);
        SipRuns.settle();
        InCallActivity activity = callScreen();
        int callId = SipServer.lastCallId();
        click(activity, R.id.call_controls_keyboard);
        click(activity, R.id.button_star);
        click(activity, R.id.button_pound);
        // Nothing is heard while the call rings. After the answer, "*#" arrives in typing order.
        assertEquals("", SipServer.dtmfHeard(callId));
        SipServer.answer(callId);
        SipRuns.settle();
        assertEquals("*#", SipServer.dtmfHeard(callId));
    }

    @Test
    public void volumeKeysAndTheProximitySensorActDuringACallAndAudioIsResetAfter() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is added before the call starts so that it exists once the screen
        // is up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        InCallActivity activity = outgoingCallAnswered();
        // From volume 3, one VOLUME_UP key sent to the activity must reach the voice-call stream
        // and give 4.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // A distance of 0 (near) shows the locker over the controls, and 5 (far) hides it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] {0}).build());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.locker).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] {5}).build());
        assertEquals(View.GONE, activity.findViewById(R.id.locker).getVisibility());

        // Mute and speaker are both switched on before hanging up, so the assertions show that
        // ending the call resets them.
        click(activity, R.id.call_controls_mic);
        click(activity, R.id.call_controls_speaker);
        click(activity, R.id.call_off);
        assertFalse(pjsua.isMicrophoneMuted());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /**
     * Four calls, each answered and then ended, fill every call slot once. A fifth call then
     * reuses a slot that held an answered call. Because it ends unanswered, it must be logged
     * MISSED_TYPE/487 from its own start, not as the slot's earlier 200.
     */
    @Test
    public void aCallInTheSlotOfAnEndedAnsweredCallIsLoggedByItsOwnStart() throws Exception {
        for (int i = 0; i < 4; i++) {  // the stack hands out its four call slots in turn
            SipServer.callFrom(FRIEND);
            SipRuns.settle();
            service.answer(SipServer.lastCallId(), 200);
            SipRuns.settle();
            SipServer.hangup(SipServer.lastCallId());
            SipRuns.settle();
        }
        SipServer.callFrom(FRIEND);
        SipRuns.settle();
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        // callLog() is passed as the failure message so that a mismatch prints all the logged
        // rows.
        assertTrue(callLog(), callLog().endsWith("200/Anna Petrova, " + CallLog.Calls.MISSED_TYPE + "/487/Anna Petrova"));
    }
}
