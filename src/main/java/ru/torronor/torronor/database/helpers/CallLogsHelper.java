package ru.torronor.torronor.database.helpers;

import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.LEFT_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.OR;
import static ru.torronor.torronor.database.Contract.SELECT;

/**
 * Call logs joined with the local contact whose number, or number for the cursor joiner, is the
 * logged number. The join is a sub-select named "calllogs"; its "_id" is the call log's id.
 */
public class CallLogsHelper {

    private static final String JOINED = SELECT + "calllogs.*, " + BuddiesHelper.LOCAL_CONTACT_COLUMNS
            + FROM + "calllogs" + LEFT_JOIN + "local_contacts"
            + ON + "number = local_contact_number_for_cursor_joiner" + OR + "number = local_contact_number";

    public static String createSql(String selection, String[] projection, String sortOrder) {
        return BuddiesHelper.select(projection, JOINED, "calllogs", selection, sortOrder);
    }
}
