package ru.torronor.torronor.helpers;

import android.content.BroadcastReceiver;

/**
 * Base of the receivers that a screen registers for the answers to the requests it started
 * (registration, contact server). Each subclass handles its actions in onReceive.
 */
public abstract class AbsRequestReceiver extends BroadcastReceiver {
}
