/*
 * Shows the in-call control row (speaker, mute, dialpad, hold, hang-up) and turns taps on it into
 * OnCallActionTrigger events for the current call. The host feeds it state through setCallState,
 * which decides whether the row and the hang-up button show, and setMediaState, which shows, hides
 * and selects the speaker and mute buttons. Both paths share callOngoing and lastMediaState, so
 * either one re-applies the other's last input. A registered OnCallActionTrigger receives each
 * event together with currentCall.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.torronor.torronor.R;
import ru.torronor.torronor.interfaces.OnCallActionTrigger;
import ru.torronor.sip.api.MediaState;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.utils.Log;

public class InCallControls extends LinearLayout implements View.OnClickListener {
    private static final String THIS_FILE = InCallControls.class.getSimpleName();

    // Views, buttons etc...
    private View mSpeakerBtn, mMuteBtn, mKeyboardBtn, mPauseBtn, callOffBtn;

    // Last state of audio
    private MediaState lastMediaState;
    // Is in call
    private boolean callOngoing = false;
    /**
     * Last session given to setCallState; null until then or after setCallState(null), and passed
     * to the listener with every event.
     */
    private SipCallSession currentCall;
    // Callbacks
    private OnCallActionTrigger onTriggerListener;

    public InCallControls(Context context) {
        super(context, null, 0);
        init(context);
    }

    public InCallControls(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init(context);
    }

    public InCallControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Attaching to this view makes the returned view this, so all lookups below, including the
        // one through this, search the same tree.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_call_controls, this, true);
        mSpeakerBtn = view.findViewById(R.id.call_controls_speaker);
        mMuteBtn = view.findViewById(R.id.call_controls_mic);
        mKeyboardBtn = view.findViewById(R.id.call_controls_keyboard);
        mPauseBtn = view.findViewById(R.id.call_controls_pause);
        callOffBtn = this.findViewById(R.id.call_off);
    }

    /**
     * Android calls this only when the widget itself is inflated from XML, so an instance built
     * with new gets neither these listeners nor the hidden initial media buttons.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Default state : disabled / not called
        setEnabledMediaButtons(false);

        // Setup listeners
        mMuteBtn.setOnClickListener(this);
        mSpeakerBtn.setOnClickListener(this);
        mKeyboardBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        callOffBtn.setOnClickListener(this);
    }

    /**
     * Enable/disable controls depending on the state of the call being active or not
     */
    public void setEnabledMediaButtons(boolean isInCall) {
        // Within this class false comes only from onFinishInflate and setCallState only passes
        // true, so hiding the row leaves callOngoing unchanged.
        callOngoing = isInCall;
        // Re-apply the last media state with the new call status
        setMediaState(lastMediaState);
    }

    public void setMediaState(MediaState mediaState) {
        boolean bEnable = false;
        boolean bSelect = false;

        // Stored first so a later setEnabledMediaButtons can replay it; null means no audio info
        // yet.
        lastMediaState = mediaState;

        // Mute button
        if (lastMediaState == null) {
            // Without media info both buttons follow the call flag alone and stay unselected;
            // INVISIBLE keeps their space in the layout.
            bEnable = callOngoing;
        } else {
            // Example: call ongoing but canMicrophoneMute false hides the mute button, while
            // isMicrophoneMute still sets its selected look.
            bEnable = callOngoing && lastMediaState.canMicrophoneMute;
            bSelect = lastMediaState.isMicrophoneMute;
        }
        mMuteBtn.setVisibility(bEnable ? VISIBLE : INVISIBLE);
        mMuteBtn.setSelected(bSelect);

        // Speaker button
        Log.d(THIS_FILE, ">> Speaker " + lastMediaState);
        if (lastMediaState == null) {
            bEnable = callOngoing;
        } else {
            Log.d(THIS_FILE, ">> Speaker " + lastMediaState.isSpeakerphoneOn );
            // bSelect is reassigned here, so the mute value never carries over to the speaker
            // button.
            bEnable = callOngoing && lastMediaState.canSpeakerphoneOn;
            bSelect = lastMediaState.isSpeakerphoneOn;
        }
        mSpeakerBtn.setVisibility(bEnable ? VISIBLE : INVISIBLE);
        mSpeakerBtn.setSelected(bSelect);
    }

    public void setCallState(SipCallSession callInfo) {
        currentCall = callInfo;
        if(currentCall == null) {
            setVisibility(View.GONE);
            return;
        }

        int callState = currentCall.getCallState();
        Log.d(THIS_FILE, "Mode is : " + callState);

        // NULL, DISCONNECTED and INCOMING hide the row; CALLING, CONNECTING and CONFIRMED show it
        // and enable the media buttons; any other state shows it only for outgoing calls.
        switch (callState) {
            case SipCallSession.InvState.NULL:
            case SipCallSession.InvState.DISCONNECTED: {
                setVisibility(View.GONE);
                break;
            }
            case SipCallSession.InvState.CALLING:
            case SipCallSession.InvState.CONNECTING: {
                setVisibility(View.VISIBLE);
                setEnabledMediaButtons(true);
                break;
            }
            case SipCallSession.InvState.INCOMING: {
                setVisibility(View.GONE);
                break;
            }
            case SipCallSession.InvState.CONFIRMED: {
                setVisibility(View.VISIBLE);
                setEnabledMediaButtons(true);
                break;
            }
            default: {
                if(currentCall.isIncoming()) {
                    setVisibility(View.GONE);
                } else {
                    setVisibility(View.VISIBLE);
                    setEnabledMediaButtons(true);
                }
            }
        }
        // Hang-up is hidden for an incoming call not yet confirmed and for any ended call.
        if((callInfo.isBeforeConfirmed() && callInfo.isIncoming()) || callInfo.isAfterEnded()) {
            callOffBtn.setVisibility(View.GONE);
        } else {
            callOffBtn.setVisibility(View.VISIBLE);
        }
    }


    public void setOnTriggerListener(OnCallActionTrigger listener) {
        onTriggerListener = listener;
    }

    /**
     * Dispatch incoming event to listener.
     */
    private void dispatchTriggerEvent(int whichHandle) {
        if(onTriggerListener != null) {
            onTriggerListener.onTrigger(whichHandle, currentCall);
        }
    }

    @Override
    public void onClick(View v) {
        // Every tapped button flips its selected flag before dispatch, so speaker and mute read
        // the new state: tapping an unselected speaker selects it and sends SPEAKER_ON_ACTION. A
        // later setMediaState may overwrite the flag.
        v.setSelected(!v.isSelected());
        switch (v.getId()) {
            case R.id.call_controls_speaker: {
                // Dispatch event
                if (v.isSelected()) {
                    dispatchTriggerEvent(OnCallActionTrigger.SPEAKER_ON_ACTION);
                } else {
                    dispatchTriggerEvent(OnCallActionTrigger.SPEAKER_OFF_ACTION);
                }
                break;
            }
            case R.id.call_controls_mic: {
                // Dispatch event
                if (v.isSelected()) {
                    dispatchTriggerEvent(OnCallActionTrigger.MUTE_ON_ACTION);
                } else {
                    dispatchTriggerEvent(OnCallActionTrigger.MUTE_OFF_ACTION);
                }
                break;
            }
            case R.id.call_controls_keyboard: {
                dispatchTriggerEvent(OnCallActionTrigger.DIALPAD_SHOW_ACTION);
                break;
            }
            case R.id.call_controls_pause: {
                dispatchTriggerEvent(OnCallActionTrigger.TOGGLE_HOLD_ACTION);
                break;
            }
            // Unconfirmed incoming call sends reject, any other call not yet ended sends
            // terminate, and no call or an ended call sends nothing.
            case R.id.call_off: {
                if(currentCall != null) {
                    if(currentCall.isBeforeConfirmed() && currentCall.isIncoming()) {
                        // Reject the incoming call
                        dispatchTriggerEvent(OnCallActionTrigger.REJECT_CALL_ACTION);
                    } else if(!currentCall.isAfterEnded()) {
                        // Consider in other cases it's for hangup
                        dispatchTriggerEvent(OnCallActionTrigger.TERMINATE_CALL_ACTION);
                    }
                }
                break;
            }
        }
    }
}
