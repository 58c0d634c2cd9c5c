package ru.torronor.torronor.forward_activity;

import org.pjsip.pjsua.torronor_file_type;

/**
 * The kind of a file shared into the app that a chat sends on (ChatActivity's forward message).
 */
public class ForwardActivityPresenterImpl {

    /**
     * No screen of the app takes in shares that would tell the kind, so such a file is sent as a
     * file (FILE_TYPE_BIN).
     */
    public static int getSharedType() {
        return torronor_file_type.FILE_TYPE_BIN.swigValue();
    }
}
