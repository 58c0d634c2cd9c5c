/*
 * Builds the SQL for messages that carry a file, each joined with its file's row in
 * message_content. Projection, selection and sort order are pasted into the string as given.
 */
package ru.torronor.torronor.database.helpers;

import android.text.TextUtils;

import static ru.torronor.torronor.database.Contract.COMMA_SEP;
import static ru.torronor.torronor.database.Contract.FROM;
import static ru.torronor.torronor.database.Contract.INNER_JOIN;
import static ru.torronor.torronor.database.Contract.ON;
import static ru.torronor.torronor.database.Contract.ORDER_BY;
import static ru.torronor.torronor.database.Contract.SELECT;
import static ru.torronor.torronor.database.Contract.WHERE;

/**
 * Messages that carry a file, each with its file. The key of messages is "id", so "_id" is the
 * file's id.
 */
public class SharedFilesHelper {

    public static String createSql(String selection, String[] projection, String sortOrder) {
        // No sub-select wraps this join, unlike the other helpers. The selection and sort order
        // therefore name the columns of messages and message_content directly, and a null
        // projection selects every column of both tables.
        String sql = SELECT + (projection == null ? "*" : TextUtils.join(COMMA_SEP, projection))
                + FROM + "messages" + INNER_JOIN + "message_content"
                + ON + "file_id = message_content._id";
        if (selection != null) {
            sql += WHERE + selection;
        }
        if (sortOrder != null) {
            sql += ORDER_BY + sortOrder;
        }
        return sql;
    }
}
