/*
 * Exercises DBProvider through the application's ContentResolver. It covers plain inserts and id
 * URIs, and the joined URIs that combine messages with files, buddies with local contacts, chats
 * with buddies or groups, groups with participants, and call logs with contacts. It also covers
 * selection checks on delete and DbHelper's wipe of every table. Each test builds its rows through
 * insert and reads them back with first and str.
 */
package ru.torronor.torronor.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.database.models.Group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes alternating column names and values, so arguments must come in pairs; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key. Each value is stored as its
     * String.valueOf text, so 7 goes in as "7". The returned id is parsed from the last segment of
     * the URI the provider answers with.
     */
    private long insert(Uri uri, Object... keysAndValues) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            cv.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        return ContentUris.parseId(mResolver.insert(uri, cv));
    }

    /** Runs the query and returns its first row, failing when there is none. */
    private Cursor first(Uri uri, String[] projection, String selection, String... args) {
        // With no arguments, the selection args go as null rather than an empty array.
        Cursor c = mResolver.query(uri, projection, selection, args.length == 0 ? null : args, null);
        // The message carries the URI and selection, so a failing lookup says which query came
        // back empty.
        assertTrue(uri + " " + selection, c.moveToFirst());
        return c;
    }

    private static String str(Cursor c, String column) {
        // Reads a column as text, with null as the fallback when DbUtils finds no value.
        return DbUtils.getStringValue(c, column, null);
    }

    /** A buddy 79001 with the local contact 7 of the same number; returns the buddy's id. */
    private long buddyWithLocalContact() {
        // The buddy points at the local contact twice: by contact_id 7 and by the shared number
        // 79001.
        insert(DBProvider.LOCAL_CONTACT_URI, "local_contact_id", 7, "local_contact_nickname", "Ann",
                "local_contact_number", "79001");
        return insert(DBProvider.BUDDY_URI, "phone_number", "79001", "contact_id", 7,
                "nickname", "ann_b", "photo_uri", "http://p/1");
    }

    @Test
    public void accountsStatusAndMessagesWithFiles() {
        long accId = insert(DBProvider.ACCOUNT_URI, "acc_id", "sip:79001@h", "username", "79001");
        // The account row is fetched back through the id URI built from the inserted id.
        Cursor c = first(ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, accId), null, null);
        assertEquals("79001", str(c, "username"));

        ContentValues state = new ContentValues();
        state.put("status_code", 200);
        // The status row is addressed by the account id in the URI. The insert sets status_code
        // and the later update adds expires, so the single row read back must carry both values
        // plus that account id.
        mResolver.insert(ContentUris.withAppendedId(DBProvider.ACCOUNT_STATUS_ID_URI_BASE, accId), state);
        state = new ContentValues();
        state.put("expires", 300);
        mResolver.update(ContentUris.withAppendedId(DBProvider.ACCOUNT_STATUS_ID_URI_BASE, accId), state, null, null);
        c = first(DBProvider.ACCOUNT_STATUS_URI, null, null);
        assertEquals(accId, DbUtils.getLongValue(c, "account_id", 0));
        assertEquals(200, DbUtils.getIntValue(c, "status_code", 0));
        assertEquals(300, DbUtils.getIntValue(c, "expires", 0));

        long fileId = insert(DBProvider.MESSAGE_FILE_URI, "file_type", 1, "file_smid", 55, "local_path", "/a.jpg");
        // The message refers to the file only through file_id. The message query below must still
        // return the file's local_path, so MESSAGE_URI joins the file table.
        insert(DBProvider.MESSAGE_URI, "body", "hi", "buddy_from", 3, "file_id", fileId, "date", 1000);
        // The message is found with DELETED 0 even though the insert never set that column.
        c = first(DBProvider.MESSAGE_URI, new String[]{"id", "body", "local_path"}, "(buddy_from=? ) AND (DELETED=? )", "3", "0");
        assertEquals("/a.jpg", str(c, "local_path"));
        // On the shared-media URI, _id is the file's id, not the message's.
        c = first(DBProvider.SHARED_MESSAGES_URI, new String[]{"_id", "local_path", "file_type", "file_id"},
                "(buddy_to = 3 OR buddy_from = 3) AND (file_type = 1) AND local_path NOT NULL");
        assertEquals(fileId, DbUtils.getLongValue(c, "_id", 0));
    }

    @Test
    public void aMessageFileIsDeletedByItsId() {
        long fileId = insert(DBProvider.MESSAGE_FILE_URI, "file_type", 1);
        // Deleting through the file's id URI removes exactly one row.
        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(DBProvider.MESSAGE_FILE_ID_URI_BASE, fileId), null, null));
    }

    @Test
    public void buddiesAndLocalContactsJoinBothWays() {
        long buddyId = buddyWithLocalContact();
        // Local contact 8 has no buddy, so it only appears in the local-first join.
        insert(DBProvider.LOCAL_CONTACT_URI, "local_contact_id", 8, "local_contact_nickname", "Bob",
                "local_contact_number", "79002");
        String[] projection = {"_id", "photo_uri", "nickname", "local_contact_photo_uri", "local_contact_nickname"};

        Cursor c = first(DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI, projection, "phone_number = ?", "79001");
        assertEquals(buddyId, DbUtils.getLongValue(c, "_id", 0));
        assertEquals("Ann", str(c, "local_contact_nickname"));
        // A table-qualified column such as buddies._id is accepted in the selection.
        c = first(DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI, projection, "buddies._id = " + buddyId);
        assertEquals("ann_b", str(c, "nickname"));

        // The projection may hold aggregate expressions with aliases. The local-first row for
        // contact 7 must take the buddy's id and photo.
        c = first(DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI, new String[]{"_id", "local_contact_nickname",
                " MAX (photo_uri) AS photo_uri", " MIN (is_removed) AS is_removed", "phone_number"},
                "local_contacts.local_contact_id=7");
        assertEquals(buddyId, DbUtils.getLongValue(c, "_id", 0));
        assertEquals("http://p/1", str(c, "photo_uri"));
        c = first(DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI, projection, "local_contact_number = ?", "79002");
        // With no buddy to join, the row still comes back, and its _id reads as the 0 default.
        assertEquals(0, DbUtils.getLongValue(c, "_id", 0));
        assertEquals("Bob", str(c, "local_contact_nickname"));
    }

    @Test
    public void chatsCarryTheNamesOfBuddyAndGroup() {
        long buddyId = buddyWithLocalContact();
        ContentValues cv = new Chat(false, buddyId).getContentValues();
        // The buddy chat is modified later (2) than the group chat (1), which sets the ascending
        // order checked below.
        cv.put("chat_last_modified", 2);
        long buddyChat = ContentUris.parseId(mResolver.insert(DBProvider.CHAT_URI, cv));
        mResolver.insert(DBProvider.GROUP_URI, new Group(5, "Team", "file:///g.png").getContentValues());
        cv = new Chat(true, 5).getContentValues();
        cv.put("chat_last_modified", 1);
        long groupChat = ContentUris.parseId(mResolver.insert(DBProvider.CHAT_URI, cv));

        // The joined chat names the partner twice. name1 comes from the local contact, name2 and
        // uri2 from the buddy's nickname and photo, and the helper contact id is local contact 7.
        Cursor c = first(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_ID_URI, null, "phone_number = 79001");
        assertEquals(buddyChat, DbUtils.getLongValue(c, "_id", 0));
        assertEquals("Ann", str(c, "chat_helper_contact_name1"));
        assertEquals("ann_b", str(c, "chat_helper_contact_name2"));
        assertEquals("http://p/1", str(c, "chat_helper_contact_uri2"));
        assertEquals(7, DbUtils.getIntValue(c, "chat_helper_contact_id", 0));

        // In ascending order the group chat (modified at 1) comes first. For a group, name2, uri2
        // and the contact id carry the group's title, image and group id 5.
        c = mResolver.query(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_URI, null, null, null, "chat_last_modified ASC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Team", str(c, "chat_helper_contact_name2"));
        assertEquals("file:///g.png", str(c, "chat_helper_contact_uri2"));
        assertEquals(5, DbUtils.getIntValue(c, "chat_helper_contact_id", 0));

        // Chat.fromCursor rebuilds the group flag and group id from the row behind the chat's id
        // URI.
        Chat chat = Chat.fromCursor(mResolver.query(ContentUris.withAppendedId(DBProvider.CHAT_ID_URI_BASE, groupChat),
                null, null, null, null));
        assertTrue(chat.isGroup());
        assertEquals(5, chat.getGroupId());
    }

    @Test
    public void groupListsItsParticipants() {
        buddyWithLocalContact();
        mResolver.insert(DBProvider.GROUP_URI, new Group(5, "Team", null).getContentValues());
        // Two participants: 79001 has a buddy and a local contact, while 79009 has neither.
        insert(DBProvider.PARTICIPANTS_URI, "participant_group_id", 5, "participant_buddy_number", "79001");
        insert(DBProvider.PARTICIPANTS_URI, "participant_group_id", 5, "participant_buddy_number", "79009");
        ContentValues cv = new ContentValues();
        cv.put("group_chat_id", 42);
        // The update goes through the joined URI, where _id means the group id 5. The value 42
        // must then read back as group_chat_id.
        mResolver.update(DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI, cv, "_id = ?", new String[]{"5"});

        Cursor c = mResolver.query(DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI, new String[]{"group_title",
                "group_chat_id", "nickname", "phone_number", "participant_buddy_number", "local_contact_nickname"},
                "_id = 5 GROUP BY participant_buddy_number", null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Team", str(c, "group_title"));
        assertEquals(42, DbUtils.getIntValue(c, "group_chat_id", 0));
        assertEquals("79001", str(c, "participant_buddy_number"));
        assertEquals("Ann", str(c, "local_contact_nickname"));
        c.moveToNext();
        // The second participant, 79009, has no buddy, so the buddy column phone_number is null.
        assertEquals(null, str(c, "phone_number"));
    }

    @Test
    public void callLogsJoinLocalContacts() {
        buddyWithLocalContact();
        // The call log row is matched to local contact 7 through the number 79001.
        long logId = insert(DBProvider.CALLLOG_URI, "number", "79001", "date", 5, "type", 1);
        Cursor c = first(DBProvider.CALLLOG_PLUS_LOCAL_CONTACTS_URI, new String[]{"_id", "number",
                "local_contact_nickname"}, "number = ?", "79001");
        assertEquals(logId, DbUtils.getLongValue(c, "_id", 0));
        assertEquals("Ann", str(c, "local_contact_nickname"));
    }

    @Test
    public void deletesTakeBracketedSelectionsButNoWordThatIsNoColumn() {
        insert(DBProvider.MESSAGE_URI, "buddy_from", 3, "body", "a");
        insert(DBProvider.MESSAGE_URI, "buddy_from", 3, "body", "b", "group_id", 9);
        // Of the two messages from 3, only the one without group_id matches, so exactly 1 row is
        // deleted by the bracketed OR selection.
        assertEquals(1, mResolver.delete(DBProvider.MESSAGE_URI, "(buddy_from = ? OR buddy_to = ?) AND group_id IS NULL",
                new String[]{"3", "3"}));
        try {
            // A selection holding a subquery must be refused with SecurityException instead of
            // running.
            mResolver.delete(DBProvider.MESSAGE_URI, "(buddy_from = 3) OR (SELECT 1)", null);
            fail("a selection with SELECT deleted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void deleteAllDataEmptiesEveryTable() {
        // tables and columns are parallel arrays: columns[i] is a column of tables[i] that gets
        // the value "1". Both must keep the same order and length.
        Uri[] tables = {DBProvider.ACCOUNT_URI, DBProvider.CALLLOG_URI, DBProvider.MESSAGE_URI,
                DBProvider.MESSAGE_FILE_URI, DBProvider.BUDDY_URI, DBProvider.BUDDY_PROFILE_URI,
                DBProvider.CHAT_URI, DBProvider.GROUP_URI, DBProvider.LOCAL_CONTACT_URI, DBProvider.PARTICIPANTS_URI};
        String[] columns = {"acc_id", "number", "body", "file_name", "phone_number", "contact_id",
                "chat_last_message", "group_title", "local_contact_number", "participant_buddy_number"};
        for (int i = 0; i < tables.length; i++) {
            insert(tables[i], columns[i], 1);
            // Each table must hold exactly one row before the wipe, so the zero counts afterwards
            // come from the wipe itself.
            assertEquals(1, mResolver.query(tables[i], null, null, null, null).getCount());
        }
        // DbHelper wipes through the same resolver, after which every one of the ten tables must
        // count 0.
        new DbHelper(RuntimeEnvironment.getApplication()).deleteAllDataFromDB(mResolver);
        for (Uri table : tables) {
            assertEquals(table.toString(), 0, mResolver.query(table, null, null, null, null).getCount());
        }
    }
}
