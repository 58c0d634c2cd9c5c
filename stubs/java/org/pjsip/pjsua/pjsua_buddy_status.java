package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): a buddy's presence.
 */
public enum pjsua_buddy_status {
    PJSUA_BUDDY_STATUS_UNKNOWN(0),
    PJSUA_BUDDY_STATUS_ONLINE(1),
    PJSUA_BUDDY_STATUS_OFFLINE(2);

    private final int mValue;

    pjsua_buddy_status(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives PJSUA_BUDDY_STATUS_UNKNOWN.
     */
    public static pjsua_buddy_status swigToEnum(int value) {
        for (pjsua_buddy_status e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return PJSUA_BUDDY_STATUS_UNKNOWN;
    }
}
