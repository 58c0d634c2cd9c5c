package ru.torronor.torronor.database.helpers;

import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.LEFT_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.SELECT;

/**
 * Local contacts joined with the buddies of the same number. The join is a sub-select named
 * "local_contacts"; its "_id" is the buddy's id (NULL for a contact that is no buddy). The
 * projection may hold aggregates such as " MAX (photo_uri) AS photo_uri".
 */
public class LocalContactsHelper {

    private static final String JOINED = SELECT + "buddies.*, " + BuddiesHelper.LOCAL_CONTACT_COLUMNS
            + FROM + "local_contacts" + LEFT_JOIN + "buddies"
            + ON + "local_contact_number = phone_number";

    public static String createSql(String selection, String[] projection, String sortOrder) {
        return BuddiesHelper.select(projection, JOINED, "local_contacts", selection, sortOrder);
    }
}
