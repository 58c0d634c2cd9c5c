/*
 * Runs one registration per intent: it reads the username, display name and photo URI extras,
 * sends them with the photo bytes through the contact server interface, and on success sets
 * register_contact on the matching account row. Each outcome is reported once through the
 * ResultReceiver that ServiceHelper passes in, with a bundle built from the request id so the
 * caller can match the answer.
 */
package ru.torronor.torronor.services;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

import ru.torronor.torronor.api.ApiResponse;
import ru.torronor.torronor.api.ContactServerInterface;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.sip.utils.Log;

/**
 * Registers the account's user (number, display name, profile photo) on the contact server and
 * marks the account register_contact. Answers 0 on success, 1 when there is no contact server or
 * it refused, 3 on a RetrofitError.
 */
public class RegisterMeService extends AbsService {
    public static final String TAG = RegisterMeService.class.getSimpleName();

    public static final String EXTRA_USERNAME = "RegisterMeService.extra.username";
    public static final String EXTRA_DISPLAY_NAME = "RegisterMeService.extra.display_name";
    public static final String EXTRA_PHOTO_URL = "RegisterMeService.extra.photo_url";

    public RegisterMeService() {
        super("RegisterMeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "RegisterMeService start");
        // A null intent does nothing and sends no result.
        if (intent != null) {
            // The id is -1 when the caller supplied none.
            final long requestId = intent.getLongExtra("request_id", -1);
            final ResultReceiver callback = intent.getParcelableExtra("service_callback");
            registerMe(intent.getStringExtra(EXTRA_USERNAME), intent.getStringExtra(EXTRA_DISPLAY_NAME),
                    intent.getStringExtra(EXTRA_PHOTO_URL), requestId, callback);
        }
    }

    private void registerMe(String username, String displayName, String photoUrl, long requestId,
                            ResultReceiver callback) {
        ContactServerInterface contactServerInterface = RetrofitInterfaceManager.getInstance().getContactInterface();
        if (contactServerInterface == null) {
            callback.send(1, getFailureIntentBundle(1, requestId));
            return;
        }

        ApiResponse response;
        try {
            // The call blocks until the server answers; network and HTTP failures arrive as
            // RetrofitError and are handled below.
            response = contactServerInterface.registerMe(username, displayName, readPhoto(photoUrl));
        } catch (RetrofitError error) {
            Log.i(TAG, "RetrofitError " + error.getMessage());
            callback.send(3, getRetrofitErrorIntentBundle(error, requestId));
            return;
        }
        // Only a response that carries an error counts as a refusal; a null response goes on to
        // the database update as a success does.
        if (response != null && response.getError() != null) {
            Log.i(TAG, "The contact server refused " + username);
            callback.send(1, getErrorIntentBundle(response.getError(), requestId));
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("register_contact", 1);
        // The update matches on username, so a username with no account row updates 0 rows and
        // success is still reported.
        int count = getContentResolver().update(DBProvider.ACCOUNT_URI, cv, "username = ?", new String[]{username});
        Log.d(TAG, "Registered on the contact server, accounts updated = " + count);
        callback.send(0, getSuccessIntentBundle(requestId));
    }

    /**
     * Reads the whole image into memory and labels it image/jpeg whatever its real format. It
     * returns null for an empty URI or a failed read, and the registration is then sent without a
     * photo.
     */
    private TypedByteArray readPhoto(String photoUrl) {
        if (TextUtils.isEmpty(photoUrl)) {
            return null;
        }
        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(photoUrl));
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                return new TypedByteArray("image/jpeg", out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Can't read the photo " + photoUrl, e);
            return null;
        }
    }
}
