package ru.torronor.torronor.database;

import android.database.Cursor;

import java.util.Date;

/**
 * Reads one column of the cursor's current row by name. Each getter returns the default when the
 * cursor has no such column or the value is NULL.
 */
public class DbUtils {

    public static String getStringValue(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getString(index);
    }

    public static int getIntValue(Cursor cursor, String column, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getInt(index);
    }

    public static long getLongValue(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getLong(index);
    }

    /**
     * Dates are stored as milliseconds since the epoch.
     */
    public static Date getDateValue(Cursor cursor, String column, Date defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return new Date(cursor.getLong(index));
    }
}
