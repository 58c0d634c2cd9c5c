package ru.torronor.torronor.database.helpers;

import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.LEFT_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.SELECT;

/**
 * Groups with one row per participant, each with its buddy and local contact. The join is a
 * sub-select named "groups"; its "_id" is the group's id. A selection may end in
 * "GROUP BY participant_buddy_number".
 */
public class GroupHelper {

    private static final String JOINED = SELECT + "groups.*, participant_group_id, "
            + "participant_buddy_number, " + BuddiesHelper.BUDDY_COLUMNS + ", "
            + BuddiesHelper.LOCAL_CONTACT_COLUMNS
            + FROM + "groups"
            + LEFT_JOIN + "participants" + ON + "groups._id = participant_group_id"
            + LEFT_JOIN + "buddies" + ON + "participant_buddy_number = phone_number"
            + LEFT_JOIN + "local_contacts" + ON + "participant_buddy_number = local_contact_number";

    public static String createSql(String selection, String[] projection, String sortOrder) {
        return BuddiesHelper.select(projection, JOINED, "groups", selection, sortOrder);
    }
}
