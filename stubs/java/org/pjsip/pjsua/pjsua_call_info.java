package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the state of a call as the stack
 * reports it (states and media states numbered as SipCallSession.InvState and MediaState).
 */
public class pjsua_call_info {
    private int mId;
    private int mAccId;
    private int mState;
    private int mMediaStatus;
    private int mLastStatus;
    private String mLastStatusText;
    private String mRemoteInfo;
    private boolean mIncoming;
    private long mConnectStart;

    void fill(SipServer.Call call) {
        mId = call.id;
        mAccId = call.accId;
        mState = call.state;
        mMediaStatus = call.mediaStatus;
        mLastStatus = call.lastStatus;
        mLastStatusText = call.lastStatusText;
        mRemoteInfo = "<" + SipServer.uri(call.remote) + ">";
        mIncoming = call.incoming;
        mConnectStart = call.connectStart;
    }

    public int getId() {
        return mId;
    }

    public int getAcc_id() {
        return mAccId;
    }

    public int getState() {
        return mState;
    }

    public int getMedia_status() {
        return mMediaStatus;
    }

    public int getLast_status() {
        return mLastStatus;
    }

    public pj_str_t getLast_status_text() {
        return new pj_str_t(mLastStatusText);
    }

    public pj_str_t getRemote_info() {
        return new pj_str_t(mRemoteInfo);
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    /**
     * The slot of the call on the conference bridge; slot 0 is the sound device.
     */
    public int getConf_slot() {
        return mId + 1;
    }

    public long getConnect_start() {
        return mConnectStart;
    }
}
