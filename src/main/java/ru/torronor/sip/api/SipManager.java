/*
 * Holds only the PresenceStatus enum, with five presence values.
 */
package ru.torronor.sip.api;

public class SipManager {

    public enum PresenceStatus {
        UNKNOWN, ONLINE, OFFLINE, AWAY, BUSY
    }
}
