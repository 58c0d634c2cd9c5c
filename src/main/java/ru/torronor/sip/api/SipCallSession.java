/*
 * Parcelable snapshot of one call, with its ids, state codes, remote party and last SIP status.
 * The nested constant classes give the int codes kept in mCallState, mMediaStatus and
 * mLastStatusCode, and the is* predicates read the state from those codes. The copy constructor
 * takes a field-by-field snapshot. writeToParcel and the private Parcel constructor must list the
 * fields in the same order.
 */
package ru.torronor.sip.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call as the UI sees it: its state, media state, remote party and last SIP status.
 */
public class SipCallSession implements Parcelable {

    /**
     * Invite session states, numbered as the stack numbers them.
     */
    public static class InvState {
        public static final int NULL = 0;
        public static final int CALLING = 1;
        public static final int INCOMING = 2;
        public static final int EARLY = 3;
        public static final int CONNECTING = 4;
        public static final int CONFIRMED = 5;
        public static final int DISCONNECTED = 6;
    }

    /**
     * Within this class this nested class hides the package's MediaState class, so MediaState here
     * means these call media status codes.
     */
    public static class MediaState {
        public static final int NONE = 0;
        public static final int ACTIVE = 1;
        public static final int LOCAL_HOLD = 2;
        public static final int REMOTE_HOLD = 3;
        public static final int ERROR = 4;
    }

    /**
     * Standard SIP response codes: 200 OK, 486 Busy Here and 603 Decline.
     */
    public static class StatusCode {
        public static final int OK = 200;
        public static final int BUSY_HERE = 486;
        public static final int DECLINE = 603;
    }

    /**
     * -1 in the call, account and conference-port ids means no value has been set yet.
     */
    protected int mCallId = -1;
    protected int mCallState = InvState.NULL;
    protected int mMediaStatus = MediaState.NONE;
    protected long mCallStart;
    protected int mAccId = -1;
    protected int mConfPort = -1;
    protected int mLastStatusCode;
    protected int mLastReasonCode;
    /**
     * Strings start empty rather than null, so the getters of a new session return "".
     */
    protected String mLastStatusComment = "";
    protected String mRemoteContact = "";
    protected boolean mIsIncoming;
    protected boolean mCanRecord;
    protected boolean mIsRecording;

    public SipCallSession() {
    }

    /**
     * Copies every field; the strings are immutable, so sharing them with the source is enough.
     */
    public SipCallSession(SipCallSession callInfo) {
        mCallId = callInfo.mCallId;
        mCallState = callInfo.mCallState;
        mMediaStatus = callInfo.mMediaStatus;
        mCallStart = callInfo.mCallStart;
        mAccId = callInfo.mAccId;
        mConfPort = callInfo.mConfPort;
        mLastStatusCode = callInfo.mLastStatusCode;
        mLastReasonCode = callInfo.mLastReasonCode;
        mLastStatusComment = callInfo.mLastStatusComment;
        mRemoteContact = callInfo.mRemoteContact;
        mIsIncoming = callInfo.mIsIncoming;
        mCanRecord = callInfo.mCanRecord;
        mIsRecording = callInfo.mIsRecording;
    }

    /**
     * Must read in the order writeToParcel writes: the call start as a long, the two strings after
     * the four ints of codes and ids, and the booleans as 1/0 ints.
     */
    private SipCallSession(Parcel in) {
        mCallId = in.readInt();
        mCallState = in.readInt();
        mMediaStatus = in.readInt();
        mCallStart = in.readLong();
        mAccId = in.readInt();
        mConfPort = in.readInt();
        mLastStatusCode = in.readInt();
        mLastReasonCode = in.readInt();
        mLastStatusComment = in.readString();
        mRemoteContact = in.readString();
        mIsIncoming = in.readInt() == 1;
        mCanRecord = in.readInt() == 1;
        mIsRecording = in.readInt() == 1;
    }

    public int getCallId() {
        return mCallId;
    }

    public int getCallState() {
        return mCallState;
    }

    public int getMediaStatus() {
        return mMediaStatus;
    }

    public long getCallStart() {
        return mCallStart;
    }

    public int getAccId() {
        return mAccId;
    }

    public int getConfPort() {
        return mConfPort;
    }

    public int getLastStatusCode() {
        return mLastStatusCode;
    }

    public int getLastReasonCode() {
        return mLastReasonCode;
    }

    public String getLastStatusComment() {
        return mLastStatusComment;
    }

    public String getRemoteContact() {
        return mRemoteContact;
    }

    public boolean isIncoming() {
        return mIsIncoming;
    }

    public boolean isAfterEnded() {
        return mCallState == InvState.DISCONNECTED;
    }

    /**
     * States 1 to 4 count as before confirmed; NULL (0) counts as neither before confirmed nor
     * ongoing.
     */
    public boolean isBeforeConfirmed() {
        return mCallState == InvState.CALLING || mCallState == InvState.INCOMING
                || mCallState == InvState.EARLY || mCallState == InvState.CONNECTING;
    }

    public boolean isLocalHeld() {
        return mMediaStatus == MediaState.LOCAL_HOLD;
    }

    public boolean isRemoteHeld() {
        return mMediaStatus == MediaState.REMOTE_HOLD;
    }

    /**
     * Only CONFIRMED (5) counts as ongoing; a call in EARLY (3) is active but not ongoing.
     */
    public boolean isOngoing() {
        return mCallState == InvState.CONFIRMED;
    }

    /**
     * A call is active from its first state until it is disconnected.
     */
    public boolean isActive() {
        return mCallState != InvState.NULL && mCallState != InvState.DISCONNECTED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the order that the Parcel constructor reads.
        dest.writeInt(mCallId);
        dest.writeInt(mCallState);
        dest.writeInt(mMediaStatus);
        dest.writeLong(mCallStart);
        dest.writeInt(mAccId);
        dest.writeInt(mConfPort);
        dest.writeInt(mLastStatusCode);
        dest.writeInt(mLastReasonCode);
        dest.writeString(mLastStatusComment);
        dest.writeString(mRemoteContact);
        dest.writeInt(mIsIncoming ? 1 : 0);
        dest.writeInt(mCanRecord ? 1 : 0);
        dest.writeInt(mIsRecording ? 1 : 0);
    }

    public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
        public SipCallSession createFromParcel(Parcel in) {
            return new SipCallSession(in);
        }

        public SipCallSession[] newArray(int size) {
            return new SipCallSession[size];
        }
    };
}
