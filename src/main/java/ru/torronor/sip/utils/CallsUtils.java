/*
 * Turns a SIP call session's invite state into a localized label for display, reading each label
 * from the app's string resources through the given Context.
 */
package ru.torronor.sip.utils;

import android.content.Context;

import ru.torronor.torronor.R;
import ru.torronor.sip.api.SipCallSession;

public class CallsUtils {


    /**
     * Maps the call states NULL to DISCONNECTED to localized labels. Any other state yields an
     * empty string, never null.
     */
    public static final String getStringCallState(SipCallSession call, Context ctxt) {

        // Only the session's call state is read; call must be non-null.
        int state = call.getCallState();
        String stateStr = "";
        // Each listed state maps to exactly one resource string; ctxt is used only when the state
        // matches one of these cases.
        switch (state) {
            case SipCallSession.InvState.NULL:
                stateStr = ctxt.getString(R.string.call_state_null);
                break;
            case SipCallSession.InvState.CALLING:
                stateStr = ctxt.getString(R.string.call_state_calling);
                break;
            case SipCallSession.InvState.INCOMING:
                stateStr = ctxt.getString(R.string.call_state_incoming);
                break;
            case SipCallSession.InvState.EARLY:
                stateStr = ctxt.getString(R.string.call_state_early);
                break;
            case SipCallSession.InvState.CONNECTING:
                stateStr = ctxt.getString(R.string.call_state_connecting);
                break;
            case SipCallSession.InvState.CONFIRMED:
                stateStr = ctxt.getString(R.string.call_state_confirmed);
                break;
            case SipCallSession.InvState.DISCONNECTED:
                stateStr = ctxt.getString(R.string.call_state_disconnected);
                break;
        }

        return stateStr;
    }

}
