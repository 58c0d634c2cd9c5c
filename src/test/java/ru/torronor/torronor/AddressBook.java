package ru.torronor.torronor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.torronor.torronor.database.DBProvider;

/**
 * The phone's address book (ContactsContract) for tests, as Robolectric has none: raw contacts
 * and their data rows in an in-memory database, one raw contact a contact. The data URIs of
 * phones, e-mails and addresses read the rows of their kind with the contact's name (and photo URI,
 * when it has a photo row), phone_lookup finds a number, and what the app writes (applyBatch) lands
 * in the rows.
 */
public class AddressBook extends ContentProvider {

    private SQLiteDatabase mDb;

    public static AddressBook install() {
        return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB)");
        mDb.execSQL("CREATE VIEW rows AS SELECT data.*, (SELECT 'content://com.android.contacts/contacts/'"
                + " || p.contact_id || '/photo' FROM data p WHERE p.contact_id = data.contact_id AND p.mimetype = '"
                + Photo.CONTENT_ITEM_TYPE + "' LIMIT 1) AS photo_uri, (SELECT n.data1 FROM data n"
                + " WHERE n.contact_id = data.contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM data");
        mDb.execSQL("CREATE VIEW lookup AS SELECT contact_id AS _id, display_name, photo_uri, NULL AS label, data2 AS type,"
                + " replace(replace(replace(replace(replace(data1, '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')"
                + " AS digits FROM rows WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    /** A contact the user has: its name, then pairs of kind and value (type 2 each); its id. */
    public long add(String name, String... kindsAndValues) {
        long id = mDb.insert("raw_contacts", "account_type", new ContentValues());
        data(id, StructuredName.CONTENT_ITEM_TYPE, name);
        for (int i = 0; i < kindsAndValues.length; i += 2) {
            data(id, kindsAndValues[i], kindsAndValues[i + 1]);
        }
        return id;
    }

    /** The row that the app's sync of the address book leaves in local_contacts for a number. */
    public static void synced(long contactId, String number, String name) {
        ContentValues cv = new ContentValues();
        cv.put("local_contact_id", contactId);
        cv.put("local_contact_number", number);
        cv.put("local_contact_nickname", name);
        RuntimeEnvironment.getApplication().getContentResolver().insert(DBProvider.LOCAL_CONTACT_URI, cv);
    }

    private void data(long id, String kind, String value) {
        ContentValues cv = new ContentValues();
        cv.put("raw_contact_id", id);
        cv.put("mimetype", kind);
        cv.put("data1", value);
        cv.put("data2", 2);
        insert(ContactsContract.Data.CONTENT_URI, cv);
    }

    /** The values of one kind that the contact has, comma-separated, in the order written. */
    public String values(long contactId, String kind) {
        Cursor c = mDb.rawQuery("SELECT group_concat(data1, ', ') FROM (SELECT data1 FROM data WHERE contact_id = ?"
                + " AND mimetype = ? ORDER BY _id)", new String[]{String.valueOf(contactId), kind});
        c.moveToFirst();
        String values = c.getString(0);
        c.close();
        return values;
    }

    /** The contact whose name this is, 0 when there is none. */
    public long contactOf(String name) {
        return android.database.DatabaseUtils.longForQuery(mDb, "SELECT ifnull(max(contact_id), 0) FROM data"
                + " WHERE mimetype = ? AND data1 = ?", new String[]{StructuredName.CONTENT_ITEM_TYPE, name});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            return mDb.query("lookup", projection, "digits = ?",
                    new String[]{uri.getLastPathSegment().replaceAll("\\D", "")}, null, null, null);
        }
        String kind = path.equals("/data/phones") ? Phone.CONTENT_ITEM_TYPE : path.equals("/data/emails")
                ? Email.CONTENT_ITEM_TYPE : path.equals("/data/postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
        String where = kind == null ? selection : "mimetype = '" + kind + "'" + (selection == null ? "" : " AND " + selection);
        return mDb.query("rows", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().startsWith("/raw_contacts")) {
            return ContentUris.withAppendedId(uri, mDb.insert("raw_contacts", "account_type", values));
        }
        values.put("contact_id", values.getAsLong("raw_contact_id"));
        return ContentUris.withAppendedId(uri, mDb.insert("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("data", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("data", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
