package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): SIP status codes.
 */
public enum pjsip_status_code {
    PJSIP_SC_NULL(0),
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_OK(200),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_DECLINE(603);

    private final int mValue;

    pjsip_status_code(int value) {
        mValue = value;
    }

    public final int swigValue() {
        return mValue;
    }

    /**
     * A value the enum does not name gives PJSIP_SC_NULL.
     */
    public static pjsip_status_code swigToEnum(int value) {
        for (pjsip_status_code e : values()) {
            if (e.mValue == value) {
                return e;
            }
        }
        return PJSIP_SC_NULL;
    }
}
