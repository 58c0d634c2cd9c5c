/*
 * Controls the audio around calls: ringing for incoming calls, the in-call audio mode and focus,
 * the call-waiting tone, microphone mute and speaker. Microphone mute is applied to the stack's
 * conference bridge, and the mute and speaker flags kept here are what getMediaState reports. The
 * speaker and Bluetooth switches go through AudioManager. All methods except adjustStreamVolume
 * synchronize on this object, so ring, tone and mute changes from different threads do not
 * interleave. Each switch of mute, speaker or Bluetooth sends ACTION_MEDIA_CHANGED.
 */
package ru.torronor.sip.pjsip;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.text.TextUtils;

import org.pjsip.pjsua.pjsua;

import ru.torronor.sip.api.MediaState;
import ru.torronor.sip.utils.Log;

/**
 * Audio around calls: the ringtone of an incoming call, the in-call tone, the microphone (muted
 * on the stack's conference bridge) and the speaker. Each change of the media state is announced
 * with "ru.torronor.sip.service.MEDIA_CHANGED".
 */
public class MediaManager {

    private static final String THIS_FILE = "MediaManager";
    public static final String ACTION_MEDIA_CHANGED = "ru.torronor.sip.service.MEDIA_CHANGED";

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Non-null only while a ringtone is playing.
     */
    private Ringtone mRingtone;
    /**
     * Created on first use and released by resetSettings.
     */
    private ToneGenerator mToneGenerator;
    private boolean mMicrophoneMute;
    private boolean mSpeakerphoneOn;

    public MediaManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Rings with the sound chosen for the caller, or the phone's ringtone.
     */
    public synchronized void startRing(String remoteContact, String soundUri) {
        // Stops any earlier ringtone first, so at most one plays.
        stopRing();
        // An empty sound or "1" rings with the phone's default ringtone, "0" means silence, and
        // any other value is taken as the sound's URI.
        Uri uri = TextUtils.isEmpty(soundUri) || "1".equals(soundUri)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(soundUri);
        // Returns after stopRing, so "0" also silences a ringtone that was already playing.
        if ("0".equals(soundUri)) {
            return;
        }
        mRingtone = RingtoneManager.getRingtone(mContext, uri);
        if (mRingtone != null) {
            mRingtone.play();
        }
        Log.d(THIS_FILE, "Ringing for " + remoteContact);
    }

    public synchronized void stopRing() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    /**
     * Gives up the audio focus that setAudioInCall requested with the same null listener.
     */
    public synchronized void stopRingAndUnfocus() {
        stopRing();
        mAudioManager.abandonAudioFocus(null);
    }

    /**
     * The short tone that announces a second call during a call.
     */
    public synchronized void playInCallTone(int tone) {
        if (mToneGenerator == null) {
            // Volume 80 on the 0 to 100 scale, on the voice call stream.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        }
        // Plays the call-waiting tone for 500 ms.
        mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, 500);
    }

    public synchronized void setAudioInCall() {
        // Puts the phone in communication mode and takes transient focus on the voice call stream
        // for the length of the call.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public synchronized void unsetAudioInCall() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.abandonAudioFocus(null);
    }

    /**
     * After a call: microphone on, speaker off.
     */
    public synchronized void resetSettings() {
        // Each of these two calls sends its own media-changed broadcast.
        setMicrophoneMute(false);
        setSpeakerphoneOn(false);
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Applies the microphone level to the new call's media.
     */
    public synchronized void setSoftwareVolume() {
        // Conference slot 0 is the sound device; an rx level of 0 silences what its microphone
        // sends into calls, and 1 leaves it unchanged.
        pjsua.conf_adjust_rx_level(0, mMicrophoneMute ? 0 : 1);
    }

    public synchronized void setMicrophoneMute(boolean on) {
        // The flag is stored so that setSoftwareVolume can apply it again to a later call.
        mMicrophoneMute = on;
        pjsua.conf_adjust_rx_level(0, on ? 0 : 1);
        broadcastMediaChanged();
    }

    public synchronized void toggleMute() {
        setMicrophoneMute(!mMicrophoneMute);
    }

    public synchronized void setSpeakerphoneOn(boolean on) {
        mSpeakerphoneOn = on;
        mAudioManager.setSpeakerphoneOn(on);
        broadcastMediaChanged();
    }

    public synchronized void setBluetoothOn(boolean on) {
        if (on) {
            mAudioManager.startBluetoothSco();
        } else {
            mAudioManager.stopBluetoothSco();
        }
        // The Bluetooth state is not kept, so getMediaState does not report it.
        mAudioManager.setBluetoothScoOn(on);
        broadcastMediaChanged();
    }

    public void adjustStreamVolume(int direction, int flags) {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, direction, flags);
    }

    /**
     * A new object on each call; the can-flags keep their default true.
     */
    public synchronized MediaState getMediaState() {
        MediaState state = new MediaState();
        state.isMicrophoneMute = mMicrophoneMute;
        state.isSpeakerphoneOn = mSpeakerphoneOn;
        return state;
    }

    private void broadcastMediaChanged() {
        // The intent carries no extras, so the new values must be read through getMediaState.
        mContext.sendBroadcast(new Intent(ACTION_MEDIA_CHANGED));
    }
}
