/*
 * Each method tells whether the device runs at least one Android version, by comparing
 * Build.VERSION.SDK_INT with that version's code.
 */
package ru.torronor.torronor.utils;

import android.os.Build;

public class PlatformVersionUtils {

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
