/*
 * Appends one timestamped RealmLogString to the default Realm inside a single transaction. When
 * the Realm already holds exactly 1000 entries, it first clears the Realm.
 */
package ru.torronor.torronor.realm;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RealmWriter {


    public RealmWriter() {

    }

    public static void writeRealmLog(String logString) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String currentDateandTime = sdf.format(new Date());

        Realm realm = Realm.getDefaultInstance();
        try {
            long count = realm.where(RealmLogString.class).count();

            realm.beginTransaction();
            // deleteAll removes every object in the Realm, not only log strings; starting from
            // 1000 entries, the write ends with one, the new entry.
            if (count == 1000) {
                realm.deleteAll();
            }
            RealmLogString logEntry = realm.createObject(RealmLogString.class);
            logEntry.setLogString(logString);
            logEntry.setTime(currentDateandTime);
            realm.commitTransaction();
        } finally {
            // Runs even when the write throws; after closing, a freshly built default
            // configuration is installed.
            realm.close();
            RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().build();
            Realm.setDefaultConfiguration(realmConfiguration);
        }
    }
}
