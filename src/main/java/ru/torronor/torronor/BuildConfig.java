package ru.torronor.torronor;

/**
 * The build's constants; the flavor is the one that the provider authority and the permission
 * name carry.
 */
public final class BuildConfig {
    public static final String FLAVOR = "beelineTadj";
}
