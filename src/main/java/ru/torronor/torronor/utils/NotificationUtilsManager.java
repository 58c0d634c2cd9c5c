/*
 * Builds and posts a chat-message notification from a push key and its text. createNotification
 * picks a data builder by TYPE. getDataForNotificationMessage finds the sender, either a group by
 * id or a chat by phone number, and adds group, chat and buddy rows when none match. It then
 * builds a PendingIntent to ChatActivity and works out priority, vibration and sound from profile
 * rows and the active-chat preferences. sendNotification turns the filled NotificationData into a
 * NotificationCompat notification, or returns early when the priority holds the Integer.MIN_VALUE
 * suppress marker.
 */
package ru.torronor.torronor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import ru.torronor.torronor.ChatActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.api.buddies.Buddy;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.database.models.Group;
import ru.torronor.torronor.preferences.Preferences;

public class NotificationUtilsManager {

    public static final String TAG = NotificationUtilsManager.class.getSimpleName();
    /**
     * Used as the notify tag, so a newer notification with the same chat id replaces the shown
     * one.
     */
    public static final String MISSED_MESSAGE = "missed.message";

    public enum TYPE {
        MESSAGE
    }

    private NotificationUtilsManager(){}

    /**
     * For a group, key is the group's _id as a decimal string, which is parsed as a number;
     * otherwise key is the sender's phone number.
     */
    public static void createNotification(Context context, TYPE type, String key, String message
            , boolean isGroup){
        NotificationData data = null;
        switch (type) {
            case MESSAGE:
                data = getDataForNotificationMessage(context, key, message, isGroup);
                break;
        }
        if (data != null) {
            sendNotification(context, data);
        }
    }

    private static void sendNotification(Context context, NotificationData data) {
        // Integer.MIN_VALUE is set by getPriorityAndNotificationLevel when the message should not
        // be shown, for example because its chat is open.
        if(data.mPriority == Integer.MIN_VALUE){
            return;
        }
        Log.w(TAG, "GCM Priority = "+data.mPriority);
        // The group key is the chat id, so notifications from one chat are bundled together.
        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                        .setGroup( String.valueOf( data.mIdForPendingIntent ))
                        .setColor(ContextCompat.getColor(context, R.color.primary));
        if(!TextUtils.isEmpty(data.mPhotoUri)){
            Bitmap bitmap = NotificationUtils.getCircleBitmap(data.mPhotoUri, context);
            if(bitmap != null) {
                mBuilder.setLargeIcon(NotificationUtils.getCircleBitmap(data.mPhotoUri, context));
            }
        }
        mBuilder.setContentTitle(data.mTitle)
                .setContentText(data.mMessage)
                .setPriority(data.mPriority)
                .setContentIntent(data.mPendingIntent)
                .setAutoCancel(true);
        // The stored sound value "1" selects the system default sound; any other non-empty value
        // is parsed as a sound URI, and an empty one means silence.
        if(data.mSoundUri.equalsIgnoreCase("1")) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        }else if(!TextUtils.isEmpty(data.mSoundUri)){
            mBuilder.setSound(Uri.parse(data.mSoundUri));
        }
        // The stored vibration levels 0 and 1 both vibrate, with the pattern 500 ms wait then 500
        // ms buzz; any other level leaves vibration unset.
        switch (data.mVibration) {
            case 0:
            case 1:
                mBuilder.setVibrate(new long[]{500L, 500L});
                break;
            default:
                // Vibration FALSE
                break;
        }

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(MISSED_MESSAGE, data.mIdForPendingIntent, mBuilder.build());
    }

    /**
     * Mutable holder filled in steps by the getData helpers and read once by sendNotification;
     * mIdForPendingIntent is the chat row id and mContactId stays 0 when no contact or group row
     * was found.
     */
    private static class NotificationData {
        private int mIdForPendingIntent;
        private PendingIntent mPendingIntent;
        private String mSoundUri;
        private int mVibration;
        private String mTitle;
        private String mMessage;
        private int mPriority;
        private String mPhotoUri;
        private int mContactId;
    }

    /**
     * The sender lookup must run first, because the priority and sound steps read mContactId and
     * mIdForPendingIntent.
     */
    private static NotificationData getDataForNotificationMessage(Context context, String key
            , String message, boolean isGroup) {
        NotificationData data = new NotificationData();

        if(isGroup) {
            getGroupData(context, data, key);
        }else{
            getUserData(context, data, key, message);
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, ChatActivity.class);
        // The chat id is put as a long extra, so ChatActivity can open that chat.
        resultIntent.putExtra("ChatActivity.EXTRAS.chat_id", (long) data.mIdForPendingIntent);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the chat id as request code gives each chat its own PendingIntent, and
        // FLAG_ONE_SHOT lets it fire only once.
        data.mPendingIntent = PendingIntent.getActivity(
                context,
                data.mIdForPendingIntent,
                resultIntent,
                PendingIntent.FLAG_ONE_SHOT
        );
        getPriorityAndNotificationLevel(context, data, isGroup);
        getSoundUriMessage(context, data);

        // Drops everything up to the first colon, so "Anna: see you: soon" becomes "see you:
        // soon"; an empty message leaves mMessage null.
        if(!TextUtils.isEmpty(message)) {
            if(message.contains(":")) {
                data.mMessage = message.split(":", 2)[1].trim();
            }else {
                data.mMessage = message;
            }
        }
        return data;
    }

    /**
     * Fills title, chat id, contact id and photo from the group row whose _id equals key, or adds
     * the group and its chat when that row is absent.
     */
    private static void getGroupData(Context context, NotificationData data, String key) {
        String groupSelection = "_id = ?";
        Cursor groupCursor = context.getContentResolver().query(DBProvider.GROUP_URI, null, groupSelection, new String[]{key}, null);

        if(groupCursor != null && groupCursor.moveToFirst()){
            data.mTitle = groupCursor.getString(groupCursor.getColumnIndex("group_title"));
            // A blank group title falls back to the key, and both pass through the phone-number
            // formatter.
            if (TextUtils.isEmpty(data.mTitle)) data.mTitle = key;
            data.mTitle = FormatPhoneNumberUtil.getFormattedNumber(data.mTitle);

            data.mIdForPendingIntent = groupCursor.getInt(groupCursor.getColumnIndex("group_chat_id"));
            // mContactId gets the group id here so the group's own notification settings are read
            // later; a non-numeric key throws NumberFormatException.
            data.mContactId = Integer.parseInt(key);

            String photoUri = groupCursor.getString(groupCursor.getColumnIndex("group_photo"));
            if(!TextUtils.isEmpty(photoUri)) {
                data.mPhotoUri = photoUri;
            }

            Log.w(TAG, "GROUP WAS FOUNDED title = "+data.mTitle+" mIdforIntent = "+data.mIdForPendingIntent);
            groupCursor.close();
        }else {
            if (groupCursor != null) {
                groupCursor.close();
            }
            // Unknown group: create it with its chat in the database
            data.mTitle = context.getResources().getString(R.string.activity_create_group);
            ContentValues contentValues;
            // The new group gets a placeholder title from resources; mContactId and mPhotoUri stay
            // unset, so only the global profile settings apply.
            Group newGroup = new Group(Long.valueOf(key), data.mTitle, null);
            contentValues = newGroup.getContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.insert(DBProvider.GROUP_URI, contentValues);

            Chat newChat = new Chat(true, Long.valueOf(key));
            contentValues = newChat.getContentValues();
            Uri chatUri = contentResolver.insert(DBProvider.CHAT_URI, contentValues);

            // The chat id is taken from the last path segment of the returned URI and then stored
            // in the group's group_chat_id to link the two rows.
            int chatId = Integer.parseInt(chatUri.getLastPathSegment());
            ContentValues cv = new ContentValues();
            cv.put("group_chat_id", chatId);
            groupSelection = "_id = ?";
            String[] whereArgs = {key};
            contentResolver.update(DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI, cv, groupSelection, whereArgs);

            // This new chat id then serves as request code, notification id and ChatActivity
            // extra.
            data.mIdForPendingIntent = chatId;
            Log.w(TAG, "GROUP WAS NOT FOUNDED title = "+data.mTitle+" mIdForIntent = "+data.mIdForPendingIntent);
        }
    }

    /**
     * Looks up the chat joined with contact data by phone number; when no row matches, it finds or
     * adds a buddy and inserts a new chat for it.
     */
    private static void getUserData(Context context, NotificationData data, String key, String message) {
        String userSelection = "phone_number = ?";
        Cursor userCursor = context.getContentResolver().query(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_ID_URI, null, userSelection, new String[]{key}, null);
        if(userCursor != null && userCursor.moveToNext()){
            // Обращение к полученным данным происходит по названию СТОЛБЦА не полю в маппе !!!
            String localContactTitle = userCursor.getString(userCursor.getColumnIndex("chat_helper_contact_name1"));
            String contactTitle = userCursor.getString(userCursor.getColumnIndex("chat_helper_contact_name2"));
            // A local contact's name and photo win over the second pair of columns, and the raw
            // number is the last fallback for the title.
            data.mTitle = TextUtils.isEmpty(localContactTitle) ? contactTitle : localContactTitle;
            if (TextUtils.isEmpty(data.mTitle)) data.mTitle = key;
            data.mTitle = FormatPhoneNumberUtil.getFormattedNumber(data.mTitle);

            String localContactPhotoUri = userCursor.getString(userCursor.getColumnIndex("chat_helper_contact_uri1"));
            String photoUri = userCursor.getString(userCursor.getColumnIndex("chat_helper_contact_uri2"));
            data.mPhotoUri = TextUtils.isEmpty(localContactPhotoUri)? photoUri : localContactPhotoUri;

            // The chat row's _id becomes the notification id, while chat_helper_contact_id selects
            // the per-contact profile.
            data.mIdForPendingIntent = userCursor.getInt(userCursor.getColumnIndex(BaseColumns._ID));
            data.mContactId = userCursor.getInt(userCursor.getColumnIndex("chat_helper_contact_id"));

            userCursor.close();
        }else {
            if (userCursor != null) {
                userCursor.close();
            }
            // The formatted title has all non-digits stripped before the buddy lookup, so "+7
            // (900) 123" would be searched as "7900123"; findBuddyOrCreate may then replace mTitle
            // with a nickname.
            data.mTitle = FormatPhoneNumberUtil.getFormattedNumber(key);
            long buddyId = findBuddyOrCreate(data.mTitle.replaceAll("\\D", ""), context, data);
            ContentValues cv = new ContentValues();
            cv.put("chat_buddy_id", buddyId);
            cv.put("chat_is_group", false);
            cv.put("chat_last_message", message);
            cv.put("chat_last_modified", System.currentTimeMillis());
            // The new chat stores the incoming message and the current time, and mContactId stays
            // 0, so only the default profile applies.
            Uri uriChat = context.getContentResolver().insert(DBProvider.CHAT_URI, cv);
            int chatId = (int) ContentUris.parseId(uriChat);
            data.mIdForPendingIntent = chatId;
        }
    }

    /**
     * Returns the _id of the buddy whose phone_number equals key, updating that buddy or inserting
     * a new one, and may set data.mTitle to a known nickname.
     */
    private static long findBuddyOrCreate(String key, Context context, NotificationData data) {
        ContentValues cv = null;
        Cursor cursor = context.getContentResolver().query(DBProvider.BUDDY_URI, new String[]{"_id", "is_removed", "nickname"
                        , "phone_number"}, "phone_number = ?", new String[]{key}, null);

        Cursor cursorLocal = context.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, null, "local_contact_number = ?", new String[]{key}, null);
        boolean isRemoved = false;
        // Values come from a matching local contact first, then from the existing buddy row, else
        // only the key as both nickname and number.
        if(cursorLocal != null && cursorLocal.moveToFirst()){
            Buddy buddy = Buddy.fromLocalContacts(cursorLocal);
            data.mTitle = cursorLocal.getString(cursorLocal.getColumnIndex("local_contact_nickname"));

            cv = buddy.getContentValues();
            // photo_uri is dropped from the local-contact values, so neither the update nor the
            // insert writes that column.
            if (cv.containsKey("photo_uri")) cv.remove("photo_uri");
            cursorLocal.close();
        }else {
            if (cursorLocal != null) {
                cursorLocal.close();
            }
            if (cursor != null && cursor.moveToFirst()) {
                cv = new ContentValues();
                isRemoved = cursor.getInt(cursor.getColumnIndex("is_removed")) == 1;

                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("nickname")))) {
                    cv.put("nickname", cursor.getString(cursor.getColumnIndex("nickname")));
                    data.mTitle = cursor.getString(cursor.getColumnIndex("nickname"));
                } else {
                    cv.put("nickname", key);
                }
                cv.put("phone_number", cursor.getString(cursor.getColumnIndex("phone_number")));
            } else {
                // buddy does not exist, create new one unknown
                cv = new ContentValues();
                cv.put("nickname", key);
                cv.put("phone_number", key);
            }
        }
        // Every path marks the buddy as not removed before the update.
        cv.put("is_removed", false);

        // The update must touch a row and the earlier buddy query must have a row, whose first
        // projected column is _id, for the existing id to be returned.
        if (context.getContentResolver().update(DBProvider.BUDDY_URI, cv, "phone_number = ?", new String[]{key}) > 0
                && cursor != null && cursor.moveToFirst()) {
            long buddyId = cursor.getLong(0);
            cursor.close();
            // The create broadcast goes out only when the buddy was flagged removed before; in the
            // local-contact path isRemoved stays false, so none is sent.
            if (isRemoved) { // announce the buddy as created
                final Intent i = new Intent("ru.torronor.torronor.action.BUDDY_CREATE");
                i.putExtra("ru.torronor.torronor.extra.BUDDY_CREATE", key);
                context.sendBroadcast(i);
            }
            return buddyId;
        } else {
            // When no row was updated, a new buddy is inserted flagged as removed, with a random
            // avatar color, and its id is parsed from the returned URI.
            if (cursor != null) {
                cursor.close();
            }
            // buddy does not exist, create new one unknown
            cv.put("is_removed", true);
            cv.put("color", AvatarDisplayUtils.getRandomColor());

            Uri uriBuddy = context.getContentResolver().insert(DBProvider.BUDDY_URI, cv);
            final Intent i = new Intent("ru.torronor.torronor.action.BUDDY_CREATE");
            i.putExtra("ru.torronor.torronor.extra.BUDDY_CREATE", key);
            context.sendBroadcast(i);
            return ContentUris.parseId(uriBuddy);
        }
    }

    /**
     * Merges the global profile row (contact_id 0) with the contact's or group's levels, then
     * adjusts the result by the active-chat check.
     */
    private static void getPriorityAndNotificationLevel(Context context, NotificationData data, boolean isGroup) {
        // Дефолтные параметры оповещения из профайла с contact_id = 0
        int defaultNotification = 0;
        int defaultVibration = 0;
        String selection = "contact_id = ?";
        String[] selectionArgs = new String[]{"0"};
        String[] projection = new String[]{"vibration", "notification"};
        Cursor cursor = context.getContentResolver().query(DBProvider.BUDDY_PROFILE_URI, projection, selection, selectionArgs, null);
        if( cursor != null && cursor.moveToFirst() ) {
            defaultVibration = cursor.getInt( cursor.getColumnIndex( "vibration" ) );
            defaultNotification = cursor.getInt( cursor.getColumnIndex( "notification" ) );
            Log.w(TAG, "GCM notification level PROFILE = "+defaultNotification);
            Log.w(TAG, "GCM vibration level PROFILE = "+defaultVibration);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // Параметры оповещения контакта из профайла контакта
        int contactNotification = 0;
        int contactVibration = 0;

        // mContactId 0 means no contact or group row was found, so both contact levels stay 0.
        if(data.mContactId != 0) {
            // contact exist
            if (!isGroup) {
                selection = "contact_id = ?";
                selectionArgs = new String[]{String.valueOf(data.mContactId)};
                projection = new String[]{"vibration", "notification"};
                cursor = context.getContentResolver().query(DBProvider.BUDDY_PROFILE_URI, projection, selection, selectionArgs, null);
                if( cursor != null && cursor.moveToFirst() ) {
                    contactVibration = cursor.getInt( cursor.getColumnIndex( "vibration" ) );
                    contactNotification = cursor.getInt( cursor.getColumnIndex( "notification" ) );
                    Log.w(TAG, "GCM notification level BUDDY = "+contactNotification);
                    Log.w(TAG, "GCM vibration level BUDDY = "+contactVibration);
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            } else {
                // Groups keep their levels in the group row itself, under group_notification and
                // group_vibration.
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(data.mContactId)};
                projection = new String[]{"group_notification", "group_vibration"};
                cursor = context.getContentResolver().query(DBProvider.GROUP_URI, projection, selection, selectionArgs, null);
                if( cursor != null && cursor.moveToFirst() ) {
                    contactVibration = cursor.getInt( cursor.getColumnIndex( "group_vibration" ) );
                    contactNotification = cursor.getInt( cursor.getColumnIndex( "group_notification" ) );
                    Log.w(TAG, "GCM notification level GROUP = "+contactNotification);
                    Log.w(TAG, "GCM vibration level GROUP = "+contactVibration);
                    cursor.close();
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // A nonzero global level overrides the contact's: a global 0 with a contact 2 gives 2,
        // while a global 1 stays 1 whatever the contact holds.
        if(defaultNotification == 0){
            defaultNotification = contactNotification;
        }
        data.mPriority = defaultNotification;
        if(defaultVibration == 0){
            defaultVibration = contactVibration;
        }
        data.mVibration = defaultVibration;

        Log.w(TAG, "GCM notification level = "+data.mPriority);
        Log.w(TAG, "GCM vibration level = "+data.mVibration);

        // With the usual NotificationCompat values (DEFAULT 0, HIGH 1, MAX 2): an open chat
        // suppresses the notice. A different chat in the foreground gives DEFAULT unless the level
        // is 2, which suppresses. In the background, levels 0 and 1 give HIGH and any other level
        // suppresses.
        switch (checkNotificationPriorityMessage(context, data.mIdForPendingIntent)){
            case Integer.MIN_VALUE:
                // the chat is open right now, nothing to show
                data.mPriority = Integer.MIN_VALUE;
                break;
            case NotificationCompat.PRIORITY_DEFAULT:
                if(data.mPriority == NotificationCompat.PRIORITY_MAX){
                    data.mPriority = Integer.MIN_VALUE;
                }else {
                    data.mPriority = NotificationCompat.PRIORITY_DEFAULT;
                }
                break;
            case NotificationCompat.PRIORITY_HIGH:
                switch (data.mPriority) {
                    case 0:
                        data.mPriority = NotificationCompat.PRIORITY_HIGH;
                        break;
                    case 1:
                        data.mPriority = NotificationCompat.PRIORITY_HIGH;
                        break;
                    default:
                        data.mPriority = Integer.MIN_VALUE;
                        break;
                }
                break;
        }
    }

    /**
     * mContactId must already be set, so the sound chosen matches the contact's profile.
     */
    private static void getSoundUriMessage(Context context, NotificationData data) {
        data.mSoundUri = NotificationUtils.getSoundUriMessage(context, data.mContactId);
    }

    /**
     * Returns PRIORITY_DEFAULT when the app is active and another chat is shown, Integer.MIN_VALUE
     * when this chat is the active one, and PRIORITY_HIGH otherwise.
     */
    private static int checkNotificationPriorityMessage(Context context, int notificationId) {
        long chatId = Preferences.getPrefActiveChat(context);
        boolean isActiveApp = Preferences.getPrefActiveApp(context);
        int priority = NotificationCompat.PRIORITY_HIGH;
        Log.w("NOTIFICATION", "NOTIFICATION chatId = "+chatId+" notificationId = "+notificationId);

        if(isActiveApp && chatId != notificationId) {
            Log.w("NOTIFICATION", "PRIORITY_DEFAULT");
            priority = NotificationCompat.PRIORITY_DEFAULT;
        }else if(isActiveApp && chatId != 0){
            Log.w("NOTIFICATION", "RETURN");
            priority = Integer.MIN_VALUE;
        }else {
            Log.w("NOTIFICATION", "PRIORITY_HIGH");
        }
        return priority;
    }
}
