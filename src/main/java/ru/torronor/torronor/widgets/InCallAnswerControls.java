/*
 * Answer area for incoming calls. When inflated, it adds a layout with red and green animated drop
 * zones, and it adds a GlowPadView slider the first time a call needs answering. setCallState
 * decides from the call state whether the locker is shown, and that choice also sets controlMode.
 * Only in locker mode do slider choices and the call and end-call keys reach the
 * OnCallActionTrigger listener, together with the call last passed to setCallState. The animations
 * start at inflation and stop after an answer or reject action is dispatched.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.torronor.torronor.R;
import ru.torronor.torronor.interfaces.OnCallActionTrigger;
import ru.torronor.torronor.interfaces.OnLeftRightChoice;
import ru.torronor.torronor.widgets.multiwaveview.GlowPadView;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.utils.Log;

public class InCallAnswerControls extends RelativeLayout implements
        OnLeftRightChoice {
    private static final String THIS_FILE = InCallAnswerControls.class.getSimpleName();

    /**
     * MODE_LOCKER while the control is visible and accepts input; MODE_NO_ACTION otherwise.
     */
    private static final int MODE_LOCKER = 0;
    private static final int MODE_NO_ACTION = 1;

    private View layout;
    private ImageView redImageView;
    private ImageView greenImageView;
    private AnimationDrawable redAnimationDrawable;
    private AnimationDrawable greenAnimationDrawable;
    private OnCallActionTrigger onTriggerListener;
    private OnLeftRightProvider lockerWidget;
    private int controlMode;

    private SipCallSession currentCall;

    public InCallAnswerControls(Context context) {
        this(context, null, 0);
    }

    public InCallAnswerControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Views are built in onFinishInflate, not here, so this control must be inflated from XML
     * before its other methods run.
     */
    public InCallAnswerControls(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initView() {
        // Inflated without a parent, so the layout's own root parameters are dropped; the
        // MATCH_PARENT parameters below make it fill this view.
        layout = inflate(getContext(), R.layout.layout_call_drop_zones, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(layout, p);
        // Looked up on this rather than on layout; both lookups work because layout has just been
        // added as a child.
        redImageView = (ImageView) findViewById(R.id.hangup_anim);
        redImageView.setBackgroundResource(R.drawable.red_anim);
        greenImageView = (ImageView) layout.findViewById(R.id.answer_anim);
        greenImageView.setBackgroundResource(R.drawable.green_anim);
        // These casts need red_anim and green_anim to be frame-animation drawables; otherwise a
        // ClassCastException is thrown.
        redAnimationDrawable = (AnimationDrawable) redImageView.getBackground();
        greenAnimationDrawable = (AnimationDrawable) greenImageView.getBackground();

        startAnim();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts in no-action mode, so input is ignored until setCallState shows the locker.
        controlMode = MODE_NO_ACTION;
        initView();
    }

    private void setCallLockerVisibility(final int visibility) {
        // Any visibility other than VISIBLE, including INVISIBLE, means no-action mode.
        controlMode = visibility == VISIBLE ? MODE_LOCKER : MODE_NO_ACTION;
        setVisibility(visibility);

        // The slider is created once, on the first VISIBLE request, and reused afterwards.
        if (visibility == View.VISIBLE && lockerWidget == null) {
            lockerWidget = new GlowPadView(getContext());
            lockerWidget.setOnLeftRightListener(this);
            lockerWidget.setTypeOfLock(TypeOfLock.CALL);

            final LayoutParams lp = new LayoutParams(lockerWidget.getLayoutingWidth(),
                    lockerWidget.getLayoutingHeight());
            // If height or width is wrap content set it in the center
            if (lockerWidget.getLayoutingHeight() == LayoutParams.WRAP_CONTENT
                    || lockerWidget.getLayoutingWidth() == LayoutParams.WRAP_CONTENT) {
                lp.addRule(CENTER_IN_PARENT, TRUE);
            }
            addView((View) lockerWidget, lp);
        }

        if (lockerWidget != null) {
            lockerWidget.setVisibility(visibility);
            // resetView runs on every change, whether hiding or showing, so a slider that is shown
            // again starts from its reset state.
            lockerWidget.resetView();
        }
    }

    private void startAnim() {
        redAnimationDrawable.start();
        greenAnimationDrawable.start();
    }

    private void stopAnim() {
        redAnimationDrawable.stop();
        greenAnimationDrawable.stop();
    }

    /**
     * Null hides the locker. For example, INCOMING shows it, CONFIRMED hides it, and an unlisted
     * state shows it only when isIncoming() is true. The call is stored even when the locker is
     * hidden, and later triggers report that call.
     */
    public void setCallState(SipCallSession callInfo) {
        currentCall = callInfo;
        if (currentCall == null) {
            setCallLockerVisibility(View.GONE);
        } else {
            int state = currentCall.getCallState();
            // Only INCOMING, or an incoming call in an unlisted state, shows the locker. The listed
            // states always hide it.
            switch (state) {
                case SipCallSession.InvState.NULL:
                case SipCallSession.InvState.CALLING:
                case SipCallSession.InvState.CONNECTING:
                case SipCallSession.InvState.CONFIRMED:
                case SipCallSession.InvState.DISCONNECTED:
                    // Not managed
                    setCallLockerVisibility(View.GONE);
                    break;
                case SipCallSession.InvState.INCOMING:
                    setCallLockerVisibility(View.VISIBLE);
                    break;
                default:
                    if (currentCall.isIncoming()) {
                        setCallLockerVisibility(View.VISIBLE);
                    } else {
                        setCallLockerVisibility(View.GONE);
                    }
                    break;
            }
        }
    }


    public void setOnTriggerListener(OnCallActionTrigger l) {
        onTriggerListener = l;
    }

    /**
     * Without a listener the trigger is dropped, but the callers still stop the animations.
     */
    private void dispatchTriggerEvent(int which) {
        if (onTriggerListener != null) {
            onTriggerListener.onTrigger(which, currentCall);
        }
    }

    /**
     * Choice 0 sends TAKE_CALL_ACTION and choice 1 DONT_TAKE_CALL_ACTION. Other ids, and any
     * choice outside locker mode, are ignored. Animations stop only after a dispatched choice.
     */
    public void onLeftRightChoice(int eventId) {
        Log.d(THIS_FILE, "Call controls receive info from ru.torronor.torronor.slider " + eventId);
        if (controlMode == MODE_LOCKER) {
            switch (eventId) {
                case 0:
                    // Accept
                    Log.d(THIS_FILE, "We take the call");
                    dispatchTriggerEvent(OnCallActionTrigger.TAKE_CALL_ACTION);
                    stopAnim();
                    break;

                case 1:
                    // Refuse
                    Log.d(THIS_FILE, "We clear the call");
                    dispatchTriggerEvent(OnCallActionTrigger.DONT_TAKE_CALL_ACTION);
                    stopAnim();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(THIS_FILE, "Hey you hit the key : " + keyCode);
        // The call and end-call keys are consumed only in locker mode. Other keys, or any key
        // outside locker mode, go to the default handling.
        if (controlMode == MODE_LOCKER) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
                    dispatchTriggerEvent(OnCallActionTrigger.TAKE_CALL_ACTION);
                    stopAnim();
                    return true;
                case KeyEvent.KEYCODE_ENDCALL:
                    // The end-call key sends REJECT_CALL_ACTION, while a slider refusal sends
                    // DONT_TAKE_CALL_ACTION.
                    dispatchTriggerEvent(OnCallActionTrigger.REJECT_CALL_ACTION);
                    stopAnim();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
