package ru.torronor.torronor.interfaces;

/**
 * A screen whose menu action is disabled while a request it started is running.
 */
public interface OptionMenuLocker {

    void lockMenu();

    void unlockMenu();
}
