package ru.torronor.torronor.fragments;

/**
 * A page of the attachment panel that is told when the panel is collapsed or expanded.
 */
public interface OnAttachFragmentStateChangeListener {

    void onStateChanged(boolean collapsed);
}
