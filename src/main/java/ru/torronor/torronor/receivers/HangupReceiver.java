/*
 * Handles a hangup broadcast by cancelling the call notification and asking SipService to hang up
 * with the DECLINE status.
 */
package ru.torronor.torronor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.torronor.torronor.utils.NotificationUtils;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.service.SipNotifications;
import ru.torronor.sip.service.SipService;

public class HangupReceiver extends BroadcastReceiver {

    public static final String EXTRA_CALL_SESSION = "HangupReceiver.EXTRAS.call_session";

    public HangupReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtils.cancelNotification(SipNotifications.CALL_NOTIF_ID, context);
        SipCallSession callSession = intent.getParcelableExtra(EXTRA_CALL_SESSION);
        // The hangup is passed to SipService as an explicit start intent, with the hangup action
        // and the status code carried as an extra.
        Intent serviceIntent = new Intent(context, SipService.class);
        serviceIntent.setAction("SipService.ACTIONS.hangup");
        serviceIntent.putExtra("SipService.ACTIONS.hangup_status", SipCallSession.StatusCode.DECLINE);
        context.startService(serviceIntent);
    }
}
