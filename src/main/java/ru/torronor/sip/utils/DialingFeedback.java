/*
 * Plays a short key tone through a ToneGenerator that exists only between resume and pause.
 * giveFeedback stays silent while no generator exists or the ringer is not in normal mode.
 */
package ru.torronor.sip.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the tone of each dialed key, on the voice call stream while in a call.
 */
public class DialingFeedback {

    private static final String THIS_FILE = "DialingFeedback";
    private static final int TONE_LENGTH_MS = 150;

    private final Context mContext;
    private final boolean mInCall;
    private ToneGenerator mToneGenerator;

    public DialingFeedback(Context context, boolean inCall) {
        mContext = context;
        mInCall = inCall;
    }

    public void resume() {
        if (mToneGenerator == null) {
            try {
                // Volume 80 is on ToneGenerator's 0 to 100 scale. Creation can throw a
                // RuntimeException when the audio system refuses a generator; the field then stays
                // null and every later tone is skipped.
                mToneGenerator = new ToneGenerator(mInCall ? AudioManager.STREAM_VOICE_CALL
                        : AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                Log.w(THIS_FILE, "No tone generator", e);
            }
        }
    }

    public void pause() {
        if (mToneGenerator != null) {
            // Releasing frees the native generator, and nulling the field lets a later resume
            // create a fresh one.
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public void giveFeedback(int tone) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate ringer modes suppress the tone.
        if (mToneGenerator != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mToneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }
}
