/*
 * Checks the debug log kept in Realm. SIP events of a running app must be written there with a
 * time. The log must also start over once it holds a thousand lines. The logged helper scans every
 * RealmLogString row for one that contains the text and carries a time.
 */
package ru.torronor.torronor.realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import ru.torronor.torronor.SipRuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealmWriterTest {

    private static boolean logged(String text) {
        for (RealmLogString line : Realm.getDefaultInstance().findAll(RealmLogString.class)) {
            if (line.getLogString().contains(text) && line.getTime() != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theSipEventsOfTheStartedAppGoIntoTheDebugLog() throws Exception {
        // An account registered on the started SIP service lets the server deliver a message,
        // whose id and body the log line must carry.
        SipRuns.registeredAccount(SipRuns.startSipService(), "992900000051");
        long smId = SipServer.sendMessage("992900000052", "for the log");
        SipRuns.settle();
        assertTrue(logged("sm_id = " + smId + " bodyStr = for the log"));
    }

    @Test
    public void theLogStartsAgainAtItsThousandthLine() {
        Realm.getDefaultInstance().deleteAll();
        for (int i = 0; i < 1000; i++) {
            RealmWriter.writeRealmLog("line " + i);
        }
        assertEquals(1000, Realm.getDefaultInstance().where(RealmLogString.class).count());
        // The 1001st write meets 1000 stored rows, empties the log and then stores itself, so
        // exactly one row remains.
        RealmWriter.writeRealmLog("after");
        assertEquals(1, Realm.getDefaultInstance().where(RealmLogString.class).count());
        assertTrue(logged("after"));
    }
}
