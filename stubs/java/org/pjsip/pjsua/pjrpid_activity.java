package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): a buddy's activity.
 */
public enum pjrpid_activity {
    PJRPID_ACTIVITY_UNKNOWN(0),
    PJRPID_ACTIVITY_AWAY(1),
    PJRPID_ACTIVITY_BUSY(2);

    private final int mValue;

    pjrpid_activity(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives PJRPID_ACTIVITY_UNKNOWN.
     */
    public static pjrpid_activity swigToEnum(int value) {
        for (pjrpid_activity e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return PJRPID_ACTIVITY_UNKNOWN;
    }
}
