/*
 * Tells whether the device runs Android at or above the given API level.
 */
package ru.torronor.sip.utils;

import android.os.Build;

public class Compatibility {

    public static boolean isCompatible(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
