/*
 * Defines the local SQLite schema as string constants: padded SQL keyword fragments at the top
 * level and, for each table, a nested holder with its table name, column names, a CREATE TABLE IF
 * NOT EXISTS statement and a DROP TABLE IF EXISTS statement, plus column projections for some
 * tables. Every statement is built by concatenating these fragments at compile time, so the spaces
 * stored inside each keyword are what keep the tokens apart. Projections are column arrays handed
 * to queries, and a cursor's column indexes follow the array's order, not the order in which the
 * table declares its columns. Nothing here runs SQL; callers execute the statements and must
 * create a table before they query it.
 */
package ru.torronor.torronor.database;

import android.provider.BaseColumns;

/**
 * Holds only static constants, so nothing here needs an instance and nothing holds state that
 * could change at run time.
 */
public class Contract
{
    /**
     * Clause keywords have a space on both sides so they can go straight between identifiers, e.g.
     * "id" + FROM + "accounts" yields "id FROM accounts" with no extra padding needed.
     */
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String IN = " IN ";
    public static final String AS = " AS ";
    public static final String ON = " ON ";
    public static final String LEFT_JOIN = " LEFT JOIN ";
    public static final String INNER_JOIN = " INNER JOIN ";
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String IS = " IS ";
    public static final String IS_NULL = " IS NULL";
    public static final String SET = " SET ";
    public static final String DEFAULT = " DEFAULT ";
    public static final String LIKE = " LIKE ";
    /**
     * Used as a column suffix after INTEGER; with AUTOINCREMENT, SQLite does not hand out the
     * rowid of a deleted row again, so keys keep growing.
     */
    public static final String PRIMARY_KEY = " PRIMARY KEY AUTOINCREMENT ";
    /**
     * Type and constraint suffixes carry only a leading space because they follow a column name
     * and are followed by COMMA_SEP or another suffix, e.g. "name" + TEXT + COMMA_SEP gives "name
     * TEXT,".
     */
    public static final String TEXT = " TEXT";
    public static final String BLOB = " BLOB";
    public static final String INTEGER = " INTEGER";
    public static final String REAL = " REAL";
    public static final String BOOLEAN= " BOOLEAN";
    public static final String UNIQUE = " UNIQUE";
    public static final String NULL = " NULL";
    public static final String NOT_NULL = " NOT NULL";
    public static final String DESC = " DESC ";
    public static final String ASC = " ASC ";
    public static final String LIMIT = " LIMIT ";
    /**
     * Appended after a UNIQUE constraint: when an insert collides on the constrained columns,
     * SQLite deletes the existing row and keeps the new one instead of failing.
     */
    public static final String ON_CONFLICT_REPLACE = " ON CONFLICT REPLACE";
    /**
     * Statement openers have no leading space because they start the string. IF NOT EXISTS makes a
     * repeated create a no-op, so editing a schema string below does not change a table that
     * already exists on disk.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS ";
    public static final String SELECT = "SELECT ";
    public static final String UPDATE = "UPDATE ";
    public static final String CREATE_TRIGGER = "CREATE TRIGGER ";
    /**
     * Trigger and CASE fragments are lowercase but padded the same way; SQLite keywords are
     * case-insensitive, so they mix freely with the uppercase ones.
     */
    public static final String BEGIN = " begin ";
    public static final String END = " end ";
    public static final String WHEN = " when ";
    public static final String THEN = " then ";
    public static final String ELSE = " else ";
    public static final String CASE = " case ";
    public static final String DELETE_ON = " DELETE ON ";

    /**
     * Separators are unpadded; "a,b" and "t.c" are valid SQL, so the spacing comes from the
     * keyword constants around them.
     */
    public static final String DOT_SEP = ".";
    public static final String COMMA_SEP = ",";
    public static final String UNDERLN = "_";

    /**
     * One row per account. Its key column is the literal "id", so the inherited _ID ("_id") does
     * not name a column of this table and queries must use "id".
     */
    public static abstract class AccountsTable implements BaseColumns
    {
        public static final String TABLE_NAME = "accounts";

        // server urls
        public final static String CONTACT_SERVER_URL = "account_contact_server_url";
        public final static String FILE_SERVER_URL = "account_file_server_url";
        public final static String PUSH_SERVER_URL = "account_push_server_url";

        // sync state
        public static final String SYNC_SMID_RX = "account_sync_smid_rx";
        /**
         * Sync counters are stored as INTEGER columns on the account row itself, so they are
         * removed along with that row.
         */
        public static final String SYNC_SMID_TX = "account_sync_smid_tx";
        public static final String SYNC_LAST_REPORT = "account_sync_last_report";
        public static final String SYNC_LAST_VIEW = "account_sync_last_view";

        /**
         * Integer defaults are concatenated as numbers, so DEFAULT + -1 renders " DEFAULT -1" and
         * DEFAULT + 1 renders " DEFAULT 1". The two table constraints use REPLACE: inserting an
         * account whose acc_id or register_sip matches an existing row deletes that row, server
         * URLs and sync state included, and a new id is assigned unless one is supplied. SQLite
         * treats NULLs as distinct in UNIQUE, so rows with NULL register_sip do not collide, while
         * acc_id is NOT NULL and an insert without it fails.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                "id" + INTEGER + " PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                "active"+INTEGER+ COMMA_SEP +
                "register_sip"+INTEGER+ COMMA_SEP +
                "register_contact"+INTEGER+ COMMA_SEP +
                "wizard"+TEXT + COMMA_SEP +
                "display_name"+TEXT+ COMMA_SEP +
                "photo_url"+TEXT+ COMMA_SEP +
                "home_abonent"+INTEGER+ COMMA_SEP +
                "balance"+REAL+ COMMA_SEP +
                "priority"+INTEGER+ COMMA_SEP +
                "acc_id"+TEXT+ NOT_NULL + COMMA_SEP +
                "reg_uri"+TEXT+ COMMA_SEP +
                "mwi_enabled"+BOOLEAN+ COMMA_SEP +
                "publish_enabled"+INTEGER+ COMMA_SEP +
                "reg_timeout"+INTEGER+ COMMA_SEP +
                "ka_interval"+INTEGER+ COMMA_SEP +
                "pidf_tuple_id"+TEXT+ COMMA_SEP +
                "force_contact"+TEXT+ COMMA_SEP +
                "allow_contact_rewrite"+INTEGER+ COMMA_SEP +
                "contact_rewrite_method"+INTEGER+ COMMA_SEP +
                "contact_params"+TEXT+ COMMA_SEP +
                "contact_uri_params"+TEXT+ COMMA_SEP +
                "transport"+INTEGER+ COMMA_SEP +
                "default_uri_scheme"+TEXT+ COMMA_SEP +
                "use_srtp"+INTEGER+ COMMA_SEP +
                "use_zrtp"+INTEGER+ COMMA_SEP +
                "proxy"+TEXT+ COMMA_SEP +
                "reg_use_proxy"+INTEGER+ COMMA_SEP +
                "realm"+TEXT+ COMMA_SEP +
                "scheme"+TEXT+ COMMA_SEP +
                "username"+TEXT+ COMMA_SEP +
                "datatype"+INTEGER+ COMMA_SEP +
                "data"+TEXT+ COMMA_SEP +
                "initial_auth"+INTEGER+ COMMA_SEP +
                "auth_algo"+TEXT+ COMMA_SEP +
                "sip_stack"+INTEGER+ COMMA_SEP +
                "vm_nbr"+TEXT+ COMMA_SEP +
                "reg_dbr"+INTEGER+ COMMA_SEP +
                "try_clean_reg"+INTEGER+ COMMA_SEP +
                //RFC5626
                "use_rfc5626"+INTEGER + DEFAULT+ 1+ COMMA_SEP +
                "rfc5626_instance_id"+TEXT+ COMMA_SEP +
                "rfc5626_reg_id"+TEXT+ COMMA_SEP +
                "vid_in_auto_show"+INTEGER + DEFAULT+ -1+ COMMA_SEP +
                "vid_out_auto_transmit"+INTEGER + DEFAULT+ -1+ COMMA_SEP +
                "rtp_port"+INTEGER + DEFAULT + -1+ COMMA_SEP +
                "rtp_enable_qos"+INTEGER + DEFAULT+ -1+ COMMA_SEP +
                "rtp_qos_dscp"+INTEGER + DEFAULT+ -1+ COMMA_SEP +
                "rtp_bound_addr"+TEXT+ COMMA_SEP +
                "rtp_public_addr"+TEXT+ COMMA_SEP +
                "allow_via_rewrite"+INTEGER + DEFAULT +0+ COMMA_SEP +
                "allow_sdp_nat_rewrite"+INTEGER + " " + DEFAULT +0+ COMMA_SEP +
                "sip_stun_use"+INTEGER + DEFAULT +-1+ COMMA_SEP +
                "media_stun_use"+INTEGER + DEFAULT +-1+ COMMA_SEP +
                "ice_cfg_use"+INTEGER + DEFAULT +-1+ COMMA_SEP +
                "ice_cfg_enable"+INTEGER + DEFAULT +0+ COMMA_SEP +
                "turn_cfg_use"+INTEGER + DEFAULT +-1+ COMMA_SEP +
                "turn_cfg_enable"+INTEGER + DEFAULT +0+ COMMA_SEP +
                "turn_cfg_server"+TEXT+ COMMA_SEP +
                "turn_cfg_user"+TEXT+ COMMA_SEP +
                "turn_cfg_pwd"+TEXT+ COMMA_SEP +
                "ipv6_media_use"+INTEGER + DEFAULT +0+ COMMA_SEP +

                "wizard_data"+TEXT+ COMMA_SEP +

                // server urls
                CONTACT_SERVER_URL + TEXT + COMMA_SEP +
                FILE_SERVER_URL + TEXT + COMMA_SEP +
                PUSH_SERVER_URL + TEXT + COMMA_SEP +

                // sync state
                SYNC_SMID_RX + INTEGER + COMMA_SEP +
                SYNC_SMID_TX + INTEGER + COMMA_SEP +
                SYNC_LAST_REPORT + INTEGER + COMMA_SEP +
                SYNC_LAST_VIEW + INTEGER + COMMA_SEP +
                UNIQUE+"( "+"register_sip"+") "+ON_CONFLICT_REPLACE + COMMA_SEP +
                UNIQUE+"( "+"acc_id"+") "+ON_CONFLICT_REPLACE +
                ");";

        /**
         * IF EXISTS makes this a no-op when the table is absent, so dropping and then recreating
         * is safe to run on a fresh database.
         */
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * Column order here differs from the create statement and decides cursor indexes: index 0
         * is id and index 9 is acc_id. It does not include register_contact, photo_url, the server
         * URL columns or the sync columns, so code reading those needs another projection.
         */
        public static final String[] ACCOUNT_FULL_PROJECTION = new String[] {
                "id",
                "active",
                "register_sip",
                "wizard",
                "display_name",
                "home_abonent",
                "balance",
                "wizard_data",
                "priority",
                "acc_id",
                "reg_uri",
                "mwi_enabled",
                "publish_enabled",
                "reg_timeout",
                "ka_interval",
                "pidf_tuple_id",
                "force_contact",
                "allow_contact_rewrite",
                "contact_rewrite_method",
                "allow_via_rewrite",
                "allow_sdp_nat_rewrite",
                "contact_params",
                "contact_uri_params",
                "transport",
                "default_uri_scheme",
                "use_srtp",
                "use_zrtp",
                "reg_dbr",
                "rtp_port",
                "rtp_public_addr",
                "rtp_bound_addr",
                "rtp_enable_qos",
                "rtp_qos_dscp",
                "proxy",
                "reg_use_proxy",
                "realm",
                "scheme",
                "username",
                "datatype",
                "data",
                "initial_auth",
                "auth_algo",
                "sip_stack",
                "vm_nbr",
                "try_clean_reg",
                //RFC5626
                "use_rfc5626",
                "rfc5626_instance_id",
                "rfc5626_reg_id",
                "vid_in_auto_show",
                "vid_out_auto_transmit",
                "sip_stun_use",
                "media_stun_use",
                "ice_cfg_use",
                "ice_cfg_enable",
                "turn_cfg_use",
                "turn_cfg_enable",
                "turn_cfg_server",
                "turn_cfg_user",
                "turn_cfg_pwd",
                "ipv6_media_use",
        };

        /**
         * A shorter account view whose indexes are its own: 0 is id, 3 is acc_id. It includes
         * register_contact and photo_url, which the full projection leaves out.
         */
        public static final String[] ACC_PROJECTION = new String[] {
                "id",

                "register_sip",
                "register_contact",
                "acc_id",
                "display_name",
                "photo_url",
                "home_abonent",
                "balance",
                "username",
                "data",
                "reg_uri",
                "proxy",
                "default_uri_scheme",
                "display_name",
                "wizard",
        };

        /**
         * Four columns for a profile display, indexes 0 to 3 in the order listed, starting with
         * username.
         */
        public static final String[] ACC_PROFILE_PROJECTION = new String[] {
                "username",
                "display_name",
                "balance",
                "photo_url",
        };

    }


    /**
     * Unlike accounts and messages, this table keys rows on BaseColumns._ID, the "_id" column that
     * Android cursor adapters expect.
     */
    public static abstract class CallLogsTable implements BaseColumns
    {
        //CallLogs table name
        public static final String TABLE_NAME = "calllogs";
        //SIP Call logs fields
        public static final String CALLLOG_PROFILE_ID_FIELD = "account_id";
        /**
         * Status code and text are kept next to each other so a row can carry both the numeric
         * result of a call and its readable form.
         */
        public static final String CALLLOG_STATUS_CODE_FIELD = "status_code";
        public static final String CALLLOG_STATUS_TEXT_FIELD = "status_text";
        public static final String CALLLOG_VIEWED_FIELD = "call_viewed";
        public static final String CALLLOG_CONTACT_ID_FIELD = "contact_id";

        /**
         * No column is UNIQUE, so every insert adds a new row even for a repeated number and date.
         * call_viewed starts at 0 when an insert leaves it out.
         */
        public static final String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + INTEGER + PRIMARY_KEY + COMMA_SEP +
                "name"+TEXT + COMMA_SEP +
                "numberlabel"+TEXT + COMMA_SEP +
                "numbertype"+INTEGER + COMMA_SEP +
                "date"+INTEGER + COMMA_SEP +
                "duration"+INTEGER + COMMA_SEP +
                "new"+INTEGER + COMMA_SEP +
                "number"+TEXT + COMMA_SEP +
                "type"+INTEGER + COMMA_SEP +
                CALLLOG_CONTACT_ID_FIELD + INTEGER + COMMA_SEP +
                CALLLOG_PROFILE_ID_FIELD + INTEGER + COMMA_SEP +
                CALLLOG_STATUS_CODE_FIELD + INTEGER + COMMA_SEP +
                CALLLOG_STATUS_TEXT_FIELD + TEXT + COMMA_SEP +
                CALLLOG_VIEWED_FIELD + INTEGER + DEFAULT + 0 +
                ");";

        //Drop sql
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

        // all fields of the table
        public static final String[] CALL_LOG_FULL_PROJECTION = new String[]{
                // 0-5
                BaseColumns._ID,
                "name",
                "numberlabel",
                "numbertype",
                "date",
                "duration",
                // 6-8
                "new",
                "number",
                "type",
                // 9-11
                CALLLOG_CONTACT_ID_FIELD,
                CALLLOG_PROFILE_ID_FIELD,
                CALLLOG_STATUS_CODE_FIELD,
                // 12-13
                CALLLOG_STATUS_TEXT_FIELD,
                CALLLOG_VIEWED_FIELD
        };


    }

    /**
     * Keys rows on the literal "id" column, like accounts, rather than on _ID.
     */
    public static abstract class MessagesTable implements BaseColumns
    {
        public final static String TABLE_NAME = "messages";
        /**
         * sm_id has no UNIQUE constraint, so the same server message id can appear in more than
         * one row. DELETED and GSM default to 0 when an insert does not set them.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                "id" + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                "sm_id" + INTEGER + COMMA_SEP +
                "sender" + TEXT + COMMA_SEP +
                "receiver" + TEXT + COMMA_SEP +
                "buddy_from" + INTEGER + COMMA_SEP +
                "buddy_to" + INTEGER + COMMA_SEP +
                "contact" + TEXT +
                COMMA_SEP + "body" + TEXT + COMMA_SEP +
                "file_id" + INTEGER + COMMA_SEP +
                "status_http" + INTEGER + COMMA_SEP +
                "status" + INTEGER + COMMA_SEP +
                "send_time" + INTEGER + COMMA_SEP +
                "submit_time" + INTEGER + COMMA_SEP +
                "date" + INTEGER + COMMA_SEP +
                "read_time" + INTEGER + COMMA_SEP +
                "read" + BOOLEAN + COMMA_SEP +
                "group_id" + INTEGER + COMMA_SEP +
                "DELETED" + INTEGER + DEFAULT + 0 + COMMA_SEP +
                "GSM" + INTEGER + DEFAULT + 0+
                ");";
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * Starts with sm_id rather than the key, so id sits at index 15 and read at 16. DELETED
         * and GSM are not fetched through this projection.
         */
        public static final String[] MESSAGES_FULL_PROJECTION = new String[] {
                "sm_id",
                "sender",
                "receiver",
                "group_id",
                "buddy_from",
                "buddy_to",
                "contact",
                "body",
                "file_id",
                "status_http",
                "status",
                "send_time",
                "submit_time",
                "date",
                "read_time",
                "id",
                "read",
        };
    }

    /**
     * Holds file metadata for messages, one row per file_smid value.
     */
    public static abstract class MessageFileTable implements BaseColumns
    {
        public final static String TABLE_NAME = "message_content";
        /**
         * UNIQUE(file_smid) ON CONFLICT IGNORE keeps the first row: a later insert with the same
         * file_smid is dropped silently and the stored path, size and upload flag stay as they
         * were. NULL file_smid values do not collide. file_is_uploading defaults to 0.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                "file_type" + INTEGER + COMMA_SEP +
                "file_hash" + INTEGER + COMMA_SEP +
                "file_smid" + INTEGER + COMMA_SEP +
                "file_size" + INTEGER + COMMA_SEP +
                "server_url" + TEXT + COMMA_SEP +
                "local_path" + TEXT + COMMA_SEP +
                "file_name" + TEXT + COMMA_SEP +
                "file_is_uploading" + INTEGER + DEFAULT + 0 + COMMA_SEP + UNIQUE + "( " + "file_smid" + ")" + " ON CONFLICT IGNORE " +
                ");";
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Rows are keyed by _id and, through the constraints below, also by phone_number.
     */
    public static abstract class BuddiesTable implements BaseColumns
    {
        /**
         * Concatenates "buddies_" with _ID ("_id") to give "buddies__id", a name distinct from the
         * plain _id of other tables when their columns appear side by side in a join result.
         */
        public static final String JOINED_ID = "buddies_"+ _ID;

        /**
         * The create statement declares phone_number UNIQUE on the column itself and again as a
         * table constraint with ON CONFLICT REPLACE.
         */
        public final static String TABLE_NAME = "buddies";

        //buddies table row fields
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT " + COMMA_SEP +
                "phone_number" + TEXT + UNIQUE + COMMA_SEP +
                "contact_id" + INTEGER + COMMA_SEP +
                "is_removed" + INTEGER + COMMA_SEP +
                "first_name" + TEXT + COMMA_SEP +
                "last_name" + TEXT + COMMA_SEP +
                "nickname" + TEXT + COMMA_SEP +
                "photo_uri" + TEXT + COMMA_SEP +
                "color" + INTEGER+ COMMA_SEP +
                UNIQUE + "( phone_number) ON CONFLICT REPLACE" + " );";

        /**
         * Dropping this table also drops its uniqueness indexes, since SQLite removes a table's
         * indexes with it.
         */
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Per-contact notification and media settings, at most one row per contact_id.
     */
    public static abstract class BuddyProfileTable implements BaseColumns
    {
        public final static String TABLE_NAME = "buddy_profile";

        /**
         * UNIQUE(contact_id) with REPLACE means saving settings for a contact that already has a
         * row deletes the old row and inserts the new one, so any setting the new insert leaves
         * out becomes NULL and _id changes unless it is supplied.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                "contact_id" + INTEGER + COMMA_SEP +
                "notification" + INTEGER + COMMA_SEP +
                "vibration" + INTEGER + COMMA_SEP +
                "sound_message" + TEXT + COMMA_SEP +
                "sound_call" + TEXT + COMMA_SEP +
                "background" + TEXT + COMMA_SEP +
                "shared_files" + TEXT +
                COMMA_SEP + UNIQUE + "( contact_id) " + ON_CONFLICT_REPLACE +
                ");";

        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * One chat per buddy or per group; chat_is_group tells which of the two id columns a row uses.
     */
    public static abstract class ChatsTable implements BaseColumns
    {
        public static final String FIELD_BUDDY_ID = "chat_buddy_id";
        public static final String FIELD_GROUP_ID = "chat_group_id";
        public static final String FIELD_IS_GROUP = "chat_is_group";
        public static final String FIELD_LAST_MESSAGE = "chat_last_message";
        public static final String FIELD_LAST_MODIFIED = "chat_last_modified";

        public final static String TABLE_NAME = "chats";
        /**
         * chat_buddy_id and chat_group_id are UNIQUE with no conflict clause, so a duplicate
         * insert fails with SQLite's default ABORT instead of replacing. Because NULLs are
         * distinct, many group chats with NULL buddy id, or buddy chats with NULL group id, can
         * coexist. The "_count" column has the same name as BaseColumns._COUNT.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                FIELD_LAST_MESSAGE + TEXT + COMMA_SEP +
                FIELD_LAST_MODIFIED + INTEGER + COMMA_SEP +
                "_count" + INTEGER + COMMA_SEP +
                FIELD_IS_GROUP + INTEGER + COMMA_SEP +
                FIELD_BUDDY_ID + INTEGER + UNIQUE + COMMA_SEP +
                FIELD_GROUP_ID + INTEGER + UNIQUE +
                ");";
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    /**
     * Group metadata and notification settings; FIELD_CHAT_ID stores the id of the matching chat
     * row.
     */
    public static abstract class GroupsTable implements BaseColumns
    {
        public static final String FIELD_CHAT_ID = "group_chat_id";
        public static final String FIELD_TITLE = "group_title";
        public static final String FIELD_COLOR = "group_color";
        public static final String FIELD_INITIALS = "group_initials";
        public static final String FIELD_BACKGROUND = "group_background";
        public static final String FIELD_SOUND = "group_sound";
        public static final String FIELD_VIBRATION = "group_vibration";
        public static final String FIELD_NOTIFICATION = "group_notification";
        public static final String FIELD_PHOTO = "group_photo";

        public final static String TABLE_NAME = "groups";
        /**
         * No UNIQUE or foreign key constraint is declared, so several groups may share a title or
         * chat id and deleting a chat leaves its group row in place.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                FIELD_TITLE + TEXT + COMMA_SEP +
                FIELD_COLOR + INTEGER + COMMA_SEP +
                FIELD_INITIALS + TEXT + COMMA_SEP +
                FIELD_BACKGROUND + TEXT + COMMA_SEP +
                FIELD_NOTIFICATION + INTEGER + COMMA_SEP +
                FIELD_VIBRATION + INTEGER + COMMA_SEP +
                FIELD_SOUND + TEXT + COMMA_SEP +
                FIELD_CHAT_ID + INTEGER + COMMA_SEP +
                FIELD_PHOTO + TEXT +
                ");";
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    }

    /**
     * Cached copy of device contacts with the display data the app needs.
     */
    public static abstract class LocalContactsTable implements BaseColumns
    {
        public static final String LOCAL_CONTACT_ID = "local_contact_id";
        public static final String LOCAL_CONTACT_COLOR = "local_contact_color";
        public static final String LOCAL_CONTACT_INITIAlS = "local_contact_initials";
        /**
         * The stored column name is "local_contact_nickname"; queries must use this string, not
         * the constant's name.
         */
        public static final String LOCAL_CONTACT_NAME = "local_contact_nickname";
        public static final String LOCAL_CONTACT_NUMBER = "local_contact_number";
        public static final String LOCAL_CONTACT_NUMBER_FOR_CURSOR_JOINER =  "local_contact_number_for_cursor_joiner";
        public static final String LOCAL_CONTACT_PHOTO_URI =  "local_contact_photo_uri";

        public final static String TABLE_NAME = "local_contacts";
        /**
         * No constraint beyond the key, so importing the same local contact twice produces two
         * rows.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                LOCAL_CONTACT_ID + INTEGER + COMMA_SEP +
                LOCAL_CONTACT_COLOR + INTEGER + COMMA_SEP +
                LOCAL_CONTACT_INITIAlS + TEXT + COMMA_SEP +
                LOCAL_CONTACT_NAME + TEXT + COMMA_SEP +
                LOCAL_CONTACT_NUMBER + TEXT + COMMA_SEP +
                LOCAL_CONTACT_NUMBER_FOR_CURSOR_JOINER + TEXT + COMMA_SEP +
                LOCAL_CONTACT_PHOTO_URI + TEXT +

                ");";
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    /**
     * Links a group id to buddy numbers, one row per member.
     */
    public static abstract class ParticipantsTable implements BaseColumns
    {
        public static final String FIELD_GROUP_ID = "participant_group_id";
        public static final String FIELD_BUDDY_NUMBER = "participant_buddy_number";


        public final static String TABLE_NAME = "participants";
        /**
         * Nothing here prevents the same group and number pair being inserted twice, and with no
         * foreign key, deleting a group leaves its participant rows behind.
         */
        public final static String SQL_CREATE_TABLE = CREATE_TABLE + TABLE_NAME +
                " ("+
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT "+ COMMA_SEP +
                FIELD_GROUP_ID + INTEGER + COMMA_SEP +
                FIELD_BUDDY_NUMBER + TEXT +

                ");";
        /**
         * Drops only the participants table; group and buddy rows are left untouched.
         */
        public final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
