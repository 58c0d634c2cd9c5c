package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): what to do with a redirected call.
 */
public enum pjsip_redirect_op {
    PJSIP_REDIRECT_REJECT(0),
    PJSIP_REDIRECT_ACCEPT(1),
    PJSIP_REDIRECT_ACCEPT_REPLACE(2),
    PJSIP_REDIRECT_PENDING(3),
    PJSIP_REDIRECT_STOP(4);

    private final int mValue;

    pjsip_redirect_op(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives PJSIP_REDIRECT_REJECT.
     */
    public static pjsip_redirect_op swigToEnum(int value) {
        for (pjsip_redirect_op e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return PJSIP_REDIRECT_REJECT;
    }
}
