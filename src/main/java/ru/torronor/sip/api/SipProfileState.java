package ru.torronor.sip.api;

import android.content.ContentValues;

/**
 * The registration state of an account, as DBProvider keeps it in memory under accounts_status.
 */
public class SipProfileState {

    public static final String ACCOUNT_ID = "account_id";
    public static final String PJSUA_ID = "pjsua_id";
    public static final String ACTIVE = "active";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_TEXT = "status_text";
    public static final String EXPIRES = "expires";

    private long mAccountId = -1;
    private int mPjsuaId = -1;
    private boolean mActive;
    private int mStatusCode = -1;
    private String mStatusText;
    private int mExpires;

    /**
     * Takes over the values of the keys present in cv; the others keep their value.
     */
    public void createFromContentValue(ContentValues cv) {
        if (cv.containsKey(ACCOUNT_ID)) {
            mAccountId = cv.getAsLong(ACCOUNT_ID);
        }
        if (cv.containsKey(PJSUA_ID)) {
            mPjsuaId = cv.getAsInteger(PJSUA_ID);
        }
        if (cv.containsKey(ACTIVE)) {
            mActive = cv.getAsBoolean(ACTIVE);
        }
        if (cv.containsKey(STATUS_CODE)) {
            mStatusCode = cv.getAsInteger(STATUS_CODE);
        }
        if (cv.containsKey(STATUS_TEXT)) {
            mStatusText = cv.getAsString(STATUS_TEXT);
        }
        if (cv.containsKey(EXPIRES)) {
            mExpires = cv.getAsInteger(EXPIRES);
        }
    }

    /**
     * All the keys, so that every account's row has the same columns.
     */
    public ContentValues getAsContentValue() {
        ContentValues cv = new ContentValues();
        cv.put(ACCOUNT_ID, mAccountId);
        cv.put(PJSUA_ID, mPjsuaId);
        cv.put(ACTIVE, mActive);
        cv.put(STATUS_CODE, mStatusCode);
        cv.put(STATUS_TEXT, mStatusText);
        cv.put(EXPIRES, mExpires);
        return cv;
    }
}
