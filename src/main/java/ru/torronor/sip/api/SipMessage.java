/*
 * A chat message, built either from its fields by a sender or from a cursor row. getContentValues
 * gives the row to insert, and the caller supplies the file id because the file row is inserted
 * first. sendMessage in PjSipService builds one this way and stores it. equals and hashCode use
 * only the row id.
 */
package ru.torronor.sip.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import ru.torronor.torronor.database.DbUtils;

/**
 * A chat message: a row of the messages table, with its file (message_content) when it carries
 * one.
 */
public class SipMessage {

    /**
     * Row id; stays 0 for a message not read from the database, so equals treats all such messages
     * as equal.
     */
    private long mId;
    /**
     * Server-side message id; 0 until setSmId sets it, and getContentValues leaves sm_id out while
     * it is 0.
     */
    private long mSmId;
    private String mFrom;
    private String mTo;
    private long mBuddyFrom;
    private long mBuddyTo;
    private long mGroupId;
    private String mContact;
    private String mBody;
    private int mStatus;
    private int mStatusHttp;
    private long mDate;
    private long mSendTime;
    private long mSubmitTime;
    private long mReadTime;
    private long mFileId;
    private int mGsm;
    private MessageFile mFile;

    /**
     * A message without a file; mFile stays null.
     */
    public SipMessage(String from, String to, long buddyFrom, long buddyTo, long groupId, String contact,
                      String body, int status, long date) {
        this(from, to, buddyFrom, buddyTo, groupId, contact, body, status, date, null);
    }

    public SipMessage(String from, String to, long buddyFrom, long buddyTo, long groupId, String contact,
                      String body, int status, long date, MessageFile file) {
        mFrom = from;
        mTo = to;
        mBuddyFrom = buddyFrom;
        mBuddyTo = buddyTo;
        mGroupId = groupId;
        mContact = contact;
        mBody = body;
        mStatus = status;
        mDate = date;
        mFile = file;
    }

    /**
     * Reads the columns the cursor has; the file is built when the row joins a file.
     */
    public SipMessage(Cursor c) {
        mId = DbUtils.getLongValue(c, "id", 0);
        mSmId = DbUtils.getLongValue(c, "sm_id", 0);
        mFrom = DbUtils.getStringValue(c, "sender", null);
        mTo = DbUtils.getStringValue(c, "receiver", null);
        mBuddyFrom = DbUtils.getLongValue(c, "buddy_from", 0);
        mBuddyTo = DbUtils.getLongValue(c, "buddy_to", 0);
        mGroupId = DbUtils.getLongValue(c, "group_id", 0);
        mContact = DbUtils.getStringValue(c, "contact", null);
        mBody = DbUtils.getStringValue(c, "body", null);
        mStatus = DbUtils.getIntValue(c, "status", 0);
        mStatusHttp = DbUtils.getIntValue(c, "status_http", 0);
        mDate = DbUtils.getLongValue(c, "date", 0);
        mSendTime = DbUtils.getLongValue(c, "send_time", 0);
        mSubmitTime = DbUtils.getLongValue(c, "submit_time", 0);
        mReadTime = DbUtils.getLongValue(c, "read_time", 0);
        mFileId = DbUtils.getLongValue(c, "file_id", 0);
        mGsm = DbUtils.getIntValue(c, "GSM", 0);
        // A file is built only when the row refers to a file row (file_id > 0) and the cursor also
        // carries the file type column, that is, when the query joined the file table. The whole
        // row is copied into ContentValues so that MessageFile can take its own columns from it.
        if (mFileId > 0 && c.getColumnIndex(MessageFile.FIELD_TYPE) >= 0) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, cv);
            mFile = new MessageFile(cv);
        }
    }

    /**
     * The row to insert; group_id only for a group message, as one-to-one chats select
     * "group_id IS NULL".
     */
    public ContentValues getContentValues(long fileId) {
        // id, status_http, send_time, submit_time and read_time are not written, so the insert
        // leaves them to the table.
        ContentValues cv = new ContentValues();
        if (mSmId > 0) {
            cv.put("sm_id", mSmId);
        }
        cv.put("sender", mFrom);
        cv.put("receiver", mTo);
        cv.put("buddy_from", mBuddyFrom);
        cv.put("buddy_to", mBuddyTo);
        cv.put("contact", mContact);
        cv.put("body", mBody);
        // The file id comes from the argument rather than mFileId, because a new message gets its
        // file row only just before this insert; 0 or less writes no file_id.
        if (fileId > 0) {
            cv.put("file_id", fileId);
        }
        cv.put("status", mStatus);
        cv.put("date", mDate);
        if (mGroupId > 0) {
            cv.put("group_id", mGroupId);
        }
        cv.put("GSM", mGsm);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public long getSmId() {
        return mSmId;
    }

    public void setSmId(long smId) {
        mSmId = smId;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    public long getBuddyFrom() {
        return mBuddyFrom;
    }

    public long getBuddyTo() {
        return mBuddyTo;
    }

    public long getGroupId() {
        return mGroupId;
    }

    public String getBody() {
        return mBody;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus_http() {
        return mStatusHttp;
    }

    public long getDate() {
        return mDate;
    }

    public long getSendTime() {
        return mSendTime;
    }

    public long getSubmitTime() {
        return mSubmitTime;
    }

    public long getReadTime() {
        return mReadTime;
    }

    public long getFileId() {
        return mFileId;
    }

    public int getGsm() {
        return mGsm;
    }

    public void setGsm(int gsm) {
        mGsm = gsm;
    }

    public MessageFile getFile() {
        return mFile;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the row ids; the content plays no part.
        return o instanceof SipMessage && ((SipMessage) o).mId == mId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its two halves; an id of 5 hashes to 5.
        return (int) (mId ^ (mId >>> 32));
    }
}
