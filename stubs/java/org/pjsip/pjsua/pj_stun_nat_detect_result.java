package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the result of a NAT type detection.
 */
public class pj_stun_nat_detect_result {
    private final String mNatTypeName;
    private final int mStatus;

    public pj_stun_nat_detect_result(String natTypeName, int status) {
        mNatTypeName = natTypeName;
        mStatus = status;
    }

    public String getNat_type_name() {
        return mNatTypeName;
    }

    public int getStatus() {
        return mStatus;
    }
}
