/*
 * Chooses one of four colored file icons for a file extension from the extension's first
 * character, lowercased. A static block fills the lookup table once at class load: digits and
 * letters cycle red, green, blue, orange in that order, with '0' and 'a' each starting at red.
 * getIconId reads the table and keeps no other state.
 */
package com.lanberel.filepicker.utils;

import android.text.TextUtils;

import com.lanberel.filepicker.R;

import java.util.HashMap;

public class ExtensionIconMapping {
    /**
     * Keyed only by '0'-'9' and 'a'-'z'; lookups pass a lowercased character, so uppercase keys
     * are never needed.
     */
    private static final HashMap<Character, Integer> LetterToColorMap = new HashMap<>();

    private static int RED = R.drawable.ic_red_file;
    private static int GREEN = R.drawable.ic_green_file;
    private static int BLUE = R.drawable.ic_blue_file;
    private static int ORANGE = R.drawable.ic_orange_file;

    static {
        LetterToColorMap.put('0', RED);
        LetterToColorMap.put('1', GREEN);
        LetterToColorMap.put('2', BLUE);
        LetterToColorMap.put('3', ORANGE);
        LetterToColorMap.put('4', RED);
        LetterToColorMap.put('5', GREEN);
        LetterToColorMap.put('6', BLUE);
        LetterToColorMap.put('7', ORANGE);
        LetterToColorMap.put('8', RED);
        LetterToColorMap.put('9', GREEN);
        LetterToColorMap.put('a', RED);
        LetterToColorMap.put('b', GREEN);
        LetterToColorMap.put('c', BLUE);
        LetterToColorMap.put('d', ORANGE);
        LetterToColorMap.put('e', RED);
        LetterToColorMap.put('f', GREEN);
        LetterToColorMap.put('g', BLUE);
        LetterToColorMap.put('h', ORANGE);
        LetterToColorMap.put('i', RED);
        LetterToColorMap.put('j', GREEN);
        LetterToColorMap.put('k', BLUE);
        LetterToColorMap.put('l', ORANGE);
        LetterToColorMap.put('m', RED);
        LetterToColorMap.put('n', GREEN);
        LetterToColorMap.put('o', BLUE);
        LetterToColorMap.put('p', ORANGE);
        LetterToColorMap.put('q', RED);
        LetterToColorMap.put('r', GREEN);
        LetterToColorMap.put('s', BLUE);
        LetterToColorMap.put('t', ORANGE);
        LetterToColorMap.put('u', RED);
        LetterToColorMap.put('v', GREEN);
        LetterToColorMap.put('w', BLUE);
        LetterToColorMap.put('x', ORANGE);
        LetterToColorMap.put('y', RED);
        LetterToColorMap.put('z', GREEN);
    }

    public static int getIconId(String extension) {
        int color;
        if (!TextUtils.isEmpty(extension)) {
            // Only the first character matters: "PDF" becomes 'p', which maps to ORANGE, and "Mp4"
            // becomes 'm', which maps to RED.
            char ext = extension.toLowerCase().charAt(0);
            Integer boxedColor = LetterToColorMap.get(ext);
            if (boxedColor != null) {
                color = boxedColor;
            } else {
                // A first character outside the table, such as '_' in "_tmp", falls back to GREEN.
                color = GREEN;
            }
        } else {
            // A null or empty extension gives RED.
            color = RED;
        }
        return color;
    }
}
