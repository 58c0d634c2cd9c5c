/*
 * Reports the display's width and height in pixels from the system resources' display metrics, so
 * no app Context is needed, and both values are read fresh on each call.
 */
package ru.torronor.torronor.managers;

import android.content.res.Resources;

/**
 * The size of the device's screen in pixels.
 */
public class ScreenInfoManager {

    private static ScreenInfoManager sInstance;

    public static synchronized ScreenInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenInfoManager();
        }
        return sInstance;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
