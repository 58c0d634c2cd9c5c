/*
 * Call-screen header showing the caller's name, number and photo, plus either a status line or a
 * running call timer. setCallState stores the latest call, and updateCallStateBar picks the status
 * text, switching to the chronometer once the call is ongoing. The setCallerInfo overloads fill
 * the contact fields and load the photo through Picasso, falling back to a colored stub avatar.
 * The public methods are synchronized on the card, so they don't interleave over callInfo, bgColor
 * and the timer flag.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.utils.Log;

public class InCallCard extends FrameLayout {
    /**
     * Substring of the remote contact that marks a call to a plain phone number; it selects the
     * GSM calling text.
     */
    public static final String CALLLOG_NOT_TORRONOR = "user=phone";
    private static final String THIS_FILE = "InCallCard";

    private TextView callStatusText;
    private Chronometer chronometer;

    private TextView nameTV, phoneTV;
    private ImageView photoIV;
    private View fadeView;
    private SipCallSession callInfo;
    private boolean isTimerStarted;
    private int bgColor;

    public InCallCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_call_card, this, true);
        initControllerView();
        isTimerStarted = false;
        // Background color for the stub avatar until a setCallerInfo overload supplies one.
        bgColor = ContextCompat.getColor(context, R.color.primary);
    }

    private void initControllerView() {
        fadeView = findViewById(R.id.contact_fade);
        photoIV = (ImageView) findViewById(R.id.contact_photo);
        nameTV = (TextView) findViewById(R.id.contact_name_display_name);
        phoneTV = (TextView) findViewById(R.id.contact_name_sip_address);
        callStatusText = (TextView) findViewById(R.id.call_status_text);
        chronometer = (Chronometer) findViewById(R.id.call_card_chronometer);
    }

    synchronized public void setCallState(SipCallSession aCallInfo) {
        // A null call is ignored, and the previous state stays on screen.
        if (aCallInfo != null) {
            callInfo = aCallInfo;
            boolean not_torronor;

            Log.d(THIS_FILE, "Set call state : " + callInfo.getCallState() + "; media status = " + callInfo.getMediaStatus());
            not_torronor = callInfo.getRemoteContact().contains(CALLLOG_NOT_TORRONOR);
            updateCallStateBar(not_torronor);
        }
    }

    private void updateCallStateBar(boolean not_torronor) {
        // -1 means no status text applies, which makes the status line fade out below.
        int stateText = -1;

        // The checks run in order. An ended call shows disconnected even if it is held, and held
        // wins over the pre-confirmed texts. An outgoing, not yet confirmed call whose remote
        // contact contains user=phone shows the GSM calling text.
        if (callInfo.isAfterEnded()) {
            chronometer.stop();
            chronometer.setVisibility(GONE);
            stateText = R.string.call_state_disconnected;
        } else if (callInfo.isLocalHeld() || callInfo.isRemoteHeld()) {
            stateText = R.string.on_hold;
        } else if (callInfo.isBeforeConfirmed()) {
            if (callInfo.isIncoming()) {
                stateText = R.string.call_state_incoming;
            } else {
                if (not_torronor) {
                    stateText = R.string.call_state_calling_gsm;
                } else {
                    stateText = R.string.call_state_calling;
                }
            }
        }

        if (callInfo.isOngoing()) {
            callStatusText.setVisibility(GONE);
            // The timer starts once per card; isTimerStarted is never reset here, so later ongoing
            // updates keep the original base.
            if(!isTimerStarted) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                chronometer.setVisibility(View.VISIBLE);
                isTimerStarted = true;
            }
        } else if (stateText != -1) {
            callStatusText.setText(stateText);
            // Once the timer has started, the text is still replaced, but the line's visibility is
            // left as it is.
            if(!isTimerStarted)
                setVisibleWithFade(callStatusText, true);
        } else {
            setVisibleWithFade(callStatusText, false);
        }
    }

    synchronized public void setCallerInfo(String name, String number, String url, int color) {
        nameTV.setText(name);
        phoneTV.setText(number);
        // The color is stored so that later fallbacks, including a failed Picasso load, use it.
        bgColor = color;

        if (TextUtils.isEmpty(url))
            setDefaultAvatar(bgColor);
        else
            try {
                AvatarDisplayUtils.getPicasso(getContext())
                        .load(url)
                        .into(photoIV, new PicassoCallback());
            }
            catch (Exception p){
                // Catches exceptions thrown while starting the load; failures during the load
                // itself arrive in PicassoCallback.onError.
                setDefaultAvatar(bgColor);
            }
    }

    synchronized public void setCallerInfo(String name, String number, String url) {
        nameTV.setText(name);
        phoneTV.setText(number);

        // name must be non-null here. When it equals the number, only the name line shows, and
        // INVISIBLE keeps the number's space in the layout.
        if (name.equals(number))
            phoneTV.setVisibility(INVISIBLE);

        if (TextUtils.isEmpty(url))
            setDefaultAvatar(bgColor);
        else {
            // replaceAll treats its first argument as a regex; this pattern has no special
            // characters, so every literal occurrence is replaced.
            String currentPhotoUri = url.replaceAll("GetMobile", "GetThumbnailMobile");
            try {
                Picasso picasso = AvatarDisplayUtils.getPicasso(getContext());
                picasso.load(currentPhotoUri).into(photoIV, new PicassoCallback());
            }
            catch (Exception p){
                setDefaultAvatar(bgColor);
            }
        }
    }

    synchronized public void setCallerInfo(String number) {
        nameTV.setText(number);
        phoneTV.setVisibility(INVISIBLE);
        setDefaultAvatar(bgColor);
    }

    private void setVisibleWithFade(View v, boolean in) {
        // Skips the animation when the view is already in the target state; an INVISIBLE view
        // still animates when fading out.
        if((v.getVisibility() == VISIBLE && in)
                || (v.getVisibility() == GONE && ! in)) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getContext(), (in? android.R.anim.fade_in: android.R.anim.fade_out));
        anim.setDuration(1000);
        v.startAnimation(anim);
        v.setVisibility(in? VISIBLE: GONE);
    }

    private void setDefaultAvatar(int color) {
        // The card takes the color, the stub drawable becomes the photo's background, and the fade
        // overlay's background is cleared.
        setBackgroundColor(color);
        photoIV.setBackgroundResource(R.drawable.stub_avatar);
        fadeView.setBackgroundResource(0);
    }

    /**
     * Only failure needs handling; after a successful load the image stays as Picasso set it.
     */
    private class PicassoCallback implements Callback {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
            setDefaultAvatar(bgColor);
        }
    }
}
