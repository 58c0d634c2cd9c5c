package ru.torronor.torronor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Picasso's statistics, kept across tests as on a phone: Robolectric clears the queues of all
 * loopers between tests, so an image load that one test leaves running can lose its "decoded"
 * message while its "transformed" one arrives in the next test, and Picasso 2.5.2 divides by
 * the decoded count there, which on a phone is never 0 at that point.
 */
@Implements(className = "com.squareup.picasso.Stats")
public class ShadowPicassoStats {

    @Implementation
    protected static long getAverage(int count, long totalSize) {
        return count == 0 ? 0 : totalSize / count;
    }
}
