package ru.torronor.torronor.debug;

/**
 * Debug switches of the build. Both are off: Picasso draws no source indicators and logs nothing.
 */
public class DebugConfig {

    public static boolean isPicassoIndicatorEnabled() {
        return false;
    }

    public static boolean isPicassoLoggingEnabled() {
        return false;
    }
}
