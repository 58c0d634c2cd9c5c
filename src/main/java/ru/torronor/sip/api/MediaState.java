/*
 * Parcelable value of the call audio state: two flags for what is on and two for what may be
 * switched. It is parcelled as four 0/1 ints in field order and read back in the same order
 * through CREATOR. equals and hashCode cover all four flags, so two states can be compared to see
 * whether anything changed.
 */
package ru.torronor.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The audio state of calls: microphone and speaker, and whether each can be switched.
 */
public class MediaState implements Parcelable {

    public boolean isMicrophoneMute;
    public boolean isSpeakerphoneOn;
    /**
     * Both can-flags default to true, so a freshly built state allows both switches unless someone
     * clears them.
     */
    public boolean canMicrophoneMute = true;
    public boolean canSpeakerphoneOn = true;

    public MediaState() {
    }

    /**
     * Reads in the same order as writeToParcel writes; any other order would swap the flags.
     */
    private MediaState(Parcel in) {
        isMicrophoneMute = in.readInt() == 1;
        isSpeakerphoneOn = in.readInt() == 1;
        canMicrophoneMute = in.readInt() == 1;
        canSpeakerphoneOn = in.readInt() == 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaState)) {
            return false;
        }
        MediaState other = (MediaState) o;
        return isMicrophoneMute == other.isMicrophoneMute && isSpeakerphoneOn == other.isSpeakerphoneOn
                && canMicrophoneMute == other.canMicrophoneMute && canSpeakerphoneOn == other.canSpeakerphoneOn;
    }

    @Override
    public int hashCode() {
        // Each flag sets its own bit, so every combination hashes to a distinct value from 0 to
        // 15; for example, microphone muted, speaker off and both switchable gives 1|4|8 = 13.
        return (isMicrophoneMute ? 1 : 0) | (isSpeakerphoneOn ? 2 : 0) | (canMicrophoneMute ? 4 : 0)
                | (canSpeakerphoneOn ? 8 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isMicrophoneMute ? 1 : 0);
        dest.writeInt(isSpeakerphoneOn ? 1 : 0);
        dest.writeInt(canMicrophoneMute ? 1 : 0);
        dest.writeInt(canSpeakerphoneOn ? 1 : 0);
    }

    public static final Creator<MediaState> CREATOR = new Creator<MediaState>() {
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };
}
