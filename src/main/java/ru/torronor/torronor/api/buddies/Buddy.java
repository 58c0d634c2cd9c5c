package ru.torronor.torronor.api.buddies;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import ru.torronor.torronor.database.DbUtils;

/**
 * A buddy: a row of the buddies table, or the contact server's answer about a number.
 */
public class Buddy {

    private long mId;

    private long mContactId;

    @SerializedName("phone_number")
    private String mPhoneNumber;

    private String mFirstName;

    @SerializedName("nickname")
    private String mNickName;

    @SerializedName("photo_url")
    private String mPhotoUrl;

    /**
     * Reads the buddies columns of the cursor's current row; absent columns stay empty.
     */
    public Buddy(Cursor cursor) {
        mId = DbUtils.getLongValue(cursor, "_id", 0);
        mContactId = DbUtils.getLongValue(cursor, "contact_id", 0);
        mPhoneNumber = DbUtils.getStringValue(cursor, "phone_number", null);
        mFirstName = DbUtils.getStringValue(cursor, "first_name", null);
        mNickName = DbUtils.getStringValue(cursor, "nickname", null);
        mPhotoUrl = DbUtils.getStringValue(cursor, "photo_uri", null);
    }

    private Buddy() {
    }

    /**
     * The buddy for the local contact of the cursor's current row (a local_contacts row).
     */
    public static Buddy fromLocalContacts(Cursor cursor) {
        Buddy buddy = new Buddy();
        buddy.mContactId = DbUtils.getLongValue(cursor, "local_contact_id", 0);
        buddy.mPhoneNumber = DbUtils.getStringValue(cursor, "local_contact_number", null);
        buddy.mNickName = DbUtils.getStringValue(cursor, "local_contact_nickname", null);
        buddy.mPhotoUrl = DbUtils.getStringValue(cursor, "local_contact_photo_uri", null);
        return buddy;
    }

    /**
     * The values of a buddies row, without its _id.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("phone_number", mPhoneNumber);
        cv.put("contact_id", mContactId);
        cv.put("nickname", mNickName);
        cv.put("photo_uri", mPhotoUrl);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public long getContactId() {
        return mContactId;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }
}
