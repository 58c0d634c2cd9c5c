/*
 * Checks that a preferences-changed broadcast repoints the app's contact interface at a new
 * server. Two operator servers are started. After each is applied to the app and the main looper
 * has run, a registration goes through the Retrofit contact interface. Each server must then hold
 * only the number sent while it was current. Both servers are stopped in finally so a failed
 * assertion does not leave them running.
 */
package ru.torronor.torronor.receivers;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import retrofit.mime.TypedByteArray;
import ru.torronor.stubs.server.OperatorServer;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PreferencesReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private void registerMe(String number) {
        // Sends a one-byte JPEG-typed photo; only the number matters to the checks.
        RetrofitInterfaceManager.getInstance().getContactInterface()
                .registerMe(number, "Ann", new TypedByteArray("image/jpeg", new byte[] {1}));
    }

    @Test
    public void aPrefsChangedBroadcastMovesTheAppToTheNewContactServer() throws Exception {
        OperatorServer first = OperatorServer.start();
        OperatorServer second = OperatorServer.start();
        try {
            first.applyTo(mApp);
            // Idling the main looper delivers the broadcast before the next request is made.
            ShadowLooper.idleMainLooper();
            registerMe("992900000041");
            second.applyTo(mApp);
            ShadowLooper.idleMainLooper();
            registerMe("992900000042");

            assertNotNull(first.getContactServer().getUser("992900000041"));
            assertNull(first.getContactServer().getUser("992900000042"));
            assertNotNull(second.getContactServer().getUser("992900000042"));
        } finally {
            first.stop();
            second.stop();
        }
    }
}
