package ru.torronor.torronor.database.models;

import android.content.ContentValues;

/**
 * A row of the groups table; its id is the group's id on the server.
 */
public class Group {

    private long mId;
    private String mTitle;
    private String mPhoto;

    public Group(long id, String title, String photo) {
        mId = id;
        mTitle = title;
        mPhoto = photo;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", mId);
        cv.put("group_title", mTitle);
        cv.put("group_photo", mPhoto);
        return cv;
    }
}
