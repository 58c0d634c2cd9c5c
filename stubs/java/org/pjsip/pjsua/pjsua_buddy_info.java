package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): a buddy's presence as the stack knows it.
 */
public class pjsua_buddy_info {
    int mMonitorPres;
    pjsua_buddy_status mStatus = pjsua_buddy_status.PJSUA_BUDDY_STATUS_UNKNOWN;
    pj_str_t mStatusText = new pj_str_t("");
    final pjrpid_element mRpid = new pjrpid_element();

    public int getMonitor_pres() {
        return mMonitorPres;
    }

    public pjsua_buddy_status getStatus() {
        return mStatus;
    }

    public pj_str_t getStatus_text() {
        return mStatusText;
    }

    public pjrpid_element getRpid() {
        return mRpid;
    }
}
