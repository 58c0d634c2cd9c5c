/*
 * Shows and controls SIP calls while a call is in progress. Sessions come first from the launching
 * intent, then from the bound ISipService, and are fetched again on CALL_CHANGED and MEDIA_CHANGED
 * broadcasts. Each fetch stores them under callMutex and posts a runnable that picks the priority
 * call and pushes it into the card and control widgets. User actions from the widgets and the
 * dialpad come back through onTrigger and onDtmf and are passed to the service. When no live call
 * remains, the wake lock is released and a timer finishes the activity shortly after. A chain of
 * loaders finds the caller's name and photo, and the proximity sensor blocks touches and covers
 * the screen while something is near it.
 */
package ru.torronor.torronor;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.interfaces.OnCallActionTrigger;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.NotificationUtils;
import ru.torronor.torronor.utils.PlatformVersionUtils;
import ru.torronor.torronor.widgets.InCallAnswerControls;
import ru.torronor.torronor.widgets.InCallCard;
import ru.torronor.torronor.widgets.InCallControls;
import ru.torronor.torronor.widgets.InCallDilpad;
import ru.torronor.sip.api.MediaState;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.api.SipUri;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.service.SipNotifications;
import ru.torronor.sip.utils.CallsUtils;
import ru.torronor.sip.utils.DialingFeedback;
import ru.torronor.sip.utils.Log;
import ru.torronor.sip.utils.keyguard.KeyguardWrapper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity registers itself as the trigger listener for both control widgets and the dialpad,
 * as the dialpad's DTMF listener, and as the proximity sensor listener.
 */
public class InCallActivity extends PermissionActivity implements OnCallActionTrigger,
        InCallDilpad.OnDtmfListener, SensorEventListener {

    /**
     * Log tag used by every Log call in the activity.
     */
    private static final String THIS_FILE = "InCallActivity";
    /**
     * Boolean intent extra; when true, the priority call is answered as soon as the service
     * connection is set up in onServiceConnected.
     */
    public static final String EXTRA_ANSWER = "InCallActivity.EXTRAS.answer";
    // Keyguard stuff
    private KeyguardWrapper keyguardManager;
    // Services stuff
    private PowerManager.WakeLock wakeLock;
    /**
     * Plays local key tones for dialpad presses; it is paused in onPause and resumed in onResume
     * along with the activity.
     */
    private DialingFeedback dialFeedback;

    // UI
    private InCallCard inCallCard;
    private InCallControls inCallControls;
    private InCallAnswerControls inCallAnswerControls;
    // Dialogs
    private AlertDialog infoDialog;
    /**
     * One receiver instance registered for three actions in onCreate; unregistering it once in
     * onDestroy drops every registration.
     */
    private StateReceiver callStateReceiver;
    /**
     * Null until the binding completes and again after onDestroy; every service-backed action
     * checks it first and does nothing while it is null.
     */
    private ISipService service;
    /**
     * Lock guarding callsInfo and lastMediaState, which the broadcast receiver writes and the UI
     * runnables read.
     */
    private final Object callMutex = new Object();
    // Mutable vars for state hold by the activity.
    private SipCallSession[] callsInfo = null;
    /**
     * Last media state pushed to the controls; a broadcast causes a UI update only when the
     * freshly fetched state is not equal to this one.
     */
    private MediaState lastMediaState;

    // Delay in ms before the activity is finished
    private static final int QUIT_DELAY = 200;
    /**
     * Created in onCreate, then cancelled and nulled in onDestroy; delayedQuit finishes at once
     * instead when it is null.
     */
    private Timer quitTimer;
    /**
     * Read by the volume key handler: before the service connects, volume keys are consumed even
     * when no call can be resolved.
     */
    private boolean serviceConnected = false;
    /**
     * Binding callbacks; on connect, the single-session snapshot from the intent is replaced by
     * the service's full call list and both UI runnables are posted.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
            try {
                callsInfo = service.getCalls();
                serviceConnected = true;
                runOnUiThread(new UpdateUIFromCallRunnable());
                runOnUiThread(new UpdateUIFromMediaRunnable());

                // In case, handle from building of intent
                if (getIntent().getBooleanExtra(EXTRA_ANSWER, false)) {
                    onTrigger(OnCallActionTrigger.TAKE_CALL_ACTION, getActiveCallInfo());
                }
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Can't get back the call", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping callsInfo makes the next UI update, for example from onResume, count zero
            // calls and go through delayedQuit.
            serviceConnected = false;
            callsInfo = null;
        }
    };
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private View mLocker;
    /**
     * These ids are also the switch keys in ContactLoaderListener, so each must stay distinct.
     */
    private static final int LOADER_ID_CONTACT = 1;
    private static final int LOADER_ID_BUDDY = 2;
    private static final int LOADER_ID_PHONE_LOOKUP = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        setFullscreen();


        // Initialize object from call
        SipCallSession initialSession = getIntent().getParcelableExtra("call_info");
        // Until onServiceConnected runs, the intent's session is the only call the UI knows about.
        synchronized (callMutex) {
            // Make an array anyway -- no check here
            callsInfo = new SipCallSession[1];
            callsInfo[0] = initialSession;
        }

        // Binding is asynchronous: service stays null until the connection callback runs, so
        // actions triggered before then reach no service.
        Interactions.bindSipService(this, connection, getPackageName());

        // Services
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock turns the screen on and keeps it bright. UpdateUIFromCallRunnable acquires it
        // for ringing or setup states, and delayedQuit or onDestroy release it.
        wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE), "ru.torronor.sip.onIncomingCall");
        // Not reference counted, so one release frees it however many times acquire ran.
        wakeLock.setReferenceCounted(false);

        // Sensor to detect proximity
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices with no proximity sensor; the listener is
        // registered with this value in onResume.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Retrieve proximity locker view
        mLocker = findViewById(R.id.locker);


        // Sends key events to this activity so that onKeyDown and onKeyUp can catch the call,
        // search and volume keys.
        takeKeyEvents(true);

        // UI widgets
        inCallCard = ((InCallCard) findViewById(R.id.incall_card));

        inCallControls = (InCallControls) findViewById(R.id.incall_controls);
        inCallAnswerControls = (InCallAnswerControls) findViewById(R.id.incall_answer_controls);

        // Both control widgets report user actions back through onTrigger, with the session they
        // currently show.
        inCallControls.setOnTriggerListener(this);
        inCallAnswerControls.setOnTriggerListener(this);

        // Broadcast receiver for catching some interface related events
        callStateReceiver = new StateReceiver();
        // The same receiver is registered once per action, each with its own filter.
        registerReceiver(callStateReceiver, new IntentFilter(
                "ru.torronor.sip.service.CALL_CHANGED"));
        registerReceiver(callStateReceiver, new IntentFilter(
                "ru.torronor.sip.service.MEDIA_CHANGED"));
        registerReceiver(callStateReceiver, new IntentFilter(
                "ru.torronor.sip.service.SHOW_SAS"));

        keyguardManager = KeyguardWrapper.getKeyguardManager(this);

        // Handle dialing feedback
        dialFeedback = new DialingFeedback(this, true);

        // Quit quickly if asked to
        if (quitTimer == null) {
            // A timer is created only when none exists yet.
            quitTimer = new Timer("Quit-timer");
        }

        // The controls start from the intent's session, before the service's call list is known.
        inCallControls.setCallState(initialSession);
        inCallAnswerControls.setCallState(initialSession);

        // The intent must carry a session under "call_info", because its remote contact is read
        // here with no null check. The simplified contact becomes the number fed into the lookup
        // chain.
        String displayedContact = SipUri.getDisplayedSimpleContact(initialSession.getRemoteContact());
        Bundle data = new Bundle();
        data.putString(ContactLoaderListener.EXTRA_PHONE_NUMBER, displayedContact);
        // Starts the caller lookup with the system contacts; ContactLoaderListener falls back to
        // the app's own tables when nothing matches.
        getLoaderManager().initLoader(LOADER_ID_PHONE_LOOKUP, data, new ContactLoaderListener());


        // SYSTEM_UI_FLAG_IMMERSIVE exists only from KitKat on, so older versions get only hidden
        // navigation and fullscreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that Calligraphy can apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * On Lollipop and later, the layout is allowed to extend under the status bar.
     */
    private void setFullscreen() {
        if (PlatformVersionUtils.hasLollipop()) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    @Override
    protected void onStart() {
        Log.d(THIS_FILE, "Start in call");
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor listener lives only between onResume and onPause, so the locker cannot switch
        // while the activity is in the background.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        dialFeedback.resume();
        // Redraws the widgets from callsInfo as it stands on each return to the foreground.
        runOnUiThread(new UpdateUIFromCallRunnable());
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        dialFeedback.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Closes the detail dialog so it is not left attached to the window being destroyed.
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        // Cancelling drops any pending QuitTimerTask. Nulling the field makes a later delayedQuit
        // finish directly instead of scheduling on a cancelled timer.
        if (quitTimer != null) {
            quitTimer.cancel();
            quitTimer.purge();
            quitTimer = null;
        }

        // Unbind service to make sure to release reference if expected to be closed
        try {
            // unbindService throws when the connection was never bound, and that case is ignored.
            unbindService(connection);
        } catch (Exception e) {
            // Just ignore that -- may happen if service hasn't bee open
        }
        service = null;

        // Releases the screen lock if a ringing or connecting call still holds it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is only logged.
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.w(THIS_FILE, "");
        }
        finish();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so that later getIntent calls, such as the EXTRA_ANSWER check on
        // connection, see its extras.
        setIntent(intent);
        Log.d(THIS_FILE, "New intent is launched");
        super.onNewIntent(intent);
    }

    /**
     * Runs on the Timer's own thread and calls finish from there, QUIT_DELAY ms after delayedQuit
     * scheduled it.
     */
    private class QuitTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(THIS_FILE, "Run quit timer");
            finish();
        }
    }

    /**
     * Back is swallowed, so the call screen can be left only through call actions or the quit
     * timer.
     */
    @Override
    public void onBackPressed() {
        //pass
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A proximity reading of 0 means an object is at the sensor, as when the phone is held to
        // the ear. Touches are then blocked and the locker view covers the screen; any other
        // reading lifts both.
        if (event.values[0] == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mLocker.setVisibility(View.VISIBLE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mLocker.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //pass
    }

    // ///
    // Some views used here
    // ///
    private class UpdateUIFromCallRunnable implements Runnable {
        /**
         * Counts live calls as held or not held and selects the priority call, then sets all three
         * widgets and decides between taking the wake lock and quitting. It touches views, so it
         * is always posted with runOnUiThread. Example: one confirmed call and one locally held
         * call give mainsCalls 1 and heldsCalls 1, and the card shows the unheld call.
         */
        @Override
        public void run() {

            SipCallSession mainCallInfo = null;
            int mainsCalls = 0;
            int heldsCalls = 0;
            // Only the scan of callsInfo runs under the lock; the widget updates below use the
            // locals it produced.
            synchronized (callMutex) {
                if (callsInfo != null) {
                    for (SipCallSession callInfo : callsInfo) {
                        Log.d(THIS_FILE, "We have a call " + callInfo.getCallId() + " / "
                                + callInfo.getCallState() + "/" + callInfo.getMediaStatus());

                        // Ended calls are left out of the counts, but they still go through
                        // getPriorityCall, which prefers any live call over them.
                        if (!callInfo.isAfterEnded()) {
                            // We have a call with current state
                            if (callInfo.isLocalHeld()) {
                                heldsCalls++;
                            } else {
                                mainsCalls++;
                            }
                        }
                        mainCallInfo = getPriorityCall(callInfo, mainCallInfo);
                    }
                }
            }
            // With no live call the controls are cleared, but the card is still given the chosen
            // call, which can be an ended one.
            if (mainsCalls + heldsCalls >= 1) {
                inCallControls.setCallState(mainCallInfo);
                inCallAnswerControls.setCallState(mainCallInfo);
            } else {
                inCallControls.setCallState(null);
                inCallAnswerControls.setCallState(null);
            }
            inCallCard.setCallState(mainCallInfo);

            if (mainCallInfo != null) {
                Log.d(THIS_FILE, "" + "Active call is " + mainCallInfo.getCallId());
                Log.d(THIS_FILE, "Update ui from call " + mainCallInfo.getCallId()
                        + " state " + CallsUtils.getStringCallState(mainCallInfo, InCallActivity.this));
                // A main call in DISCONNECTED or NULL quits through delayedQuit and returns before
                // the zero-count check below. The ringing and setup states keep the screen on, and
                // any other state, such as CONFIRMED, leaves the wake lock as it is.
                switch (mainCallInfo.getCallState()) {
                    case SipCallSession.InvState.DISCONNECTED:
                        // Fall through
                    case SipCallSession.InvState.NULL:
                        Log.d(THIS_FILE, "Active call session is disconnected or null wait for quit...");
                        delayedQuit();
                        return;
                    case SipCallSession.InvState.CALLING:
                        // Fall through
                    case SipCallSession.InvState.INCOMING:
                        // Fall through
                    case SipCallSession.InvState.CONNECTING:
                        // Fall through
                    case SipCallSession.InvState.EARLY:
                        Log.d(THIS_FILE, "Acquire wake up lock");
                        // Ensure wake is acquired
                        if (wakeLock != null && !wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                        break;
                }
                Log.d(THIS_FILE, "we leave the update ui function");
            }

            // Covers a null or empty callsInfo, and a list where every call has ended while the
            // priority call is in neither DISCONNECTED nor NULL.
            if (heldsCalls + mainsCalls == 0) {
                delayedQuit();
            }
        }
    }

    private class UpdateUIFromMediaRunnable implements Runnable {
        /**
         * Pushes the priority call to the card and lastMediaState to the controls; it is posted on
         * first connection and whenever the media state changes.
         */
        @Override
        public void run() {
            inCallCard.setCallState(getActiveCallInfo());
            inCallControls.setMediaState(lastMediaState);
        }
    }

    /**
     * Handles the broadcasts registered in onCreate by fetching fresh state from the service
     * before posting UI work.
     */
    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Fetches the whole call list again rather than only the changed call; the array is
            // swapped under callMutex before the runnable is posted.
            if (action.equals("ru.torronor.sip.service.CALL_CHANGED")) {
                if (service != null) {
                    try {
                        synchronized (callMutex) {
                            callsInfo = service.getCalls();
                            runOnUiThread(new UpdateUIFromCallRunnable());
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Not able to retrieve calls");
                    }
                }
            } else if (action.equals("ru.torronor.sip.service.MEDIA_CHANGED")) {

                // Without a bound service the broadcast is ignored, and the media state is next
                // pushed when the connection callback runs.
                if (service != null) {
                    try {
                        MediaState mediaState = service.getCurrentMediaState();
                        Log.d(THIS_FILE, "Media update ...." + mediaState.isSpeakerphoneOn);
                        synchronized (callMutex) {
                            // Equal states are dropped, so repeated broadcasts carrying the same
                            // media state cause no redraw.
                            if (!mediaState.equals(lastMediaState)) {
                                lastMediaState = mediaState;
                                runOnUiThread(new UpdateUIFromMediaRunnable());
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Can't get the media state ", e);
                    }
                }
            }
        }
    }

    /**
     * Same selection as the UI runnable, but with no counting and no lock. Folding the array
     * through getPriorityCall gives null for a null array or one holding only nulls.
     */
    private SipCallSession getActiveCallInfo() {
        // Update the call info to most importante current call.
        SipCallSession mainCallInfo = null;
        if (callsInfo == null) {
            return null;
        } else {
            for (SipCallSession callInfo : callsInfo) {
                mainCallInfo = getPriorityCall(callInfo, mainCallInfo);
            }
        }
        return mainCallInfo;
    }

    /**
     * Get the call we select as most important between two provided ones.
     *
     * @param call1 First call
     * @param call2 Second call
     * @return most significant call
     */
    private SipCallSession getPriorityCall(SipCallSession call1,
                                           SipCallSession call2) {
        // Nulls lose to any call first, then ended calls lose to live ones.
        if (call1 == null) {
            return call2;
        }

        if (call2 == null) {
            return call1;
        }

        if (call1.isAfterEnded()) {
            return call2;
        }

        if (call2.isAfterEnded()) {
            return call1;
        }

        // A locally held call1 always yields call2, even when call2 is also held, while an unheld
        // call1 beats a held call2.
        if (!call1.isLocalHeld()) {
            if (call2.isLocalHeld()) {
                return call1;
            }
        } else {
            return call2;
        }

        // Select older call
        if (call1.getCallStart() <= call2.getCallStart()) {
            return call1;
        }

        return call2;
    }

    /**
     * Releases the wake lock, hides the controls at once, and finishes QUIT_DELAY (200 ms) later
     * through the timer. After onDestroy has nulled the timer, it finishes immediately.
     */
    private synchronized void delayedQuit() {
        // Finish the call view when there is nothing more showed.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(THIS_FILE, "Releasing wake up lock");
            wakeLock.release();
        }
        inCallControls.setVisibility(View.GONE);

        Log.d(THIS_FILE, "Start quit timer");
        if (quitTimer != null) {
            quitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
        } else {
            finish();
        }
    }

    /**
     * Shows the dialpad for the given call and routes its keys to onDtmf and its own actions to
     * onTrigger. It then moves the card up once the dialpad has been laid out.
     */
    private void showDialpad(SipCallSession call) {
        Log.i(THIS_FILE, "showDialpad");
        final InCallDilpad dialpad = (InCallDilpad) findViewById(R.id.incall_dialpad);
        dialpad.setCallState(call);
        dialpad.setOnDtmfListener(this);
        dialpad.setOnTriggerListener(this);
        dialpad.setVisibility(View.VISIBLE);

        dialpad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first, so the shift is computed only once, on the first
                // layout after the dialpad becomes visible.
                removeOnGlobalLayoutListener(dialpad, this);
                int controlsHeight = inCallControls.getHeight();
                int dialpadHeight = dialpad.getHeight();
                // The card moves up by how much taller the dialpad is than the controls. Example:
                // a 900 px dialpad over 300 px controls gives a delta of 600 and a translationY of
                // -600.
                float delta = dialpadHeight - controlsHeight;
                Log.i(THIS_FILE, "controlsHeight = " + controlsHeight + ", dialpadHeight = " + dialpadHeight + ", delta = " + delta);
                inCallCard.setTranslationY(-delta);
            }
        });
    }

    /**
     * Reverses showDialpad: hides the dialpad and returns the card to its untranslated position.
     */
    private void hideDilpad() {
        Log.i(THIS_FILE, "showDialpad");
        final InCallDilpad dialpad = (InCallDilpad) findViewById(R.id.incall_dialpad);
        dialpad.setVisibility(View.GONE);
        inCallCard.setTranslationY(0);
    }

    /**
     * Uses removeOnGlobalLayoutListener from Jelly Bean on and the older
     * removeGlobalOnLayoutListener name before that. A dead observer is skipped because calling it
     * would throw IllegalStateException.
     */
    public void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (v.getViewTreeObserver().isAlive()) {
            if (PlatformVersionUtils.hasJellyBean()) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            } else {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            }
        }
    }

    /**
     * Sends the key as DTMF on the given call through the service, then plays the local tone. A
     * callId of -1 or a missing service sends nothing, and a failed remote call skips the tone.
     */
    @Override
    public void onDtmf(int callId, int keyCode, int dialTone) {

        Log.d(THIS_FILE, "onDtmf with call " + callId);
        if (service != null && callId != -1) {
            try {
                service.sendDtmf(callId, keyCode);
                dialFeedback.giveFeedback(dialTone);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
            }
        }
    }

    /**
     * Call, end-call and search key-downs are consumed so the system does not act on them. Volume
     * keys set the call volume through the service and show the system volume UI.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(THIS_FILE, "Key down : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_SEARCH:
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                Log.d(THIS_FILE, "onKeyDown: Volume button pressed");
                int direction = AudioManager.ADJUST_RAISE;
                if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    direction = AudioManager.ADJUST_LOWER;
                }
                SipCallSession currentCall = getActiveCallInfo();
                // Volume keys are consumed when a priority call exists, or before the service
                // connects, when currentCall may be null. Otherwise they fall through to the
                // default handling.
                if (currentCall != null || !serviceConnected) {
                    if (service != null) {
                        try {
                            service.adjustVolume(currentCall, direction, AudioManager.FLAG_SHOW_UI);
                        } catch (RemoteException e) {
                            Log.e(THIS_FILE, "Can't adjust volume", e);
                        }
                    }
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key-ups for volume, call and search are consumed to match onKeyDown, while the end-call
     * key-up goes to the default handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(THIS_FILE, "Key up : " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Routes each widget or dialpad action to the matching service method. Any RemoteException is
     * kept and logged once after the switch.
     */
    @Override
    public void onTrigger(int whichAction, SipCallSession call) {
        RemoteException remoteException = null;
        Log.d(THIS_FILE, "onTrigger");
        // Avoid on triggering when call isnt set
        if (whichAction == TAKE_CALL_ACTION ||
                whichAction == DONT_TAKE_CALL_ACTION ||
                whichAction == TERMINATE_CALL_ACTION ||
                whichAction == REJECT_CALL_ACTION ||
                whichAction == DETAILED_DISPLAY ||
                whichAction == TOGGLE_HOLD_ACTION ||
                whichAction == XFER_CALL_ACTION ||
                whichAction == TRANSFER_CALL_ACTION ||
                whichAction == START_RECORDING ||
                whichAction == STOP_RECORDING ||
                whichAction == ZRTP_TRUST ||
                whichAction == START_VIDEO ||
                whichAction == STOP_VIDEO
                ) {
            // The actions listed above need a real call, so a null call or an id of -1 stops here.
            // Mute, speaker, bluetooth, dialpad and add-call actions pass without one.
            if (call == null) {
                Log.e(THIS_FILE, "Try to do an action on a null call !!!");
                return;
            } else {
                if (call.getCallId() == -1) {
                    Log.e(THIS_FILE, "Try to do an action on an invalid call !!!");
                    return;
                }
            }
        }

        switch (whichAction) {
            case TAKE_CALL_ACTION: {
                try {
                    Log.d(THIS_FILE, "TAKE_CALL");
                    if (service != null) {
                        Log.d(THIS_FILE, "Answer call " + call.getCallId());

                        boolean shouldHoldOthers = false;
                        // Other calls are put on hold only when the call being answered is not yet
                        // confirmed.
                        if (call.isBeforeConfirmed()) {
                            shouldHoldOthers = true;
                        }

                        // The OK status accepts the call.
                        service.answer(call.getCallId(), SipCallSession.StatusCode.OK);

                        // Put other confirmed, not yet held calls on hold
                        if (shouldHoldOthers && callsInfo != null) {
                            // Holds every other call that is confirmed and not already locally
                            // held, so the answered call is the only active one.
                            for (SipCallSession callInfo : callsInfo) {
                                if (SipCallSession.InvState.CONFIRMED == callInfo.getCallState()
                                        && !callInfo.isLocalHeld()
                                        && callInfo.getCallId() != call.getCallId()) {
                                    Log.d(THIS_FILE, "Hold call " + callInfo.getCallId());
                                    service.hold(callInfo.getCallId());
                                }
                            }
                        }
                    }


                    // Best effort to remove the notification related to the call active.
                    NotificationUtils.cancelNotification(SipNotifications.CALL_NOTIF_ID, this);
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case DONT_TAKE_CALL_ACTION: {
                try {
                    Log.d(THIS_FILE, "DONT_TAKE_CALL");
                    if (service != null) {
                        // Declines with the BUSY_HERE status instead of the plain hangup used for
                        // reject and terminate.
                        service.hangup(call.getCallId(), SipCallSession.StatusCode.BUSY_HERE);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case REJECT_CALL_ACTION:
            case TERMINATE_CALL_ACTION: {
                try {
                    Log.d(THIS_FILE, "REJECT_CALL/TERMINATE_CALL");
                    if (service != null) {
                        // Reject and terminate share the same hangup, with status code 0.
                        service.hangup(call.getCallId(), 0);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case TOGGLE_HOLD_ACTION: {
                try {

                    Log.d(THIS_FILE, "TOGGLE_HOLD");
                    if (service != null) {
                        Log.d(THIS_FILE, "Current state is : " + call.getCallState() + " / " + call.getMediaStatus());
                        // A call on local hold or with no media goes through reinvite with true;
                        // any other media status is put on hold.
                        if (call.getMediaStatus() == SipCallSession.MediaState.LOCAL_HOLD
                                || call.getMediaStatus() == SipCallSession.MediaState.NONE) {
                            service.reinvite(call.getCallId(), true);
                        } else {
                            service.hold(call.getCallId());
                        }
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case MUTE_ON_ACTION:
            case MUTE_OFF_ACTION: {
                try {
                    Log.d(THIS_FILE, "MUTE_ON/MUTE_OFF");
                    if (service != null) {
                        // The action id sets the flag: MUTE_ON_ACTION mutes and MUTE_OFF_ACTION
                        // unmutes.
                        service.setMicrophoneMute(whichAction == OnCallActionTrigger.MUTE_ON_ACTION);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            // Add-call is only logged.
            case ADD_CALL_ACTION: {

                Log.d(THIS_FILE, "ADD_CALL");
                break;
            }

            case SPEAKER_ON_ACTION:
            case SPEAKER_OFF_ACTION: {
                try {
                    Log.d(THIS_FILE, "SPEAKER_ON/SPEAKER_OFF");
                    if (service != null) {
                        // True for SPEAKER_ON_ACTION and false for SPEAKER_OFF_ACTION.
                        boolean speakerAction = whichAction == OnCallActionTrigger.SPEAKER_ON_ACTION;
                        Log.d(THIS_FILE, "Manually switch to speaker");
                        service.setSpeakerphoneOn(speakerAction);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case BLUETOOTH_ON_ACTION:
            case BLUETOOTH_OFF_ACTION: {
                try {
                    Log.d(THIS_FILE, "BLUETOOTH_ON/BLUETOOTH_OFF");
                    if (service != null) {
                        // True for BLUETOOTH_ON_ACTION and false for BLUETOOTH_OFF_ACTION.
                        service.setBluetoothOn(whichAction == OnCallActionTrigger.BLUETOOTH_ON_ACTION);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case DIALPAD_SHOW_ACTION: {
                Log.d(THIS_FILE, "DIALPAD_SHOW");
                showDialpad(call);
                break;
            }

            case DIALPAD_HIDE_ACTION: {
                Log.d(THIS_FILE, "DIALPAD_HIDE");
                hideDilpad();
                break;
            }

            case ZRTP_TRUST: {
                try {
                    Log.d(THIS_FILE, "ZRTP_TRUST");
                    if (service != null) {
                        // Reports the call's SAS as verified to the service; ZRTP_REVOKE below
                        // reverses this.
                        service.zrtpSASVerified(call.getCallId());
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case ZRTP_REVOKE: {
                try {
                    Log.d(THIS_FILE, "ZRTP_REVOKE");
                    if (service != null) {
                        service.zrtpSASRevoke(call.getCallId());
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            // Both transfer actions are only logged.
            case TRANSFER_CALL_ACTION: {
                Log.d(THIS_FILE, "TRANSFER_CALL");
                break;
            }
            case XFER_CALL_ACTION: {
                Log.d(THIS_FILE, "XFER_CALL");
                break;
            }

            case START_RECORDING: {
                try {
                    Log.d(THIS_FILE, "START_RECORDING");
                    if (service != null) {
                        // Recording starts with the fixed argument 3 passed along with the call
                        // id.
                        service.startRecording(call.getCallId(), 3);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case STOP_RECORDING: {
                try {
                    Log.d(THIS_FILE, "STOP_RECORDING");
                    if (service != null) {
                        service.stopRecording(call.getCallId());
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case START_VIDEO:
            case STOP_VIDEO: {
                try {
                    Log.d(THIS_FILE, "START_VIDEO/STOP_VIDEO");
                    if (service != null) {
                        final Bundle callOption = new Bundle();
                        // One option key carries the choice, true to start video and false to stop
                        // it, and updateCallOptions applies it.
                        callOption.putBoolean("opt_call_video", whichAction == OnCallActionTrigger.START_VIDEO);
                        service.updateCallOptions(call.getCallId(), callOption);
                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }

            case DETAILED_DISPLAY: {
                try {
                    Log.d(THIS_FILE, "DETAILED_DISPLAY");
                    if (service != null) {
                        // Any earlier dialog is dismissed first, so only one detail dialog is open
                        // at a time.
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }

                        final String infos = service.showCallInfosDialog(call.getCallId());
                        final String natType = service.getLocalNatType();
                        SpannableStringBuilder buf = new SpannableStringBuilder();
                        AlertDialog.Builder builder = new AlertDialog.Builder(InCallActivity.this);
                        buf.append(infos);
                        // The NAT type line is added only when the service reports a non-empty
                        // value.
                        if (!TextUtils.isEmpty(natType)) {
                            buf.append("\r\nLocal NAT type detected : ");
                            buf.append(natType);
                        }

                        TextAppearanceSpan textSmallSpan = new TextAppearanceSpan(
                                InCallActivity.this, android.R.style.TextAppearance_Small);
                        // A small text appearance covers the whole message, call info and NAT line
                        // together.
                        buf.setSpan(textSmallSpan, 0, buf.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        infoDialog = builder.setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(buf)
                                .setNeutralButton(R.string.ok, null)
                                .create();

                        infoDialog.show();

                    }
                } catch (RemoteException e) {
                    remoteException = e;
                }
                break;
            }
            default:
                break;
        }
        // One log point for a remote failure from any of the cases above.
        if (remoteException != null) {
            Log.e(THIS_FILE, "Was not able to call service method", remoteException);
        }
    }

    /**
     * Resolves the caller's name and photo through a chain of loaders. The system PhoneLookup
     * (LOADER_ID_PHONE_LOOKUP) runs first, then the app's local contacts (LOADER_ID_CONTACT), then
     * buddies (LOADER_ID_BUDDY), then the bare number. Each step starts the next one only when its
     * cursor is empty.
     */
    private class ContactLoaderListener implements android.app.LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Bundle key for the raw number passed to the first loader.
         */
        static final String EXTRA_PHONE_NUMBER = "extra_phone_number";
        /**
         * Formatted number kept across the chain. The follow-up loaders are started with null args
         * on this same instance, so they reuse the value set by the first call.
         */
        private String number;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader cursorLoader = null;
            // Null args, as from the chained loaders, leave number unchanged.
            if (args != null) {
                number = args.getString(EXTRA_PHONE_NUMBER);
                number = FormatPhoneNumberUtil.getFormattedNumber(number);
            }
            Uri uri;
            String[] projection;
            String selection;
            String[] selectionArgs;
            switch (id) {
                case LOADER_ID_CONTACT:
                    uri = DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI;
                    projection = new String[]{"photo_uri",
                            "local_contact_nickname",
                            "local_contact_color",
                            "local_contact_photo_uri"};
                    selection = "local_contact_number = ?";
                    // Matches the formatted number exactly against the local contact number
                    // column.
                    selectionArgs = new String[]{String.valueOf((number != null) ? number : null)};
                    Log.w(THIS_FILE, "loader local contact number = " + ((number != null) ? number : null));
                    break;
                case LOADER_ID_BUDDY:
                    uri = DBProvider.BUDDY_URI;
                    projection = new String[]{"nickname",
                            "photo_uri"};
                    selection = "phone_number = ?";
                    selectionArgs = new String[]{((number != null) ? number : null)};
                    Log.w(THIS_FILE, "loader buddy number = " + ((number != null) ? number : null));
                    break;
                case LOADER_ID_PHONE_LOOKUP:
                    // PhoneLookup matches the number encoded in the URI path, so no selection is
                    // needed.
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(number));
                    projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID,
                            ContactsContract.PhoneLookup.PHOTO_URI};
                    selection = null;
                    selectionArgs = null;
                    Log.w(THIS_FILE, "loader local contact number = " + ((number != null) ? number : null));
                    break;
                default:
                    // An unknown id gets no loader.
                    return cursorLoader;
            }
            cursorLoader = new CursorLoader(InCallActivity.this, uri, projection, selection, selectionArgs, null);
            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            String name, photoUri;
            int color;

            // A null cursor leaves the card unchanged and ends the chain.
            if (cursor == null) {
                return;
            }
            Log.i(THIS_FILE, "onLoadFinished, id = " + loader.getId() + ", count = " + cursor.getCount());

            switch (loader.getId()) {
                case LOADER_ID_CONTACT:
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                        color = cursor.getInt(cursor.getColumnIndex("local_contact_color"));
                        String photoLocal = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
                        String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                        // A non-empty "photo_uri" wins; otherwise the local contact photo is used.
                        photoUri = (photo != null && !photo.equals("")) ? photo : photoLocal;
                        // This is the only case that passes the contact's color to the card.
                        inCallCard.setCallerInfo(name, FormatPhoneNumberUtil.formatPhoneNumberWithPlus(number), photoUri, color);
                    } else {
                        // With no local contact match, the chain moves on to the buddy table.
                        getLoaderManager().initLoader(LOADER_ID_BUDDY, null, this);
                    }
                    break;
                case LOADER_ID_BUDDY:
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex("nickname"));
                        photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                        inCallCard.setCallerInfo(name, FormatPhoneNumberUtil.formatPhoneNumberWithPlus(number), photoUri);
                    } else if (!number.equals("Anonymous")){
                        inCallCard.setCallerInfo(FormatPhoneNumberUtil.formatPhoneNumberWithPlus(number));
                    }else{
                        inCallCard.setCallerInfo(number);
                    }
                    break;
                case LOADER_ID_PHONE_LOOKUP:
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                        inCallCard.setCallerInfo(name, FormatPhoneNumberUtil.formatPhoneNumberWithPlus(number), photoUri);
                    } else {
                        // The next loader is started with null args on this same listener, so
                        // onCreateLoader keeps the number already formatted for the lookup.
                        getLoaderManager().initLoader(LOADER_ID_CONTACT, null, this);
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }
}
