/*
 * Fetches one contact's profile by phone number on the IntentService worker thread and reports the
 * outcome to the caller's ResultReceiver. onHandleIntent reads the request id, the callback and
 * the number, and getBuddyInfo calls the contact server synchronously. On success, updateProvider
 * writes the profile into the buddy table before result 0 is sent. Every result bundle carries the
 * request id so the caller can match the reply.
 */
package ru.torronor.torronor.services;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import retrofit.RetrofitError;

import ru.torronor.torronor.api.ContactServerInterface;
import ru.torronor.torronor.api.buddies.Buddy;
import ru.torronor.torronor.api.buddies.BuddyResult;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.sip.utils.Log;

public class BuddyInfoService extends AbsService {
    public static final String TAG = BuddyInfoService.class.getSimpleName();

    public static final String EXTRA_NUMBER = "BuddyInfoService.extra.number";

    public BuddyInfoService() {
        super("BuddyInfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "BuddyInfoService start");
        if (intent != null) {
            // Missing extras fall back to request id -1 and an empty number; the callback extra
            // must be present, because every path calls send on it.
            final long requestId = intent.getLongExtra("request_id", -1);
            final ResultReceiver callback = intent.getParcelableExtra("service_callback");
            final String number = intent.getExtras().getString(EXTRA_NUMBER, "");
            getBuddyInfo(number, requestId, callback);
        }
    }

    private void getBuddyInfo(String number, long requestId, ResultReceiver callback) {
        Log.i(TAG, "getBuddyInfo");
        Log.w(TAG, "BuddyReceiver getBuddyInfo number = " + number);

        ContactServerInterface contactServerInterface = RetrofitInterfaceManager.getInstance().getContactInterface();
        // With no contact interface the request is not made, and code 100 is sent, the same code
        // used for an empty result.
        if(contactServerInterface == null) {
            callback.send(100, getFailureIntentBundle(100, requestId));
        } else {
            BuddyResult buddyResult = null;
            try {
                buddyResult = contactServerInterface.getBuddyInfo(number);

            } catch (RetrofitError error) {
                Log.i(TAG, "RetrofitError " + error.getMessage());
                // Any RetrofitError is reported as code 3 with its message and kind, and nothing
                // is written to the provider.
                callback.send(3, getRetrofitErrorIntentBundle(error, requestId));
                return;
            }

            if (buddyResult != null && buddyResult.getBuddy() != null) {
                // запрос производился, обрабатывем результат
                Buddy buddy = buddyResult.getBuddy();
                Log.i(TAG, "result is: " + buddy.toString());
                // The provider is updated before the success code is sent, so a caller reacting to
                // result 0 already sees the new data.
                updateProvider(buddy);
                Bundle bundle = getSuccessIntentBundle(requestId);
                callback.send(0, bundle);

            } else {
                // получен NULL вместо результата запроса
                Log.i(TAG, "Result is NULL");
                callback.send(100, getFailureIntentBundle(100, requestId));
            }
        }
    }

    private void updateProvider(Buddy buddy) {
        // Only existing rows whose phone_number equals the buddy's number are updated and nothing
        // is inserted, so an unknown number leaves count at 0.
        String where = "phone_number" + " = ?";
        String[] whereArgs = new String[]{String.valueOf(buddy.getPhoneNumber())};
        ContentValues cv = new ContentValues();

        // Name and photo are written only if at least one of them is non-empty. A nickname of two
        // spaces with a photo URL stores the trimmed phone number as the nickname.
        if (!TextUtils.isEmpty(buddy.getNickName()) || !TextUtils.isEmpty(buddy.getPhotoUrl())) {
            String nickname = !TextUtils.isEmpty(buddy.getNickName()) && (buddy.getNickName().trim().length() != 0) ? buddy.getNickName().trim() : buddy.getPhoneNumber().trim();
            cv.put("nickname", nickname);
            cv.put("photo_uri", buddy.getPhotoUrl() != null ? buddy.getPhotoUrl().trim() : null);
        }

        cv.put("is_removed", false); //отмечаем контакт как не удалённый

        int count = getContentResolver().update(DBProvider.BUDDY_URI, cv, where, whereArgs);
        Log.d(TAG, "Update table, count = " + count + ", buddy = " + buddy.toString());
    }

}
