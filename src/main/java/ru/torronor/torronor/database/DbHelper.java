/*
 * Opens the app's SQLite database. SQLiteOpenHelper calls onCreate on the first open and onUpgrade
 * when DATABASE_VERSION is above the stored version. An upgrade drops every table and recreates
 * it, so all stored data is lost. deleteAllDataFromDB empties the tables through DBProvider
 * instead, leaving the schema in place. The three arrays name the same ten tables in the same
 * order.
 */
package ru.torronor.torronor.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import ru.torronor.sip.utils.Log;

/**
 * Opens the app's database and creates the tables of Contract in it.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbHelper";

    private static final String DATABASE_NAME = "torronor.db";
    /**
     * Raising this value runs onUpgrade on the next open, which wipes every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A table added to Contract has to be added here, to SQL_DROP_TABLES and to TABLE_URIS for it
     * to be created, rebuilt and emptied along with the rest.
     */
    private static final String[] SQL_CREATE_TABLES = {
            Contract.AccountsTable.SQL_CREATE_TABLE,
            Contract.CallLogsTable.SQL_CREATE_TABLE,
            Contract.MessagesTable.SQL_CREATE_TABLE,
            Contract.MessageFileTable.SQL_CREATE_TABLE,
            Contract.BuddiesTable.SQL_CREATE_TABLE,
            Contract.BuddyProfileTable.SQL_CREATE_TABLE,
            Contract.ChatsTable.SQL_CREATE_TABLE,
            Contract.GroupsTable.SQL_CREATE_TABLE,
            Contract.LocalContactsTable.SQL_CREATE_TABLE,
            Contract.ParticipantsTable.SQL_CREATE_TABLE,
    };

    /**
     * Mirrors SQL_CREATE_TABLES, so that onUpgrade rebuilds the same set of tables.
     */
    private static final String[] SQL_DROP_TABLES = {
            Contract.AccountsTable.SQL_DROP_TABLE,
            Contract.CallLogsTable.SQL_DROP_TABLE,
            Contract.MessagesTable.SQL_DROP_TABLE,
            Contract.MessageFileTable.SQL_DROP_TABLE,
            Contract.BuddiesTable.SQL_DROP_TABLE,
            Contract.BuddyProfileTable.SQL_DROP_TABLE,
            Contract.ChatsTable.SQL_DROP_TABLE,
            Contract.GroupsTable.SQL_DROP_TABLE,
            Contract.LocalContactsTable.SQL_DROP_TABLE,
            Contract.ParticipantsTable.SQL_DROP_TABLE,
    };

    // every table, as DBProvider serves it
    private static final Uri[] TABLE_URIS = {
            DBProvider.ACCOUNT_URI,
            DBProvider.CALLLOG_URI,
            DBProvider.MESSAGE_URI,
            DBProvider.MESSAGE_FILE_URI,
            DBProvider.BUDDY_URI,
            DBProvider.BUDDY_PROFILE_URI,
            DBProvider.CHAT_URI,
            DBProvider.GROUP_URI,
            DBProvider.LOCAL_CONTACT_URI,
            DBProvider.PARTICIPANTS_URI,
    };

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SQL_CREATE_TABLES) {
            // SQLiteOpenHelper runs onCreate inside a transaction. If any statement throws, the
            // tables created before it are rolled back too.
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        for (String sql : SQL_DROP_TABLES) {
            db.execSQL(sql);
        }
        // The same statements used for a fresh database recreate the tables after they are
        // dropped.
        onCreate(db);
    }

    /**
     * Empties every table through the provider, so that each table's observers are told.
     */
    public void deleteAllDataFromDB(ContentResolver contentResolver) {
        for (Uri uri : TABLE_URIS) {
            // A null selection asks the provider to remove every row of that table. The logged
            // count is whatever the provider returns.
            int count = contentResolver.delete(uri, null, null);
            Log.d(TAG, "deleted " + count + " rows of " + uri);
        }
    }
}
