/*
 * Refreshes one call session from the SIP stack: it asks pjsua for the call's info and copies
 * state, media status, remote party, last status, conference slot and direction into the session.
 * The stack's account id is mapped back to the accounts-table id through PjSipService.
 */
package ru.torronor.sip.pjsip;

import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;

import ru.torronor.sip.service.SipService;
import ru.torronor.sip.service.SipService.SameThreadException;
import ru.torronor.sip.service.impl.SipCallSessionImpl;
import ru.torronor.sip.utils.Log;

/**
 * Copies the stack's view of a call into the service's session.
 */
public class PjSipCalls {

    private static final String THIS_FILE = "PjSipCalls";

    public static void updateSessionFromPj(SipCallSessionImpl session, pjsip_event e, SipService service)
            throws SameThreadException {
        pjsua_call_info info = new pjsua_call_info();
        // When the stack no longer knows the call, the session keeps its earlier values.
        if (pjsua.call_get_info(session.getCallId(), info) != pjsua.PJ_SUCCESS) {
            Log.w(THIS_FILE, "No call " + session.getCallId() + " in the stack");
            return;
        }
        session.setCallState(info.getState());
        session.setMediaStatus(info.getMedia_status());
        session.setRemoteContact(PjSipService.pjStrToString(info.getRemote_info()));
        session.setLastStatusCode(info.getLast_status());
        session.setLastStatusComment(PjSipService.pjStrToString(info.getLast_status_text()));
        session.setConfPort(info.getConf_slot());
        session.setIncoming(info.isIncoming());
        // getDbId returns -1 for an account the service has not mapped.
        session.setAccId((int) service.getPjSipService().getDbId(info.getAcc_id()));
    }
}
