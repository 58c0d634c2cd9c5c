package ru.torronor.torronor.database.helpers;

import static ru.torronor.torronor.database.Contract.AS;
import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.LEFT_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.SELECT;

/**
 * Chats with the name, photo and contact id of the other side: chat_helper_contact_name1 and
 * chat_helper_contact_uri1 come from the local contact, chat_helper_contact_name2 and
 * chat_helper_contact_uri2 from the group or else the buddy; chat_helper_contact_id is the group id
 * of a group chat and the buddy's contact id otherwise. With buddies the buddy's own columns
 * (phone_number, nickname, ...) come along too. The join is a sub-select named "chats"; its "_id"
 * is the chat's id.
 */
public class ChatHelper {

    private static final String COLUMNS = "chats.*, "
            + "local_contact_nickname" + AS + "chat_helper_contact_name1, "
            + "COALESCE(group_title, nickname)" + AS + "chat_helper_contact_name2, "
            + "local_contact_photo_uri" + AS + "chat_helper_contact_uri1, "
            + "COALESCE(group_photo, photo_uri)" + AS + "chat_helper_contact_uri2, "
            + "CASE WHEN chat_is_group THEN chat_group_id ELSE contact_id END"
            + AS + "chat_helper_contact_id";

    private static final String TABLES = FROM + "chats"
            + LEFT_JOIN + "groups" + ON + "chat_group_id = groups._id"
            + LEFT_JOIN + "buddies" + ON + "chat_buddy_id = buddies._id"
            + LEFT_JOIN + "local_contacts" + ON + "phone_number = local_contact_number";

    public static String createSql(String selection, String sortOrder, boolean withBuddies) {
        String joined = SELECT + COLUMNS
                + (withBuddies ? ", " + BuddiesHelper.BUDDY_COLUMNS : "") + TABLES;
        return BuddiesHelper.select(null, joined, "chats", selection, sortOrder);
    }
}
