/*
 * Defines the action codes that onTrigger receives together with the call session they apply to.
 */
package ru.torronor.torronor.interfaces;

import ru.torronor.sip.api.SipCallSession;

/**
 * Receives the actions of the in-call widgets (InCallControls, InCallAnswerControls,
 * InCallDilpad) and of InCallActivity itself.
 */
public interface OnCallActionTrigger {

    int TERMINATE_CALL_ACTION = 1;
    int TAKE_CALL_ACTION = 2;
    int DONT_TAKE_CALL_ACTION = 3;
    int REJECT_CALL_ACTION = 4;
    int MUTE_ON_ACTION = 5;
    int MUTE_OFF_ACTION = 6;
    int BLUETOOTH_ON_ACTION = 7;
    int BLUETOOTH_OFF_ACTION = 8;
    int SPEAKER_ON_ACTION = 9;
    int SPEAKER_OFF_ACTION = 10;
    int DETAILED_DISPLAY = 11;
    int TOGGLE_HOLD_ACTION = 12;
    int ADD_CALL_ACTION = 13;
    int XFER_CALL_ACTION = 14;
    int TRANSFER_CALL_ACTION = 15;
    int START_RECORDING = 16;
    int STOP_RECORDING = 17;
    /**
     * The numbering skips 18 here and 23 before DIALPAD_SHOW_ACTION. Each constant still has its
     * own value, so a switch on whichAction can tell them apart.
     */
    int ZRTP_TRUST = 19;
    int ZRTP_REVOKE = 20;
    int START_VIDEO = 21;
    int STOP_VIDEO = 22;
    int DIALPAD_SHOW_ACTION = 24;
    int DIALPAD_HIDE_ACTION = 25;

    void onTrigger(int whichAction, SipCallSession call);
}
