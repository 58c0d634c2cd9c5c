package ru.torronor.torronor.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import ru.torronor.torronor.database.DbUtils;

/**
 * A row of the chats table: a chat with one buddy or with a group.
 */
public class Chat {

    private long mId;
    private boolean mIsGroup;
    private long mBuddyId;
    private long mGroupId;

    /**
     * @param id the buddy's id, or the group's id when isGroup
     */
    public Chat(boolean isGroup, long id) {
        mIsGroup = isGroup;
        if (isGroup) {
            mGroupId = id;
        } else {
            mBuddyId = id;
        }
    }

    /**
     * The chat of the cursor's first row, or null when the cursor is null or empty.
     */
    public static Chat fromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        boolean isGroup = DbUtils.getIntValue(cursor, "chat_is_group", 0) != 0;
        Chat chat = new Chat(isGroup, isGroup ? DbUtils.getLongValue(cursor, "chat_group_id", 0)
                : DbUtils.getLongValue(cursor, "chat_buddy_id", 0));
        chat.mId = DbUtils.getLongValue(cursor, "_id", 0);
        return chat;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("chat_is_group", mIsGroup);
        if (mIsGroup) {
            cv.put("chat_group_id", mGroupId);
        } else {
            cv.put("chat_buddy_id", mBuddyId);
        }
        return cv;
    }

    public long getId() {
        return mId;
    }

    public boolean isGroup() {
        return mIsGroup;
    }

    public long getBuddyId() {
        return mBuddyId;
    }

    public long getGroupId() {
        return mGroupId;
    }
}
