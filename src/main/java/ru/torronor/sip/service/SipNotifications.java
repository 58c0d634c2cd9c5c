/*
 * Builds and posts the SIP service's system notifications through one NotificationManager fetched
 * in the constructor. Calls and voice mail are built here with fixed ids, so each new post
 * replaces the earlier one with the same id. Messages are handed to NotificationUtilsManager,
 * keyed per chat. Only the call notification can be removed here, through cancelCalls.
 */
package ru.torronor.sip.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.api.SipMessage;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.api.SipUri;
import ru.torronor.sip.utils.CallsUtils;
import ru.torronor.torronor.R;
import ru.torronor.torronor.receivers.HangupReceiver;
import ru.torronor.torronor.utils.MessageUtils;
import ru.torronor.torronor.utils.NotificationUtilsManager;

/**
 * The service's notifications: the ongoing call (id 112, with a hang-up action), received
 * messages and voice mail.
 */
public class SipNotifications {

    public static final int CALL_NOTIF_ID = 112;
    public static final int VOICEMAIL_NOTIF_ID = 113;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public SipNotifications(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Both PendingIntents use CALL_NOTIF_ID as request code with FLAG_UPDATE_CURRENT, so calling
     * this again for a new call state refreshes their extras in place instead of stacking new
     * intents. The notification is ongoing, so the user cannot swipe it away; cancelCalls removes
     * it.
     */
    public void showNotificationForCall(SipCallSession callInfo) {
        Intent hangup = new Intent(mContext, HangupReceiver.class);
        // HangupReceiver reads the session from this extra to know which call to end; a new
        // SipCallSession is built from callInfo for it.
        hangup.putExtra(HangupReceiver.EXTRA_CALL_SESSION, new SipCallSession(callInfo));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                .setContentTitle(SipUri.getDisplayedSimpleContact(callInfo.getRemoteContact()))
                .setContentText(CallsUtils.getStringCallState(callInfo, mContext))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mContext, CALL_NOTIF_ID,
                        SipService.buildCallUiIntent(mContext, callInfo), PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, mContext.getString(R.string.notification_hangup),
                        PendingIntent.getBroadcast(mContext, CALL_NOTIF_ID, hangup, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(CALL_NOTIF_ID, builder.build());
    }

    /**
     * A received message is notified as the app notifies messages, per chat.
     */
    public void showNotificationForMessage(SipMessage msg) {
        // A group id above zero marks a group chat: group 42 gives key "42" with isGroup true,
        // while group 0 keys the notification by the sender from getFrom().
        boolean isGroup = msg.getGroupId() > 0;
        String key = isGroup ? String.valueOf(msg.getGroupId()) : msg.getFrom();
        String text = MessageUtils.getReceiverLastMessage(mContext, msg.getBody(), msg.getFile());
        NotificationUtilsManager.createNotification(mContext, NotificationUtilsManager.TYPE.MESSAGE, key, text,
                isGroup);
    }

    /**
     * The text is the count, prefixed by the account's username when an account is given, for
     * example "user: 3", or just "3" for a null account. Auto-cancel removes it once tapped.
     */
    public void showNotificationForVoiceMail(SipProfile account, int count) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                .setContentTitle(mContext.getString(R.string.notification_voicemail))
                .setContentText(account != null ? account.getUsername() + ": " + count : String.valueOf(count))
                .setAutoCancel(true);
        mNotificationManager.notify(VOICEMAIL_NOTIF_ID, builder.build());
    }

    /**
     * Message and voice-mail notifications are left in place.
     */
    public void cancelCalls() {
        mNotificationManager.cancel(CALL_NOTIF_ID);
    }
}
