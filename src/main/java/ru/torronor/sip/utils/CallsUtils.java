package ru.torronor.sip.utils;

import android.content.Context;

import ru.torronor.torronor.R;
import ru.torronor.sip.api.SipCallSession;

public class CallsUtils {


    /**
     * Maps call states 0 to 6 to localized labels. Any other state yields an empty string, never
     * null.
     */
    public static final String getStringCallState(SipCallSession call, Context ctxt) {

        int state = call.getCallState();
        String stateStr = "";
        switch (state) {
            case 0: // null
                stateStr = ctxt.getString(R.string.call_state_null);
                break;
            case 1: // calling
                stateStr = ctxt.getString(R.string.call_state_calling);
                break;
            case 2: // incoming
                stateStr = ctxt.getString(R.string.call_state_incoming);
                break;
            case 3: // early
                stateStr = ctxt.getString(R.string.call_state_early);
                break;
            case 4: // connecting
                stateStr = ctxt.getString(R.string.call_state_connecting);
                break;
            case 5: // confirmed
                stateStr = ctxt.getString(R.string.call_state_confirmed);
                break;
            case 6: // disconnected
                stateStr = ctxt.getString(R.string.call_state_disconnected);
                break;
        }

        return stateStr;
    }

}
