package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the delivery state of a message.
 */
public enum torronor_message_status {
    MSG_STATUS_UNKNOWN(0),
    MSG_STATUS_SENDED(1),
    MSG_STATUS_DELIVERED(2),
    MSG_STATUS_NOT_DELIVERED(3),
    MSG_STATUS_READ(4),
    MSG_STATUS_NOT_SENDED(5);

    private final int mValue;

    torronor_message_status(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives MSG_STATUS_UNKNOWN.
     */
    public static torronor_message_status swigToEnum(int value) {
        for (torronor_message_status e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return MSG_STATUS_UNKNOWN;
    }
}
