/*
 * Looks up a phone number in the provider's combined buddy and local-contact table to choose a
 * display name and photo for a call notification. For a missed call it builds the title and
 * message, cancels the call notification, posts a missed-call notification through
 * NotificationUtils and refreshes the widget. For a call in progress it resolves the title in the
 * same way. Each method closes its cursor whether or not a row matched.
 */
package ru.torronor.sip.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import ru.torronor.torronor.R;
import ru.torronor.torronor.Widget;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.NotificationUtils;
import ru.torronor.sip.api.SipCallSession;

public class SipNotificationManager {

    private static SipNotificationManager mSipNotificationManager;

    /**
     * Returns the stored instance when the field is set, otherwise a new instance.
     */
    public static SipNotificationManager getSipNotificationManager() {
        return mSipNotificationManager == null ? new SipNotificationManager() : mSipNotificationManager;
    }

    public void showNotificationForMissedCall(Context context, String phoneNumber) {
        String name;
        String title;
        String message;
        String photoUri = null;
        String callNumber = phoneNumber;
        String[] projection = {
                "_id",
                "photo_uri",
                "nickname",
                "local_contact_photo_uri",
                "local_contact_nickname",
        };
        // An empty number yields the selection "null", which matches no rows
        String selection = String.valueOf(!TextUtils.isEmpty(phoneNumber) ? "phone_number = ?" : null);
        String[] selectionArgs = !TextUtils.isEmpty(phoneNumber) ? new String[]{phoneNumber} : null;
        Cursor cursor = context.getContentResolver().query(DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI,
                projection, selection, selectionArgs, null);
        // Only the first matching row is read, even if several rows share the number.
        if (cursor != null && cursor.moveToFirst()) {
            String localNickname = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            // A local contact's nickname wins over the buddy nickname, and the buddy nickname is
            // used only when the local one is empty.
            name = TextUtils.isEmpty(localNickname) ? nickname : localNickname;
            photoUri = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
            String buddyPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            // The photo follows the same order, so it is null if neither column has a value.
            photoUri = TextUtils.isEmpty(photoUri) ? buddyPhotoUri : photoUri;
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches, including when the number is empty, the app name stands in as
            // the caller name.
            name = context.getString(R.string.app_name);
        }
        title = name;
        // The raw number is used as the title only when the matched row has both nicknames empty,
        // or when the app name is empty.
        if (TextUtils.isEmpty(title)) {
            title = callNumber;
        }
        title = FormatPhoneNumberUtil.getFormattedNumber(title);
        // For example, a matched row for "123" with empty nicknames gives the formatted "123" as
        // the title and the "missed call from" text plus "123" as the message. Any non-empty name
        // gets the plain missed-call text instead.
        if (!TextUtils.isEmpty(name)) {
            message = context.getString(R.string.notifications_missed_call);
        } else {
            message = context.getString(R.string.notifications_missed_call_from) + phoneNumber;
        }
        // The call notification is cancelled before the new missed-call notification is posted.
        NotificationUtils.cancelNotification(SipNotifications.CALL_NOTIF_ID, context);
        NotificationUtils notificationUtils = new NotificationUtils(NotificationUtils.TYPE.MISSED_CALL);
        // The photo may be null here when no row matched.
        notificationUtils.showNotification(context, title, message, photoUri,
                0, null, phoneNumber);
        Widget widget = new Widget();
        widget.updateWidget();
    }

    public void showNotificationForCall(Context context, String phoneNumber, SipCallSession callSession) {
        String title;
        String photoUri = null;
        String callNumber = phoneNumber;
        String[] projection = {
                "_id",
                "photo_uri",
                "nickname",
                "local_contact_photo_uri",
                "local_contact_nickname",
        };
        // An empty number yields the selection "null", which matches no rows
        String selection = String.valueOf(!TextUtils.isEmpty(phoneNumber) ? "phone_number = ?" : null);
        String[] selectionArgs = !TextUtils.isEmpty(phoneNumber) ? new String[]{phoneNumber} : null;
        Cursor cursor = context.getContentResolver().query(DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI,
                projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            String localNickname = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            // The title is chosen in the same way as in the missed-call method, local nickname
            // first.
            title = TextUtils.isEmpty(localNickname) ? nickname : localNickname;
            photoUri = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
            String buddyPhotoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            photoUri = TextUtils.isEmpty(photoUri) ? buddyPhotoUri : photoUri;
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            title = context.getString(R.string.app_name);
        }
        // The title falls back to the number only when the name found is empty.
        if (TextUtils.isEmpty(title)) {
            title = callNumber;
        }
        title = FormatPhoneNumberUtil.getFormattedNumber(title);

    }

}
