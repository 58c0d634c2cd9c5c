package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): the RPID element of a buddy's presence.
 */
public class pjrpid_element {
    pjrpid_activity mActivity = pjrpid_activity.PJRPID_ACTIVITY_UNKNOWN;

    public pjrpid_activity getActivity() {
        return mActivity;
    }
}
