package ru.torronor.torronor.database.helpers;

import android.text.TextUtils;

import static ru.torronor.torronor.database.Contract.AS;
import static ru.torronor.torronor.database.Contract.COMMA_SEP;
import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.LEFT_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.ORDER_BY;
import static ru.torronor.torronor.database.Contract.SELECT;
import static ru.torronor.torronor.database.Contract.WHERE;

/**
 * Buddies joined with the local contacts of the same number. The join is a sub-select named
 * "buddies", so selections may write "buddies._id" or "_id" for the buddy's id.
 */
public class BuddiesHelper {

    // the columns of local_contacts without its own _id
    static final String LOCAL_CONTACT_COLUMNS = "local_contact_id, local_contact_color, "
            + "local_contact_initials, local_contact_nickname, local_contact_number, "
            + "local_contact_number_for_cursor_joiner, local_contact_photo_uri";

    // the columns of buddies without its own _id
    static final String BUDDY_COLUMNS = "phone_number, contact_id, is_removed, first_name, "
            + "last_name, nickname, photo_uri, color";

    private static final String JOINED = SELECT + "buddies.*, " + LOCAL_CONTACT_COLUMNS
            + FROM + "buddies" + LEFT_JOIN + "local_contacts"
            + ON + "phone_number = local_contact_number";

    public static String createSql(String selection, String[] projection, String sortOrder) {
        return select(projection, JOINED, "buddies", selection, sortOrder);
    }

    /**
     * SELECT projection (all columns when null) FROM (joined) AS name, then WHERE and ORDER BY
     * when given.
     */
    static String select(String[] projection, String joined, String name, String selection,
            String sortOrder) {
        String sql = SELECT + (projection == null ? "*" : TextUtils.join(COMMA_SEP, projection))
                + FROM + "(" + joined + ")" + AS + name;
        if (selection != null) {
            sql += WHERE + selection;
        }
        if (sortOrder != null) {
            sql += ORDER_BY + sortOrder;
        }
        return sql;
    }
}
