/*
 * In-call dialpad panel that joins a Dialpad and an InCallDialerBar and acts as the listener for
 * both. Key presses are echoed as characters into a text view and forwarded as DTMF for the
 * current call, while the bar's reject and hide buttons become OnCallActionTrigger events carrying
 * that same call. setCallState sets the call and clears the echoed digits; the DTMF path reads the
 * call id from it.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.torronor.torronor.R;
import ru.torronor.torronor.interfaces.OnCallActionTrigger;
import ru.torronor.sip.api.SipCallSession;

public class InCallDilpad extends LinearLayout
    implements Dialpad.OnDialKeyListener, InCallDialerBar.OnDialActionListener
{

    public interface OnDtmfListener {
        /**
         * Gets the call id of the session set by setCallState, plus the key code and tone passed
         * through unchanged from the dialpad.
         */
        void onDtmf(int callId, int keyCode, int dialTone);
    }

    private OnCallActionTrigger onTriggerListener;
    private OnDtmfListener mOnDtmfListener;

    private TextView dialPadTextView;

    private SipCallSession currentCall;

    public InCallDilpad(Context context) {
        super(context);
        init(context);
    }

    public InCallDilpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InCallDilpad(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.layout_call_dialpad, this, true);

        // dial pad
        Dialpad dialpad = (Dialpad) view.findViewById(R.id.dailer_dialpad);
        dialpad.setOnDialKeyListener(this);
        // call bar
        InCallDialerBar callbar = (InCallDialerBar) view.findViewById(R.id.dailer_callbar);
        callbar.setOnDialActionListener(this);

        dialPadTextView = (TextView) view.findViewById(R.id.dailer_contact);
    }

    /**
     * Listener for dialkey events.
     */
    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // A synthetic key-down event serves only to map the key code to its dial character, e.g.
        // KEYCODE_5 gives '5', which is appended to the shown digits.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        char c = (char) event.getNumber();
        StringBuilder str = new StringBuilder(dialPadTextView.getText());
        str.append(c);
        dialPadTextView.setText(str.toString());
        if(mOnDtmfListener != null) {
            // The call id is read from currentCall, so setCallState must have been given a session
            // before keys are pressed.
            mOnDtmfListener.onDtmf(currentCall.getCallId(), keyCode, dialTone);
        }
    }

    /**
     * Update state for display
     */
    public void setCallState(SipCallSession callInfo) {
        currentCall = callInfo;
        // Every state update clears the echoed digits, even when the same call is passed again.
        dialPadTextView.setText("");
    }

    public void setOnDtmfListener(OnDtmfListener listener) {
        mOnDtmfListener = listener;
    }

    @Override
    public void rejectCall() {
        dispatchTriggerEvent(OnCallActionTrigger.REJECT_CALL_ACTION);
    }

    @Override
    public void hideDialpad() {
        dispatchTriggerEvent(OnCallActionTrigger.DIALPAD_HIDE_ACTION);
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

}
