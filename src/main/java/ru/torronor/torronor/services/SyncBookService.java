/*
 * Reads every phone row of the address book in one query and turns each into a row of contact
 * fields in memory. Only after the cursor is closed does it empty the table and bulk-insert the
 * whole list. Rows are deduplicated by contact id and digits, named by the display name or else by
 * the number, and given initials from getInitials and a colour from the contact id. When the
 * address book cannot be queried, the table is left as it was.
 */
package ru.torronor.torronor.services;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.sip.utils.Log;

/**
 * Replaces local_contacts with the phone numbers of the address book: one row per contact and
 * number, the number in digits (local_contact_number) and as the address book writes it
 * (local_contact_number_for_cursor_joiner).
 */
public class SyncBookService extends AbsService {
    public static final String TAG = SyncBookService.class.getSimpleName();

    private static final String[] PROJECTION = {
            Phone.CONTACT_ID,
            Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Phone.PHOTO_URI
    };

    // avatar colours, picked by contact id so that a contact keeps its colour from sync to sync
    private static final int[] COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F
    };

    public SyncBookService() {
        super("SyncBookService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "SyncBookService start");
        // No selection is passed, so a contact with three numbers comes back as three rows, each
        // handled on its own below.
        Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null, null);
        if (cursor == null) {
            Log.w(TAG, "No address book");
            return;
        }

        List<ContentValues> contacts = new ArrayList<>();
        Set<String> added = new HashSet<>();
        try {
            while (cursor.moveToNext()) {
                long contactId = DbUtils.getLongValue(cursor, Phone.CONTACT_ID, 0);
                String bookNumber = DbUtils.getStringValue(cursor, Phone.NUMBER, "");
                // Keeps digits only, so "+7 (900) 123-45-67" becomes "79001234567"; a number with
                // no digits at all becomes empty and is skipped.
                String number = bookNumber.replaceAll("\\D", "");
                // Set.add returns false for a pair already seen, so a contact listing one number
                // twice, in any formatting, keeps only its first row.
                if (number.isEmpty() || !added.add(contactId + " " + number)) {
                    continue;
                }
                String name = DbUtils.getStringValue(cursor, Phone.DISPLAY_NAME, null);
                if (TextUtils.isEmpty(name)) {
                    name = bookNumber;
                }

                ContentValues cv = new ContentValues();
                cv.put("local_contact_id", contactId);
                cv.put("local_contact_nickname", name);
                cv.put("local_contact_number", number);
                cv.put("local_contact_number_for_cursor_joiner", bookNumber);
                cv.put("local_contact_photo_uri", DbUtils.getStringValue(cursor, Phone.PHOTO_URI, null));
                cv.put("local_contact_initials", getInitials(name));
                // Contact id 13 gives 13 % 10 = 3, which is the fourth colour.
                cv.put("local_contact_color", COLORS[(int) (contactId % COLORS.length)]);
                contacts.add(cv);
            }
        } finally {
            cursor.close();
        }

        // The delete runs only now, after the whole read, so an exception while reading leaves the
        // old rows in place.
        getContentResolver().delete(DBProvider.LOCAL_CONTACT_URI, null, null);
        int count = getContentResolver().bulkInsert(DBProvider.LOCAL_CONTACT_URI,
                contacts.toArray(new ContentValues[contacts.size()]));
        Log.d(TAG, "Local contacts synced: " + count);
    }

    // the first letter or digit of the name's first two words, e.g. "Anna Petrova" gives "AP"
    private static String getInitials(String name) {
        StringBuilder initials = new StringBuilder();
        // Once two initials are taken the inner loop ends at once, so later words add nothing; "+7
        // 900" gives "79", because the sign before 7 is skipped.
        for (String word : name.trim().split("\\s+")) {
            for (int i = 0; i < word.length() && initials.length() < 2; i++) {
                if (Character.isLetterOrDigit(word.charAt(i))) {
                    initials.append(Character.toUpperCase(word.charAt(i)));
                    break;
                }
            }
        }
        return initials.toString();
    }
}
