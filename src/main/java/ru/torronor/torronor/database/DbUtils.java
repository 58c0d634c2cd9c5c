package ru.torronor.torronor.database;

import android.database.Cursor;

import java.util.Date;

/**
 * Reads one column of the cursor's current row by name. Each getter returns the default when the
 * cursor has no such column or the value is NULL.
 */
public class DbUtils {

    public static String getStringValue(Cursor cursor, String column, String defaultValue) {
        int index = index(cursor, column);
        return index < 0 ? defaultValue : cursor.getString(index);
    }

    public static int getIntValue(Cursor cursor, String column, int defaultValue) {
        int index = index(cursor, column);
        return index < 0 ? defaultValue : cursor.getInt(index);
    }

    public static long getLongValue(Cursor cursor, String column, long defaultValue) {
        int index = index(cursor, column);
        return index < 0 ? defaultValue : cursor.getLong(index);
    }

    /**
     * Dates are stored as milliseconds since the epoch.
     */
    public static Date getDateValue(Cursor cursor, String column, Date defaultValue) {
        int index = index(cursor, column);
        return index < 0 ? defaultValue : new Date(cursor.getLong(index));
    }

    /**
     * The column's index, -1 when the cursor has no such column or its value is NULL.
     */
    private static int index(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? -1 : index;
    }
}
