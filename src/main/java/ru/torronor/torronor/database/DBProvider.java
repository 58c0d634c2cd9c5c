/*
 * Exposes the app's SQLite tables for accounts, call logs, messages and their file attachments,
 * buddies, buddy profiles, local contacts, chats, participants and groups through an Android
 * ContentProvider, plus a per-account status map kept only in memory. Each of query, insert,
 * bulkInsert, update, delete and getType maps the incoming URI to an integer code through the
 * static UriMatcher and switches on it. Adding a URI therefore needs a constant, a matcher entry
 * and a case in each method that must serve it. Single-table work goes through SQLiteQueryBuilder
 * or the database's insert, update and delete calls, while the joined listings take finished SQL
 * from helper classes and run it with rawQuery. After writes the provider calls notifyChange on
 * the request URI and, for some tables, on the joined chat URI, and account changes also go out as
 * broadcast intents.
 */
package ru.torronor.torronor.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.support.annotation.NonNull;
import android.support.v4.database.DatabaseUtilsCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.torronor.torronor.database.helpers.BuddiesHelper;
import ru.torronor.torronor.database.helpers.CallLogsHelper;
import ru.torronor.torronor.database.helpers.ChatHelper;
import ru.torronor.torronor.database.helpers.GroupHelper;
import ru.torronor.torronor.database.helpers.LocalContactsHelper;
import ru.torronor.torronor.database.helpers.SharedFilesHelper;
import ru.torronor.sip.api.SipProfileState;

/**
 * onCreate only builds the helper, and every later call asks it for a readable or writable
 * database on demand, so no database handle is held in a field between calls. The accounts_status
 * URIs never touch SQLite: they read and write profilesStatus, which belongs to this provider
 * instance and starts empty again whenever the process restarts.
 */
public class DBProvider extends ContentProvider {

    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String THIS_FILE = "DBProvider";

    // scheme for URI construction
    private static final String SCHEME = "content://";
    // authority defined for provider
    public static final String AUTHORITY = "ru.torronor.torronor.beeline.provider";
    // URI string prefix for the provider
    private static final String URI_PREFIX = SCHEME + AUTHORITY;

    // database table names
    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    /**
     * Each table name serves twice, as the SQL table name and as the URI path segment registered
     * in the matcher. Renaming a constant therefore changes both the table the SQL refers to and
     * the URIs clients must use.
     */
    public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";
    public static final String CALLLOGS_TABLE_NAME = "calllogs";
    public static final String MESSAGES_TABLE_NAME = "messages";
    public static final String MESSAGE_FILES_TABLE_NAME = "message_content";
    public static final String BUDDIES_TABLE_NAME = "buddies";
    public static final String BUDDY_PROFILE_TABLE_NAME = "buddy_profile";
    public static final String LOCAL_CONTACT_TABLE_NAME = "local_contacts";
    public static final String CHATS_TABLE_NAME = "chats";
    public static final String PARTICIPANTS_TABLE_NAME = "participants";
    public static final String GROUP_TABLE_NAME = "groups";

    /**
     * Prefix of the IllegalArgumentException message thrown for any URI the matcher does not know,
     * or that a given method has no case for.
     */
    private static final String UNKNOWN_URI_LOG = "Unknown URI ";

    /**
     * DELETED and UNSEND are literal path segments under messages, not table names; they select
     * their own matcher codes instead of the numeric id pattern.
     */
    public static final String DELETED = "deleted";
    public static final String UNSEND = "unsend";

    // URI definition ......
    // accounts
    public static final Uri ACCOUNT_URI = Uri.parse(URI_PREFIX + "/" + ACCOUNTS_TABLE_NAME);
    /**
     * The *_ID_URI_BASE constants end with a slash and serve as the base that insert passes to
     * ContentUris.withAppendedId to build the URI it returns and notifies.
     */
    public static final Uri ACCOUNT_ID_URI_BASE = Uri
            .parse(URI_PREFIX + "/" + ACCOUNTS_TABLE_NAME + "/");
    // accounts status
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse(URI_PREFIX + "/"
            + ACCOUNTS_STATUS_TABLE_NAME);
    public static final Uri ACCOUNT_STATUS_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + ACCOUNTS_STATUS_TABLE_NAME + "/");
    // calllogs
    public static final Uri CALLLOG_URI = Uri.parse(URI_PREFIX + "/" + CALLLOGS_TABLE_NAME);
    public static final Uri CALLLOG_ID_URI_BASE = Uri.parse(URI_PREFIX + "/" + CALLLOGS_TABLE_NAME
            + "/");
    /**
     * Path calllogs/local_contacts. query sends it to CallLogsHelper for a joined raw query, and
     * insert uses it as the base of the URI returned for a new call log row.
     */
    public static final Uri CALLLOG_PLUS_LOCAL_CONTACTS_URI = Uri.parse(URI_PREFIX + "/"
            + CALLLOGS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME);


    // messages
    public static final Uri MESSAGE_URI = Uri.parse(URI_PREFIX + "/" + MESSAGES_TABLE_NAME);
    /**
     * Path messages/deleted. query answers it with the same join, grouping and default order as
     * the plain messages listing; only the URI the cursor is registered under differs.
     */
    public static final Uri MESSAGES_DELETED_URI = Uri.parse(URI_PREFIX + "/" + MESSAGES_TABLE_NAME
            + "/" + DELETED);
    /**
     * Path messages/unsend. It is registered in the matcher, but query, insert, update, delete and
     * getType have no case for its code, so each of them throws IllegalArgumentException for it.
     */
    public static final Uri MESSAGES_UNSEND_URI = Uri.parse(URI_PREFIX + "/" + MESSAGES_TABLE_NAME
            + "/" + UNSEND);

    public static final Uri MESSAGE_ID_URI_BASE = Uri.parse(URI_PREFIX + "/" + MESSAGES_TABLE_NAME
            + "/");
    // message file attachments
    public static final Uri MESSAGE_FILE_URI = Uri.parse(URI_PREFIX + "/"
            + MESSAGE_FILES_TABLE_NAME);
    public static final Uri MESSAGE_FILE_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + MESSAGE_FILES_TABLE_NAME + "/");

    // buddies
    public static final Uri BUDDY_URI = Uri.parse(URI_PREFIX + "/" + BUDDIES_TABLE_NAME);
    /**
     * Path buddies/local_contacts, answered in query by the SQL that BuddiesHelper builds.
     */
    public static final Uri BUDDY_PLUS_LOCAL_CONTACTS_URI = Uri.parse(URI_PREFIX + "/"
            + BUDDIES_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME);
    public static final Uri BUDDY_ID_URI_BASE = Uri.parse(URI_PREFIX + "/" + BUDDIES_TABLE_NAME
            + "/");
    // buddy profile
    public static final Uri BUDDY_PROFILE_URI = Uri.parse(URI_PREFIX + "/"
            + BUDDY_PROFILE_TABLE_NAME);
    public static final Uri BUDDY_PROFILE_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + BUDDY_PROFILE_TABLE_NAME + "/");

    // local contact
    public static final Uri LOCAL_CONTACT_URI = Uri.parse(URI_PREFIX + "/"
            + LOCAL_CONTACT_TABLE_NAME);
    /**
     * Path local_contacts/buddies. query answers it through LocalContactsHelper, and insert uses
     * it as the base of the URI returned for a new local contact.
     */
    public static final Uri LOCAL_PLUS_BUDDY_CONTACT_URI = Uri.parse(URI_PREFIX + "/"
            + LOCAL_CONTACT_TABLE_NAME + "/" + BUDDIES_TABLE_NAME);
    // chats
    public static final Uri CHAT_URI = Uri.parse(URI_PREFIX + "/" + CHATS_TABLE_NAME);
    public static final Uri CHAT_ID_URI_BASE = Uri.parse(URI_PREFIX + "/" + CHATS_TABLE_NAME + "/");
    // chat plus local contact
    public static final Uri CHAT_PLUS_LOCAL_CONTACTS_URI = Uri.parse(URI_PREFIX + "/"
            + CHATS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME);
    /**
     * Path chats/local_contacts/buddies, with no numeric segment. query answers it with
     * ChatHelper.createSql called with its flag set to true, whereas the shorter
     * chats/local_contacts path passes false.
     */
    public static final Uri CHAT_PLUS_LOCAL_CONTACTS_ID_URI = Uri.parse(URI_PREFIX + "/"
            + CHATS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME + "/" + BUDDIES_TABLE_NAME);
    // participants
    public static final Uri PARTICIPANTS_URI = Uri.parse(URI_PREFIX + "/" + PARTICIPANTS_TABLE_NAME);
    // local contact base
    public static final Uri LOCAL_CONTACT_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + LOCAL_CONTACT_TABLE_NAME + "/");
    /**
     * Base of the URI returned when inserting through a participants/<n> URI.
     */
    public static final Uri PARTICIPANTS_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + PARTICIPANTS_TABLE_NAME + "/");

    // group
    public static final Uri GROUP_URI = Uri.parse(URI_PREFIX + "/"
            + GROUP_TABLE_NAME);

    public static final Uri GROUP_ID_URI_BASE = Uri.parse(URI_PREFIX + "/"
            + GROUP_TABLE_NAME + "/");

    /**
     * No slash separates the buddies and local contacts names here, so the last segment is the two
     * names run together. The matcher entry is built the same way, which is what lets this URI
     * match.
     */
    public static final Uri GROUP_PARTI_BUDDIES_CONTACTS_URI = Uri.parse(URI_PREFIX + "/"
            + GROUP_TABLE_NAME + "/" + PARTICIPANTS_TABLE_NAME + "/" + BUDDIES_TABLE_NAME
            + LOCAL_CONTACT_TABLE_NAME);

    /**
     * Path messages/message_content, answered in query by the SQL that SharedFilesHelper builds.
     */
    public static final Uri SHARED_MESSAGES_URI = Uri.parse(URI_PREFIX + "/" +
            MESSAGES_TABLE_NAME + "/" + MESSAGE_FILES_TABLE_NAME);
    /**
     * Path chats/message_content, answered in query by a join of attachments with messages.
     */
    public static final Uri CHAT_FILES_URI = Uri.parse(URI_PREFIX + "/" +
            CHATS_TABLE_NAME + "/" + MESSAGE_FILES_TABLE_NAME);


    // types
    // Mimetypes for accounts
    public static final String ACCOUNT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + ACCOUNTS_TABLE_NAME;
    /**
     * Every MIME type is the Android cursor dir or item base type, then "/vnd.", the authority, a
     * dot and the table name; for example ACCOUNT_CONTENT_ITEM_TYPE is
     * vnd.android.cursor.item/vnd. + AUTHORITY + .accounts. getType returns the dir form for
     * collection URIs and the item form for URIs ending in a numeric id.
     */
    public static final String ACCOUNT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + ACCOUNTS_TABLE_NAME;
    // Mimetypes for accounts status
    public static final String ACCOUNT_STATUS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + ACCOUNTS_STATUS_TABLE_NAME;
    public static final String ACCOUNT_STATUS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + ACCOUNTS_STATUS_TABLE_NAME;
    // Mimetypes for calllogs
    public static final String CALLLOG_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + CALLLOGS_TABLE_NAME;
    public static final String CALLLOG_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + CALLLOGS_TABLE_NAME;
    // Mimetypes for messages
    public static final String MESSAGE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MESSAGES_TABLE_NAME;
    public static final String MESSAGE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MESSAGES_TABLE_NAME;
    // Mimetypes for message files
    public static final String MESSAGE_FILES_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MESSAGE_FILES_TABLE_NAME;
    public static final String MESSAGE_FILES_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + MESSAGE_FILES_TABLE_NAME;
    // Mimetypes for buddies
    public static final String BUDDIES_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + BUDDIES_TABLE_NAME;
    public static final String BUDDIES_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + BUDDIES_TABLE_NAME;
    // Mimetypes for buddy profiles
    public static final String BUDDY_PROFILE_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + BUDDY_PROFILE_TABLE_NAME;
    public static final String BUDDY_PROFILE_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + BUDDY_PROFILE_TABLE_NAME;

    // Mimetypes for local contacts
    public static final String LOCAL_CONTACT_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + LOCAL_CONTACT_TABLE_NAME;
    public static final String LOCAL_CONTACT_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd." + AUTHORITY + "." + LOCAL_CONTACT_TABLE_NAME;

    // Mimetypes for chats
    public static final String CHATS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + CHATS_TABLE_NAME;
    public static final String CHATS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + CHATS_TABLE_NAME;

    // Mimetypes for groups
    public static final String GROUP_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + GROUP_TABLE_NAME;
    public static final String GROUP_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + GROUP_TABLE_NAME;

    // Mimetypes for participants
    public static final String PARTICIPANTS_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY + "." + PARTICIPANTS_TABLE_NAME;

    public static final String PARTICIPANTS_CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +
            "/vnd." + AUTHORITY + "." + PARTICIPANTS_TABLE_NAME;

    // Mimetypes for all
    public static final String BASE_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd."
            + AUTHORITY;
    /**
     * The BASE types are the same prefix with no table suffix.
     */
    public static final String BASE_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd."
            + AUTHORITY;

    // Matcher
    private static final int MATCHER_ACCOUNTS = 1;
    /**
     * Matcher codes serve only as switch labels, so any distinct ints work; a code reused for two
     * patterns would send both to the same case in every switch.
     */
    private static final int MATCHER_ACCOUNTS_ID = 2;
    private static final int MATCHER_ACCOUNTS_STATUS = 3;
    private static final int MATCHER_ACCOUNTS_STATUS_ID = 4;


    private static final int MATCHER_CALLLOGS = 5;
    private static final int MATCHER_CALLLOGS_ID = 6;
    /**
     * Codes are not in path order; for example the call log join is 23 while the chat join is 24.
     * Look each one up by name, not by position.
     */
    private static final int MATCHER_CALLLOGS_LOCAL_CONTACTS = 23;
    private static final int MATCHER_MESSAGES = 9;
    private static final int MATCHER_MESSAGES_ID = 10;
    private static final int MATCHER_MESSAGE_FILES = 11;
    private static final int MATCHER_MESSAGE_FILES_ID = 12;
    private static final int MATCHER_BUDDIES = 13;
    private static final int MATCHER_BUDDY_ID = 14;
    private static final int MATCHER_BUDDY_PROFILE = 15;
    private static final int MATCHER_BUDDY_PROFILE_ID = 16;
    private static final int MATCHER_LOCAL_CONTACT = 17;
    private static final int MATCHER_LOCAL_CONTACT_ID = 18;
    private static final int MATCHER_CHAT = 19;
    private static final int MATCHER_CHAT_ID = 20;
    private static final int MATCHER_PARTICIPANTS = 21;
    private static final int MATCHER_PARTICIPANTS_ID = 22;
    private static final int MATCHER_CHAT_LOCAL_CONTACTS = 24;
    private static final int MATCHER_BUDDIES_LOCAL_CONTACTS = 25;
    private static final int MATCHER_LOCAL_CONTACTS_BUDDIES = 26;

    private static final int MATCHER_GROUP = 27;

    private static final int MATCHER_GROUP_ID = 28;

    private static final int MATCHER_GROUP_PARTI_BUDDIES_CONTACTS = 29;

    private static final int MATCHER_SHARED_FILES = 30;
    private static final int MATCHER_CHAT_FILES = 31;
    private static final int MATCHER_CHAT_LOCAL_CONTACTS_ID = 32;
    private static final int MATCHER_DELETED_MESSAGES = 33;
    private static final int MATCHER_UNSEND_MESSAGES = 34;

    /**
     * Built once in the static block and shared by all instances; UriMatcher.match returns
     * NO_MATCH (-1) for an unregistered URI, which falls to the default branch of each switch.
     */
    private static final UriMatcher URI_MATCHER ;
    /**
     * Set in onCreate, so every other method relies on onCreate having run first.
     */
    private DbHelper mOpenHelper;

    /**
     * Current status of each account, keyed by account id, where each value already holds an
     * account_id entry. The map itself is the lock, and every read and write in insert, update,
     * delete and query synchronizes on it.
     */
    private final Map<Long, ContentValues> profilesStatus = new HashMap<Long, ContentValues>();
    // initialize uri matcher
    static {
        // Passing NO_MATCH as the root code makes a URI that matches no pattern return -1.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE_NAME, MATCHER_ACCOUNTS);
        // In a UriMatcher pattern "#" matches only a segment of digits, so accounts/7 matches this
        // entry while accounts/abc matches nothing.
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_TABLE_NAME + "/#", MATCHER_ACCOUNTS_ID);
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_STATUS_TABLE_NAME, MATCHER_ACCOUNTS_STATUS);
        URI_MATCHER.addURI(AUTHORITY, ACCOUNTS_STATUS_TABLE_NAME + "/#",
                MATCHER_ACCOUNTS_STATUS_ID);

        URI_MATCHER.addURI(AUTHORITY, CALLLOGS_TABLE_NAME, MATCHER_CALLLOGS);
        URI_MATCHER.addURI(AUTHORITY, CALLLOGS_TABLE_NAME + "/#", MATCHER_CALLLOGS_ID);
        // A literal second segment such as local_contacts cannot collide with the "/#" entries,
        // because "#" never matches letters.
        URI_MATCHER.addURI(AUTHORITY, CALLLOGS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME,
                MATCHER_CALLLOGS_LOCAL_CONTACTS);



        URI_MATCHER.addURI(AUTHORITY, MESSAGES_TABLE_NAME, MATCHER_MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "/#", MATCHER_MESSAGES_ID);
        URI_MATCHER.addURI(AUTHORITY, MESSAGE_FILES_TABLE_NAME, MATCHER_MESSAGE_FILES);
        URI_MATCHER.addURI(AUTHORITY, MESSAGE_FILES_TABLE_NAME + "/#", MATCHER_MESSAGE_FILES_ID);
        URI_MATCHER.addURI(AUTHORITY, BUDDIES_TABLE_NAME, MATCHER_BUDDIES);
        URI_MATCHER.addURI(AUTHORITY, BUDDIES_TABLE_NAME + "/#", MATCHER_BUDDY_ID);

        URI_MATCHER.addURI(AUTHORITY, BUDDY_PROFILE_TABLE_NAME, MATCHER_BUDDY_PROFILE);
        URI_MATCHER.addURI(AUTHORITY, BUDDY_PROFILE_TABLE_NAME + "/#", MATCHER_BUDDY_PROFILE_ID);

        URI_MATCHER.addURI(AUTHORITY, LOCAL_CONTACT_TABLE_NAME, MATCHER_LOCAL_CONTACT);
        URI_MATCHER.addURI(AUTHORITY, LOCAL_CONTACT_TABLE_NAME + "/#", MATCHER_LOCAL_CONTACT_ID);

        URI_MATCHER.addURI(AUTHORITY, CHATS_TABLE_NAME, MATCHER_CHAT);
        URI_MATCHER.addURI(AUTHORITY, CHATS_TABLE_NAME + "/#", MATCHER_CHAT_ID);
        URI_MATCHER.addURI(AUTHORITY, CHATS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME,
                MATCHER_CHAT_LOCAL_CONTACTS);
        URI_MATCHER.addURI(AUTHORITY, CHATS_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME + "/"
                + BUDDIES_TABLE_NAME, MATCHER_CHAT_LOCAL_CONTACTS_ID);

        URI_MATCHER.addURI(AUTHORITY, PARTICIPANTS_TABLE_NAME,MATCHER_PARTICIPANTS);
        URI_MATCHER.addURI(AUTHORITY, PARTICIPANTS_TABLE_NAME + "/#",MATCHER_PARTICIPANTS_ID);

        URI_MATCHER.addURI(AUTHORITY, BUDDIES_TABLE_NAME + "/" + LOCAL_CONTACT_TABLE_NAME,
                MATCHER_BUDDIES_LOCAL_CONTACTS);
        URI_MATCHER.addURI(AUTHORITY, LOCAL_CONTACT_TABLE_NAME + "/" + BUDDIES_TABLE_NAME,
                MATCHER_LOCAL_CONTACTS_BUDDIES);

        URI_MATCHER.addURI(AUTHORITY, GROUP_TABLE_NAME, MATCHER_GROUP);
        URI_MATCHER.addURI(AUTHORITY, GROUP_TABLE_NAME + "/#", MATCHER_GROUP_ID);
        // Concatenated without a slash, matching GROUP_PARTI_BUDDIES_CONTACTS_URI exactly.
        URI_MATCHER.addURI(AUTHORITY, GROUP_TABLE_NAME + "/" + PARTICIPANTS_TABLE_NAME + "/"
                + BUDDIES_TABLE_NAME + LOCAL_CONTACT_TABLE_NAME,
                MATCHER_GROUP_PARTI_BUDDIES_CONTACTS);

        URI_MATCHER.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "/" + MESSAGE_FILES_TABLE_NAME,
                MATCHER_SHARED_FILES);

        URI_MATCHER.addURI(AUTHORITY, CHATS_TABLE_NAME + "/" + MESSAGE_FILES_TABLE_NAME,
                MATCHER_CHAT_FILES);

        // messages/deleted and messages/unsend are literal segments, so they match their own codes
        // and never the numeric messages/# entry.
        URI_MATCHER.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "/" + DELETED,
                MATCHER_DELETED_MESSAGES);

        URI_MATCHER.addURI(AUTHORITY, MESSAGES_TABLE_NAME + "/" + UNSEND,
                MATCHER_UNSEND_MESSAGES);
    }

    /**
     * Fields that client selections may refer to for the given match type
     */
    private static List<String> getPossibleFieldsForType(int match) {
        // Returns the column names a client's where clause may mention for the given code. Only
        // accounts, accounts status, call logs and messages, with their id forms, have a case;
        // every other code returns null, and delete then skips checkSelection.
        List<String> list = null;
        switch (match) {
            case MATCHER_ACCOUNTS:
            case MATCHER_ACCOUNTS_ID:
                list = Arrays.asList(Contract.AccountsTable.ACCOUNT_FULL_PROJECTION);
                break;
            case MATCHER_ACCOUNTS_STATUS:
            case MATCHER_ACCOUNTS_STATUS_ID:
                // An empty list also makes delete skip checkSelection, since delete checks only
                // non-empty lists.
                list = new ArrayList<String>();
                break;
            case MATCHER_CALLLOGS:
            case MATCHER_CALLLOGS_ID:
                list = Arrays.asList(Contract.CallLogsTable.CALL_LOG_FULL_PROJECTION);
                break;
            case MATCHER_MESSAGES:
            case MATCHER_MESSAGES_ID:
                list = Arrays.asList(Contract.MessagesTable.MESSAGES_FULL_PROJECTION);
                break;

        }
        return list;
    }

    /**
     * Removes every permitted piece from the lowercased selection and throws SecurityException if
     * any character is left. For example, with id and status in the allowed list, "id = ? AND
     * status IS NULL" becomes " = ? and  is null", then " = ? and  ", then " = ? " + " ", and
     * finally an empty string, so it passes. A null selection is accepted without checks.
     */
    private static void checkSelection(List<String> possibles, String selection) {
        if(selection != null){
            String cleanSelection = selection.toLowerCase();
            for (String field : possibles) {
                // Field names are removed first, as plain substrings and wherever they occur, so
                // the keyword patterns below see the selection without column names.
                cleanSelection = cleanSelection.replace(field, "");
            }
            // Only IN lists of digits, spaces and commas are removed. An IN list of placeholders
            // such as "in (?,?)" is left, and its "in" and comma survive the later steps, so such
            // a selection is rejected.
            cleanSelection = cleanSelection.replaceAll(" in \\([0-9 ,]+\\)", "");
            cleanSelection = cleanSelection.replaceAll("is null", "");
            cleanSelection = cleanSelection.replaceAll(" and ", "");
            cleanSelection = cleanSelection.replaceAll(" or ", "");
            // Bare numbers, then the characters = ? ( ) and space, are stripped last; every other
            // operator or keyword, for example "<" or "like", remains and causes the exception.
            cleanSelection = cleanSelection.replaceAll("[0-9]+", "");
            cleanSelection = cleanSelection.replaceAll("[=?() ]", "");
            if(cleanSelection.length() > 0) {
                throw new SecurityException("You are selecting wrong thing " + cleanSelection);
            }
        }
    }

    /**
     * Accepts a null projection. Otherwise each column, after a trailing " AS alias" made of
     * letters, digits or underscores is removed, must appear exactly in possibles, or
     * SecurityException names the first column that does not.
     */
    private static void checkProjection(List<String> possibles, String[] projection) {
        if(projection != null){
            for (String s : projection) {
                s = s.replaceAll(" AS [a-zA-Z0-9_]+$", "");
                if(! possibles.contains(s)){
                    throw new SecurityException("You are asking wrong values " + s);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Return the MIME type based on the incoming URI pattern
        String result;

        // Only plain table URIs and their numeric-id forms have a case here. The joined or
        // filtered paths, such as calllogs/local_contacts, messages/deleted or
        // chats/message_content, fall to default and throw.
        int matched = URI_MATCHER.match(uri);

        switch (matched) {
            case MATCHER_ACCOUNTS:
                result = ACCOUNT_CONTENT_TYPE;
                break;
            case MATCHER_ACCOUNTS_ID:
                result = ACCOUNT_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_ACCOUNTS_STATUS:
                result = ACCOUNT_STATUS_CONTENT_TYPE;
                break;
            case MATCHER_ACCOUNTS_STATUS_ID:
                result = ACCOUNT_STATUS_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_CALLLOGS:
                result = CALLLOG_CONTENT_TYPE;
                break;
            case MATCHER_CALLLOGS_ID:
                result = CALLLOG_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_MESSAGES:
                result = MESSAGE_CONTENT_TYPE;
                break;
            case MATCHER_MESSAGES_ID:
                result = MESSAGE_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_MESSAGE_FILES:
                result = MESSAGE_FILES_CONTENT_TYPE;
                break;
            case MATCHER_MESSAGE_FILES_ID:
                result = MESSAGE_FILES_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_BUDDIES:
                result = BUDDIES_CONTENT_TYPE;
                break;
            case MATCHER_BUDDY_ID:
                result = BUDDIES_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_BUDDY_PROFILE:
                result = BUDDY_PROFILE_CONTENT_TYPE;
                break;
            case MATCHER_BUDDY_PROFILE_ID:
                result = BUDDY_PROFILE_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_LOCAL_CONTACT:
                result = LOCAL_CONTACT_CONTENT_TYPE;
                break;
            case MATCHER_LOCAL_CONTACT_ID:
                result = LOCAL_CONTACT_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_CHAT:
                result = CHATS_CONTENT_TYPE;
                break;
            case MATCHER_CHAT_ID:
                result = CHATS_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_PARTICIPANTS:
                result = PARTICIPANTS_CONTENT_TYPE;
                break;
            case MATCHER_PARTICIPANTS_ID:
                result = PARTICIPANTS_CONTENT_ITEM_TYPE;
                break;
            case MATCHER_GROUP :
                result = GROUP_CONTENT_TYPE;
                break;
            case MATCHER_GROUP_ID:
                result = GROUP_CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        return result;
    }

    @Override
    public boolean onCreate() {
        // Creates a new helper object
        mOpenHelper = new DbHelper(getContext());
        // Returning true tells the platform the provider loaded; no database is opened here.
        return true;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Deletes rows matching the URI and the caller's where clause and returns the SQLite row
        // count. The accounts_status cases change only the in-memory map and return 0. After the
        // switch it notifies the request URI and sends account broadcasts; an unknown code throws
        // before any of that happens.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        int matched = URI_MATCHER.match(uri);
        Uri regUri = uri;
        // getPossibleFieldsForType returns a non-empty list only for accounts, call logs and
        // messages with their id forms, so only those deletes have their where clause checked.
        List<String> possibles = getPossibleFieldsForType(matched);
        if(possibles != null && possibles.size() != 0){
            checkSelection(possibles, where);
        }

        // Filled only by the accounts_status case with the ids present before the map is cleared,
        // so each of them still gets a registration broadcast after the switch.
        ArrayList<Long> oldRegistrationsAccounts = null;
        long accountID ;
        switch (matched) {
            case MATCHER_ACCOUNTS:
                count = db.delete(ACCOUNTS_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_ACCOUNTS_ID:
                long id = ContentUris.parseId(uri);
                // The numeric id is parsed as a long and written into the SQL without quotes, then
                // joined with the caller's clause; for example accounts/5 with where "active = 1"
                // deletes with "(id = 5) AND (active = 1)", and with a null where only "id = 5" is
                // used.
                String finalWhere = DatabaseUtilsCompat.concatenateWhere("id = " + id, where);
                count = db.delete(ACCOUNTS_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_ACCOUNTS_STATUS:
                // Ids are copied out under the lock before clearing, because broadcasting happens
                // later outside the lock.
                oldRegistrationsAccounts = new ArrayList<Long>();
                synchronized (profilesStatus) {
                    for (Long accId : profilesStatus.keySet()) {
                        oldRegistrationsAccounts.add(accId);
                    }
                    profilesStatus.clear();
                }
                break;
            case MATCHER_ACCOUNTS_STATUS_ID:
                long id2 = ContentUris.parseId(uri);
                synchronized (profilesStatus) {
                    // Removing an id that is not in the map does nothing, but the notification and
                    // registration broadcast below still happen.
                    profilesStatus.remove(id2);
                }
                break;
            case MATCHER_CALLLOGS:
                count = db.delete(CALLLOGS_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_CALLLOGS_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.delete(CALLLOGS_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_MESSAGES:
                count = db.delete(MESSAGES_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_MESSAGES_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("id = " + id, where);
                count = db.delete(MESSAGES_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_MESSAGE_FILES:
                count = db.delete(MESSAGE_FILES_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_MESSAGE_FILES_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.delete(MESSAGE_FILES_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_BUDDIES:
                count = db.delete(BUDDIES_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_BUDDY_ID:
                id = ContentUris.parseId(uri);
                // The id form of each table keys on its own column: id for accounts and messages,
                // _id for call logs, files, chats and groups, contact_id for buddies, phone_number
                // for buddy profiles and local_contact_id for local contacts. The same keys are
                // used in update and query.
                finalWhere = DatabaseUtilsCompat.concatenateWhere("contact_id = " + id, where);
                count = db.delete(BUDDIES_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_BUDDY_PROFILE:
                count = db.delete(BUDDY_PROFILE_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_BUDDY_PROFILE_ID:
                id = ContentUris.parseId(uri);
                // The numeric segment is compared with phone_number, so a buddy profile can be
                // addressed by id only when its phone number is all digits.
                finalWhere = DatabaseUtilsCompat.concatenateWhere("phone_number = " + id, where);
                count = db.delete(BUDDY_PROFILE_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_LOCAL_CONTACT:
                count = db.delete(LOCAL_CONTACT_TABLE_NAME, where, whereArgs);
                break;
            case MATCHER_LOCAL_CONTACT_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("local_contact_id = " + id, where);
                count = db.delete(LOCAL_CONTACT_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_CHAT:
                count = db.delete(CHATS_TABLE_NAME, where, whereArgs);
                // Deleting chats, and below deleting groups, also notifies the joined chat URI so
                // cursors registered there are told of the change; deleting a single chat or group
                // by id does not.
                getContext().getContentResolver().notifyChange(
                        CHAT_PLUS_LOCAL_CONTACTS_URI, null /* observer */);
                break;
            case MATCHER_CHAT_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.delete(CHATS_TABLE_NAME, finalWhere, whereArgs);
                break;
            case MATCHER_PARTICIPANTS :
                count = db.delete(PARTICIPANTS_TABLE_NAME,where, whereArgs);
                break;
            case MATCHER_GROUP :
                count = db.delete(GROUP_TABLE_NAME, where, whereArgs);
                getContext().getContentResolver().notifyChange(
                        CHAT_PLUS_LOCAL_CONTACTS_URI, null /* observer */);
                break;
            case MATCHER_GROUP_ID :
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.delete(GROUP_TABLE_NAME,finalWhere,whereArgs);
                break;
            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        // Sent once per call for the request URI, even when count is 0.
        getContext().getContentResolver().notifyChange(
                regUri, null /* observer */);

        accountID = -1;
        // Broadcasts go out after notifyChange. Deleting an account by id sends ACCOUNT_DELETED,
        // and deleting one status entry sends REGISTRATION_CHANGED for that id; the "#" pattern
        // makes the parsed id non-negative.
        if (matched == MATCHER_ACCOUNTS_ID || matched == MATCHER_ACCOUNTS_STATUS_ID) {
            accountID = ContentUris.parseId(uri);

            if (accountID >= 0) {
                if (matched == MATCHER_ACCOUNTS_ID) {
                    broadcastAccountDelete(accountID);
                } else if (matched == MATCHER_ACCOUNTS_STATUS_ID) {
                    broadcastRegistrationChange(accountID);
                }
            }
        }
        // Sends one REGISTRATION_CHANGED broadcast for each account whose status was cleared, in
        // the map's key order.
        if (matched == MATCHER_ACCOUNTS_STATUS) {
            if (oldRegistrationsAccounts != null) {
                for (Long accId : oldRegistrationsAccounts) {
                    if (accId != null) {
                        broadcastRegistrationChange(accId);
                    }
                }
            }
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Inserts one row and returns its content URI, built from the case's base URI plus the new
        // or reused row id. The accounts_status/<n> case returns early after updating the map, and
        // an unmatched code leaves table null and throws IllegalArgumentException.
        String table = null;
        Uri baseInsertedUri = null;
        int matched = URI_MATCHER.match(uri);
        long rowId = -1;
        // CONFLICT_NONE unless a case changes it: local contacts replace the conflicting row and
        // participants/<n> ignores the new one.
        int actionOnConflict = SQLiteDatabase.CONFLICT_NONE;
        long accountID = -1;

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (matched) {
            case MATCHER_ACCOUNTS:
            case MATCHER_ACCOUNTS_ID:
                table = ACCOUNTS_TABLE_NAME;
                baseInsertedUri = ACCOUNT_ID_URI_BASE;
                break;
            case MATCHER_CALLLOGS:
            case MATCHER_CALLLOGS_ID:
                table = CALLLOGS_TABLE_NAME;
                // The returned call log URI is built on calllogs/local_contacts, so it has the
                // form calllogs/local_contacts/<rowId>.
                baseInsertedUri = CALLLOG_PLUS_LOCAL_CONTACTS_URI;
                break;

            case MATCHER_MESSAGES:
            case MATCHER_MESSAGES_ID:
                table = MESSAGES_TABLE_NAME;
                baseInsertedUri = MESSAGE_ID_URI_BASE;
                break;
            case MATCHER_MESSAGE_FILES:
            case MATCHER_MESSAGE_FILES_ID:
                table = MESSAGE_FILES_TABLE_NAME;
                baseInsertedUri = MESSAGE_FILE_ID_URI_BASE;
                // reuse the existing row for an already known server message id
                if (initialValues.containsKey("file_smid") &&
                        initialValues.getAsLong("file_smid") > 0) {
                    // The lookup compares the row's file_smid column with the value from
                    // initialValues. When a row is found, rowId becomes its _id, the insert below
                    // is skipped because rowId is positive, and the new values are not written to
                    // that row.
                    Long messageSMId = initialValues.getAsLong("file_smid");
                    String sql = "SELECT _id FROM " + MESSAGE_FILES_TABLE_NAME
                            + " WHERE file_smid = " + messageSMId ;
                    Cursor c = db.rawQuery(sql, null);
                    if (c.moveToFirst()) {
                        rowId = DbUtils.getLongValue(c, "_id", -1);
                    }
                    c.close();
                }
                break;

            case MATCHER_BUDDIES:
            case MATCHER_BUDDY_ID:
                table = BUDDIES_TABLE_NAME;
                baseInsertedUri = BUDDY_ID_URI_BASE;
                break;
            case MATCHER_BUDDY_PROFILE:
            case MATCHER_BUDDY_PROFILE_ID:
                table = BUDDY_PROFILE_TABLE_NAME;
                baseInsertedUri = BUDDY_PROFILE_ID_URI_BASE;
                break;
            case MATCHER_LOCAL_CONTACT:
            case MATCHER_LOCAL_CONTACT_ID:
                table = LOCAL_CONTACT_TABLE_NAME;
                baseInsertedUri = LOCAL_PLUS_BUDDY_CONTACT_URI;
                // With CONFLICT_REPLACE, a local contact that collides with a unique or primary
                // key replaces the existing row, and the row id of the replacement is returned.
                actionOnConflict = SQLiteDatabase.CONFLICT_REPLACE;
                break;
            case MATCHER_ACCOUNTS_STATUS_ID:
                // Status entries are merged, not replaced. A fresh SipProfileState first takes the
                // stored values for this account, if any, then the new ones, and the result read
                // back with getAsContentValue, plus account_id, becomes the new map entry.
                long id2 = ContentUris.parseId(uri);
                synchronized (profilesStatus) {
                    SipProfileState ps = new SipProfileState();
                    if (profilesStatus.containsKey(id2)) {
                        ContentValues oldValues = profilesStatus.get(id2);
                        ps.createFromContentValue(oldValues);
                    }
                    ps.createFromContentValue(initialValues);
                    ContentValues values = ps.getAsContentValue();
                    values.put("account_id", id2);
                    profilesStatus.put(id2, values);
                    Log.d(THIS_FILE, "Added " + values);
                }
                // Notify every time
                getContext().getContentResolver().notifyChange(
                        uri, null /* observer */);
                // Returns the request URI unchanged, since no table row exists. Only the id form
                // is handled; accounts_status without an id reaches no case and throws.
                return uri;
            case MATCHER_CHAT:
            case MATCHER_CHAT_ID:
                table = CHATS_TABLE_NAME;
                baseInsertedUri = CHAT_ID_URI_BASE;
                // reuse the existing chat for this buddy
                if(initialValues.containsKey("chat_buddy_id") &&
                        initialValues.getAsLong("chat_buddy_id") > 0){
                    // Same reuse rule as for attachments. An existing chat with this chat_buddy_id
                    // supplies rowId, no second chat is inserted for the buddy, and the given
                    // values are not applied to the existing row.
                    Long chatBuddyId = initialValues.getAsLong("chat_buddy_id");
                    String sql = "SELECT _id FROM " + CHATS_TABLE_NAME
                            + " WHERE chat_buddy_id = " + chatBuddyId ;
                    Cursor c = db.rawQuery(sql, null);
                    if (c.moveToFirst()) {
                        rowId = DbUtils.getLongValue(c, "_id", -1);
                    }
                    c.close();
                }
                // This notification for the joined chat URI is sent before the insert runs, and is
                // sent even when the insert then fails.
                getContext().getContentResolver().notifyChange(CHAT_PLUS_LOCAL_CONTACTS_URI, null);
                break;
            case MATCHER_PARTICIPANTS:
                table = PARTICIPANTS_TABLE_NAME;
                // Rows inserted through the plain participants URI get a returned URI based on the
                // group/participant join path, and PARTICIPANTS_URI is notified before the insert.
                baseInsertedUri = GROUP_PARTI_BUDDIES_CONTACTS_URI;
                getContext().getContentResolver().notifyChange(PARTICIPANTS_URI,
                        null /* observer */);
                break;
            case MATCHER_PARTICIPANTS_ID :
                table = PARTICIPANTS_TABLE_NAME;
                baseInsertedUri = PARTICIPANTS_ID_URI_BASE;
                // With CONFLICT_IGNORE, a conflicting participant is not written and
                // insertWithOnConflict returns -1, so such an insert ends in the SQLException
                // below.
                actionOnConflict = SQLiteDatabase.CONFLICT_IGNORE;
                break;
            case MATCHER_GROUP :
            case MATCHER_GROUP_ID :
                table = GROUP_TABLE_NAME;
                baseInsertedUri = GROUP_URI;
                getContext().getContentResolver().notifyChange(CHAT_PLUS_LOCAL_CONTACTS_URI, null);
                break;
        }

        // Codes with no case above, including accounts_status without an id and every joined path,
        // leave table null and end here.
        if (table == null) {
            throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // The caller's values are copied, so the caller's object is never passed to SQLite. A
            // null initialValues becomes an empty row here, though the attachment and chat cases
            // above read initialValues first.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // A positive rowId here can only come from the attachment or chat lookup, and in that case
        // nothing is inserted.
        if(rowId <= 0){
            rowId = db.insertWithOnConflict(table, null, values, actionOnConflict);
        }


        // insertWithOnConflict returns -1 on failure, which leads to the SQLException at the end;
        // any id of 0 or more counts as success and is notified under the built URI.
        if (rowId >= 0) {
            Uri retUri = ContentUris.withAppendedId(baseInsertedUri, rowId);
            getContext().getContentResolver().notifyChange(
                    retUri, null /* observer */);
            // A new account row sends ACCOUNT_CHANGED carrying the row id.
            if (matched == MATCHER_ACCOUNTS || matched == MATCHER_ACCOUNTS_ID) {
                accountID = rowId;
                broadcastAccountChange(accountID);

            }
            // Call logs are trimmed after each insert. LIMIT -1 OFFSET 500 selects every row after
            // the 500 newest by date, so with 503 rows the three oldest are deleted.
            if(matched == MATCHER_CALLLOGS || matched == MATCHER_CALLLOGS_ID) {
                // keep only the 500 most recent call log entries
                db.delete(CALLLOGS_TABLE_NAME, "_id IN (SELECT _id FROM " + CALLLOGS_TABLE_NAME +
                        " ORDER BY date DESC LIMIT -1 OFFSET 500)", null);
            }
            // For accounts_status with an id, insert has already returned, and accounts_status
            // without an id throws earlier.
            if (matched == MATCHER_ACCOUNTS_STATUS || matched == MATCHER_ACCOUNTS_STATUS_ID) {
                broadcastRegistrationChange(rowId);
            }

            return retUri;
        }
        // Reached only when the insert returned -1.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {

        // Inserts every row into one table within a single transaction and returns the number of
        // rows supplied. Chats and participants have no case here and throw
        // IllegalArgumentException.
        Log.i(THIS_FILE, "bulkInsert " + uri.getPath());

        String table = null;
        int matched = URI_MATCHER.match(uri);
        long rowId = -1;
        int actionOnConflict = SQLiteDatabase.CONFLICT_NONE;

        switch (matched) {
            case MATCHER_ACCOUNTS:
            case MATCHER_ACCOUNTS_ID:
                table = ACCOUNTS_TABLE_NAME;
                break;
            case MATCHER_CALLLOGS:
            case MATCHER_CALLLOGS_ID:
                table = CALLLOGS_TABLE_NAME;
                break;

            case MATCHER_MESSAGES:
            case MATCHER_MESSAGES_ID:
                table = MESSAGES_TABLE_NAME;
                break;
            case MATCHER_MESSAGE_FILES:
            case MATCHER_MESSAGE_FILES_ID:
                table = MESSAGE_FILES_TABLE_NAME;
                break;

            case MATCHER_BUDDIES:
            case MATCHER_BUDDY_ID:
                table = BUDDIES_TABLE_NAME;
                break;
            case MATCHER_BUDDY_PROFILE:
            case MATCHER_BUDDY_PROFILE_ID:
                table = BUDDY_PROFILE_TABLE_NAME;
                break;
            case MATCHER_LOCAL_CONTACT:
            case MATCHER_LOCAL_CONTACT_ID:
                table = LOCAL_CONTACT_TABLE_NAME;
                // As in insert, local contacts replace conflicting rows; every other table uses
                // CONFLICT_NONE, so a conflict makes insertWithOnConflict return -1.
                actionOnConflict = SQLiteDatabase.CONFLICT_REPLACE;
                break;
            case MATCHER_GROUP :
            case MATCHER_GROUP_ID :
                table = GROUP_TABLE_NAME;
                break;
        }

        // Unknown codes throw before the database is opened or a transaction starts.
        if (table == null) {
            throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // If any row fails, the exception skips setTransactionSuccessful, and endTransaction in
        // the finally block rolls back every row of the batch.
        db.beginTransaction();
        int numInserted = 0;
        try {
            for (ContentValues cv : values) {
                rowId = db.insertWithOnConflict(table, null, cv, actionOnConflict);
                // An id of 0 or below aborts the whole batch with SQLException.
                if(rowId <= 0){
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            // The URI is notified once for the whole batch, before the transaction commits in the
            // finally block. An empty array commits nothing, notifies and returns 0.
            db.setTransactionSuccessful();
            Log.i(THIS_FILE, "bulkInsert notify change");
            getContext().getContentResolver().notifyChange(uri, null);
            numInserted = values.length;
        }
        finally {
            db.endTransaction();
        }

        // values.length, or 0 when an exception escaped, since numInserted is set only after every
        // row succeeded.
        return numInserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Builds a cursor for the URI. Plain and joined table listings go through
        // SQLiteQueryBuilder at the end, helper-built joins run through rawQuery and return early,
        // and the accounts_status codes return MatrixCursors built from the in-memory map. Cursors
        // from the builder and from most helpers are registered for notifications on the request
        // URI.
        String table = null, sql;
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String finalSortOrder = sortOrder;
        String groupBy = null;
        String having = null;
        String[] finalSelectionArgs = selectionArgs;
        int type = URI_MATCHER.match(uri);
        Uri regUri = uri;

        // external apps may not read account data columns
        int remoteUid = Binder.getCallingUid();
        // Calls from this app's own process uid skip the check. For any other uid, an accounts
        // query whose projection names a column containing "data" or "*", in any case, throws
        // SecurityException before the database is opened.
        int selfUid = android.os.Process.myUid();
        if (remoteUid != selfUid) {
            switch (type) {
                case MATCHER_ACCOUNTS:
                case MATCHER_ACCOUNTS_ID:
                    for (String proj : projection) {
                        if (proj.toLowerCase().contains("data")
                                || proj.toLowerCase().contains("*")) {
                            throw new SecurityException("Password not readable from external apps");
                        }
                    }
            }
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        switch (type) {
            case MATCHER_ACCOUNTS:
                table = ACCOUNTS_TABLE_NAME;
                qb.setTables(table);
                if (sortOrder == null) {
                    // The caller's sort order wins; without one, accounts are sorted by priority
                    // ascending.
                    finalSortOrder = "priority ASC";
                }
                break;
            case MATCHER_ACCOUNTS_ID:
                table = ACCOUNTS_TABLE_NAME;
                qb.setTables(table);
                // appendWhere adds id=? to the builder's where clause, and the last path segment
                // is bound to that placeholder through the selection arguments rather than
                // concatenated into the SQL.
                qb.appendWhere("id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case MATCHER_ACCOUNTS_STATUS:
                // Selection, projection and sort order are ignored here; every stored status row
                // is returned.
                c = null;
                synchronized (profilesStatus) {
                    // The values are copied into an array under the lock, and the cursor is built
                    // before the lock is released.
                    ContentValues[] vals = new ContentValues[profilesStatus.size()];
                    int i = 0;
                    for (ContentValues ps : profilesStatus.values()) {
                        vals[i] = ps;
                        i++;
                    }
                    c = getCursor(vals);
                }
                if (c != null) {
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }

                // When the map is empty getCursor returns null, so this query returns null instead
                // of an empty cursor.
                return c;
            case MATCHER_ACCOUNTS_STATUS_ID:
                long id2 = ContentUris.parseId(uri);
                synchronized (profilesStatus) {
                    ContentValues oldVal = profilesStatus.get(id2);
                    // An account with no status entry yields a null cursor, not an empty one.
                    if (oldVal == null) {
                        return null;
                    }
                    c = getCursor(new ContentValues[] {
                            oldVal
                    });
                }
                c.setNotificationUri(getContext().getContentResolver(), uri);

                return c;
            case MATCHER_CALLLOGS:
                table = CALLLOGS_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_CALLLOGS_ID:
                table = CALLLOGS_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("_id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case MATCHER_CALLLOGS_LOCAL_CONTACTS:
                // CallLogsHelper builds the complete SQL from the caller's selection, projection
                // and sort order; selectionArgs are bound by rawQuery.
                sql = CallLogsHelper.createSql(selection, projection, sortOrder);
                db = mOpenHelper.getReadableDatabase();
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(), regUri);
                return c;
            case MATCHER_MESSAGES:
                // Each message is joined to its sender buddy by buddy_from, to the local contact
                // whose number equals phone_number, and to its attachment by file_id; all three
                // are LEFT JOINs, so messages without a match still appear with null columns.
                table = MESSAGES_TABLE_NAME + " LEFT JOIN " + BUDDIES_TABLE_NAME + " ON buddy_from="
                        + BUDDIES_TABLE_NAME + "._id LEFT JOIN " + LOCAL_CONTACT_TABLE_NAME
                        + " ON phone_number=" + LOCAL_CONTACT_TABLE_NAME + ".local_contact_number"
                        + " LEFT JOIN " + MESSAGE_FILES_TABLE_NAME + " ON file_id="
                        + MESSAGE_FILES_TABLE_NAME + "._id";
                qb.setTables(table);
                // Grouping by sm_id when present, otherwise by id, folds rows that share a
                // non-null sm_id into one result row, while each message without sm_id stays on
                // its own.
                groupBy = " case  when sm_id IS NULL then id else sm_id end ";
                if (sortOrder == null) {
                    finalSortOrder = "date DESC";
                }
                break;
            case MATCHER_DELETED_MESSAGES:
                table = MESSAGES_TABLE_NAME + " LEFT JOIN " + BUDDIES_TABLE_NAME + " ON buddy_from="
                        + BUDDIES_TABLE_NAME + "._id LEFT JOIN " + LOCAL_CONTACT_TABLE_NAME
                        + " ON phone_number=" + LOCAL_CONTACT_TABLE_NAME + ".local_contact_number"
                        + " LEFT JOIN " + MESSAGE_FILES_TABLE_NAME + " ON file_id="
                        + MESSAGE_FILES_TABLE_NAME + "._id";
                qb.setTables(table);
                groupBy = " case  when sm_id IS NULL then id else sm_id end ";
                if (sortOrder == null) {
                    finalSortOrder = "date DESC";
                }
                break;
            case MATCHER_MESSAGES_ID:
                // Unlike the listing above, the single-message query joins local contacts on
                // contact_id = local_contact_id and does not group rows.
                table = MESSAGES_TABLE_NAME + " LEFT JOIN " + BUDDIES_TABLE_NAME + " ON buddy_from="
                        + BUDDIES_TABLE_NAME + "._id LEFT JOIN " + LOCAL_CONTACT_TABLE_NAME
                        + " ON contact_id=" + LOCAL_CONTACT_TABLE_NAME + ".local_contact_id"
                        + " LEFT JOIN " + MESSAGE_FILES_TABLE_NAME + " ON file_id="
                        + MESSAGE_FILES_TABLE_NAME + "._id";
                qb.setTables(table);
                qb.appendWhere("id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case MATCHER_MESSAGE_FILES:
                table = MESSAGE_FILES_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_SHARED_FILES:
                // The helper's SQL runs as is, and no notification URI is set on this cursor, so
                // notifyChange calls do not mark it as changed.
                sql = SharedFilesHelper.createSql(selection, projection, sortOrder);
                c = db.rawQuery(sql, selectionArgs);
                return c;
            case MATCHER_CHAT_FILES:
                // Attachments are joined to messages by file_id; the unqualified _id in the ON
                // clause is resolved by SQLite.
                table = MESSAGE_FILES_TABLE_NAME + " LEFT JOIN " + MESSAGES_TABLE_NAME
                        + " ON _id=file_id";
                qb.setTables(table);
                break;
            case MATCHER_BUDDIES:
                table = BUDDIES_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_BUDDY_ID:
                table = BUDDIES_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("contact_id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                            uri.getLastPathSegment()
                });
                break;
            case MATCHER_BUDDY_PROFILE:
                table = BUDDY_PROFILE_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_BUDDY_PROFILE_ID:
                table = BUDDY_PROFILE_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("phone_number = ?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                            uri.getLastPathSegment()
                });
                break;
            case MATCHER_LOCAL_CONTACT:
                table = LOCAL_CONTACT_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_LOCAL_CONTACT_ID:
                table = LOCAL_CONTACT_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("local_contact_id = ?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                });
                break;
            case MATCHER_CHAT:
                table = CHATS_TABLE_NAME;
                qb.setTables(table);
                break;
            case MATCHER_CHAT_ID:
                table = CHATS_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("_id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[]{
                                uri.getLastPathSegment()
                        });
                break;
            case MATCHER_CHAT_LOCAL_CONTACTS:
                // The flag passed to ChatHelper is the only difference between the
                // chats/local_contacts query here and the chats/local_contacts/buddies one below.
                sql = ChatHelper.createSql(selection, sortOrder, false);
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(),regUri);
                return c;
            case MATCHER_CHAT_LOCAL_CONTACTS_ID:
                sql = ChatHelper.createSql(selection, sortOrder, true);
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(), regUri);
                return c;
            case MATCHER_PARTICIPANTS_ID :
                // Adds the _id filter and then falls into the next case, which sets the
                // participants join. Moving the cases apart would leave the filtered form without
                // tables.
                qb.appendWhere("_id=?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[] {uri.getLastPathSegment()});
                // falls through to set the participants tables
            case MATCHER_PARTICIPANTS :
                // Each participant is joined to the buddy whose phone_number equals
                // participant_buddy_number; participants without a matching buddy still appear.
                table = PARTICIPANTS_TABLE_NAME + " LEFT JOIN " + BUDDIES_TABLE_NAME +
                        " ON participant_buddy_number=" + BUDDIES_TABLE_NAME + ".phone_number";
                qb.setTables(table);
                break;
            case MATCHER_BUDDIES_LOCAL_CONTACTS:
                // The generated SQL is written to the warning log before it runs, as it is for the
                // local contacts and group joins.
                sql = BuddiesHelper.createSql(selection, projection, sortOrder);
                Log.w(THIS_FILE,"sql = " + sql);
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(), regUri);
                return c;
            case MATCHER_LOCAL_CONTACTS_BUDDIES:
                sql = LocalContactsHelper.createSql(selection, projection, sortOrder);
                Log.w(THIS_FILE,"sql = " + sql);
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(), regUri);
                return c;
            case MATCHER_GROUP :
                table = GROUP_TABLE_NAME;
                qb.setTables(table);

                break;
            case MATCHER_GROUP_ID :
                table = GROUP_TABLE_NAME;
                qb.setTables(table);
                qb.appendWhere("_id = ?");
                finalSelectionArgs = DatabaseUtilsCompat.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            case MATCHER_GROUP_PARTI_BUDDIES_CONTACTS :
                // Like the other helper queries, GroupHelper receives the selection, projection
                // and sort order, and selectionArgs are bound by rawQuery.
                sql = GroupHelper.createSql(selection, projection, sortOrder);
                Log.w(THIS_FILE,"SQL = " + sql);
                c = db.rawQuery(sql, selectionArgs);
                c.setNotificationUri(getContext().getContentResolver(),regUri);
                return c;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        db = mOpenHelper.getReadableDatabase();

        // having is always null, and groupBy is set only for the message listings. The projection,
        // the caller's selection and finalSelectionArgs pass straight to the builder, which
        // combines the selection with any appendWhere clause.
        c = qb.query(db, projection, selection, finalSelectionArgs, groupBy,having, finalSortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), regUri);
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Updates rows matching the URI and the where clause and returns the SQLite count, or 1
        // for an accounts_status entry. Unknown codes, and codes with no case here such as
        // participants and the helper join paths other than the group one, throw
        // IllegalArgumentException.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        long accountID;
        int matched = URI_MATCHER.match(uri);

        switch (matched) {
            case MATCHER_ACCOUNTS:
                count = db.update(ACCOUNTS_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_ACCOUNTS_ID:
                long id = ContentUris.parseId(uri);
                String finalWhere = DatabaseUtilsCompat.concatenateWhere("id = " + id, where);
                count = db.update(ACCOUNTS_TABLE_NAME, values, finalWhere, whereArgs);
                // Updating one account also notifies the accounts_status URI, so cursors over the
                // in-memory status list are told to reload.
                getContext().getContentResolver().notifyChange(ACCOUNT_STATUS_URI, null);
                Log.d(THIS_FILE, "update MATCHER_ACCOUNTS_ID, finalWhere = " + finalWhere
                        + ", count = " + count);
                break;
            case MATCHER_ACCOUNTS_STATUS_ID:
                long id2 = ContentUris.parseId(uri);
                synchronized (profilesStatus) {
                    // Same merge as insert: stored values first, then the new ones, with
                    // account_id added to the result. The entry is created if missing, and count
                    // is always 1.
                    SipProfileState ps = new SipProfileState();
                    if (profilesStatus.containsKey(id2)) {
                        ContentValues oldValues = profilesStatus.get(id2);
                        ps.createFromContentValue(oldValues);
                    }
                    ps.createFromContentValue(values);
                    ContentValues cv = ps.getAsContentValue();
                    cv.put("account_id", id2);
                    profilesStatus.put(id2, cv);
                    count = 1;
                    Log.d(THIS_FILE, "Updated " + cv);
                }
                break;
            case MATCHER_CALLLOGS:
                count = db.update(CALLLOGS_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_CALLLOGS_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id,
                        where);
                count = db.update(CALLLOGS_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_MESSAGES:
                count = db.update(MESSAGES_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_MESSAGES_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("id = " + id,
                        where);
                count = db.update(MESSAGES_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_MESSAGE_FILES:
                count = db.update(MESSAGE_FILES_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_MESSAGE_FILES_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.update(MESSAGE_FILES_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_BUDDIES:
                count = db.update(BUDDIES_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_BUDDY_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("contact_id = " + id, where);
                count = db.update(BUDDIES_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_BUDDY_PROFILE:
                count = db.update(BUDDY_PROFILE_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_BUDDY_PROFILE_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("phone_number = " + id, where);
                count = db.update(BUDDY_PROFILE_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_LOCAL_CONTACT:
                count = db.update(LOCAL_CONTACT_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_LOCAL_CONTACT_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("local_contact_id = " + id, where);
                count = db.update(LOCAL_CONTACT_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_CHAT:
                count = db.update(CHATS_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_CHAT_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.update(CHATS_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_GROUP:
                count = db.update(GROUP_TABLE_NAME, values, where, whereArgs);
                break;
            case MATCHER_GROUP_ID:
                id = ContentUris.parseId(uri);
                finalWhere = DatabaseUtilsCompat.concatenateWhere("_id = " + id, where);
                count = db.update(GROUP_TABLE_NAME, values, finalWhere, whereArgs);
                break;
            case MATCHER_GROUP_PARTI_BUDDIES_CONTACTS :
                // The group/participant/buddy join path updates the groups table with the caller's
                // clause and also notifies the joined chat URI.
                count = db.update(GROUP_TABLE_NAME, values, where, whereArgs);
                Uri regUri = CHAT_PLUS_LOCAL_CONTACTS_URI;
                getContext().getContentResolver().notifyChange(regUri,null);
                break;

            default:
                throw new IllegalArgumentException(UNKNOWN_URI_LOG + uri);
        }

        // The request URI is notified once for every successful case, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        accountID = -1;
        if (matched == MATCHER_ACCOUNTS_ID || matched == MATCHER_ACCOUNTS_STATUS_ID) {
            accountID = ContentUris.parseId(uri);
        }

        // Only a status update by id sends a broadcast, REGISTRATION_CHANGED; updating an account
        // by id notifies observers but sends no account broadcast.
        if (accountID >= 0) {
            if (matched == MATCHER_ACCOUNTS_STATUS_ID) {
                broadcastRegistrationChange(accountID);
            }
        }

        return count;
    }

    /**
     * Helper that creates cursor from content values
     *
     * @param contentValues content values to use to create cursor
     * @return the resulting cursor
     */
    private Cursor getCursor(ContentValues[] contentValues) {
        // Returns null for an empty array. Otherwise the first row's keys become the column names,
        // and every row is expected to carry the same keys; a row with more keys than the first
        // would overrun the value array.
        if (contentValues.length > 0) {
            // Extract cursor columns from first row
            Set<Map.Entry<String, Object>> valueSet = contentValues[0].valueSet();
            // The column count comes from the first row, and every row's values are read in its
            // valueSet iteration order into a value array of that length.
            int colSize = valueSet.size();
            String[] keys = new String[colSize];
            int i = 0;
            for (Map.Entry<String, Object> entry : valueSet) {
                keys[i] = entry.getKey();
                i++;
            }

            MatrixCursor c = new MatrixCursor(keys);
            for (ContentValues cv : contentValues) {
                Object[] values = new Object[colSize];
                i = 0;
                for (Map.Entry<String, Object> entry : cv.valueSet()) {
                    values[i] = entry.getValue();
                    i++;
                }
                c.addRow(values);
            }
            return c;
        }
        // Callers in query pass this null straight back to the client.
        return null;
    }

    /**
     * Helper to broadcast when an account has been inserted through the ContentProvider
     *
     * @param accountId account id changed
     */
    private void broadcastAccountChange(long accountId) {
        // Sent with no permission, so any registered receiver gets the new account id under the
        // extra "id".
        Intent publishIntent = new Intent("ru.torronor.sip.service.ACCOUNT_CHANGED");
        publishIntent.putExtra("id", accountId);
        getContext().sendBroadcast(publishIntent);
    }

    /**
     * Helper to broadcast when an account has been deleted due to ContentProvider operation
     *
     * @param accountId account id deleted
     */
    private void broadcastAccountDelete(long accountId) {
        // Sent with no permission, carrying the deleted account id under the extra "id".
        Intent publishIntent = new Intent("ru.torronor.sip.service.ACCOUNT_DELETED");
        publishIntent.putExtra("id", accountId);
        getContext().sendBroadcast(publishIntent);
    }

    /**
     * Helper to broadcast when account status has been changed due to Content Provider operation
     *
     * @param accountId account id for which the status is changed
     */
    private void broadcastRegistrationChange(long accountId) {
        Intent publishIntent = new Intent("ru.torronor.sip.service.REGISTRATION_CHANGED");
        publishIntent.putExtra("id", accountId);
        // Unlike the two account broadcasts, only receivers holding android.permission.USE_SIP get
        // this one; the account id is under the extra "id".
        getContext().sendBroadcast(publishIntent, "android.permission.USE_SIP");
    }
}
