/*
 * Realm model for one stored log line, with the message in logString and its formatted timestamp
 * in time, both kept as plain strings.
 */
package ru.torronor.torronor.realm;

import io.realm.RealmObject;

public class RealmLogString extends RealmObject {


    private String time;
    private String logString;

    public RealmLogString() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLogString() {
        return logString;
    }

    public void setLogString(String logString) {
        this.logString = logString;
    }
}
