package ru.torronor.sip.service.impl;

import ru.torronor.sip.api.SipCallSession;

/**
 * The service's own, writable copy of a call session.
 */
public class SipCallSessionImpl extends SipCallSession {

    public void setCallId(int callId) {
        mCallId = callId;
    }

    public void setCallState(int callState) {
        mCallState = callState;
    }

    public void setMediaStatus(int mediaStatus) {
        mMediaStatus = mediaStatus;
    }

    public void setCallStart(long callStart) {
        mCallStart = callStart;
    }

    public void setAccId(int accId) {
        mAccId = accId;
    }

    public void setConfPort(int confPort) {
        mConfPort = confPort;
    }

    public void setLastStatusCode(int code) {
        mLastStatusCode = code;
    }

    public void setLastStatusComment(String comment) {
        mLastStatusComment = comment;
    }

    public void setRemoteContact(String remoteContact) {
        mRemoteContact = remoteContact;
    }

    public void setIncoming(boolean incoming) {
        mIsIncoming = incoming;
    }

    public void setCanRecord(boolean canRecord) {
        mCanRecord = canRecord;
    }

    public void setIsRecording(boolean isRecording) {
        mIsRecording = isRecording;
    }

    /**
     * Once the call has ended its media is gone and it no longer counts as held or recording; its
     * start is cleared, as the stack reuses the call id for a later call.
     */
    public void applyDisconnect() {
        mCallState = InvState.DISCONNECTED;
        mCallStart = 0;
        mMediaStatus = MediaState.NONE;
        mIsRecording = false;
        mCanRecord = false;
    }
}
