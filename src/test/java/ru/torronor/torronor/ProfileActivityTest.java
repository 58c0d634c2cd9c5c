/*
 * Checks that ProfileActivity shows the account's number and display name, and the balance the
 * test server reports. The account is registered and its display name written straight into the
 * account table. The balance is set on the server before the screen opens.
 */
package ru.torronor.torronor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private static final String ME = "992900000001";

    private final Context context = RuntimeEnvironment.getApplication();

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheNumberAndTheBalanceTheServerReportsOnOpening() throws Exception {
        SipRuns.registeredAccount(SipRuns.startSipService(), ME);
        ContentValues cv = new ContentValues();
        cv.put("display_name", "Ivan Petrov");
        context.getContentResolver().update(DBProvider.ACCOUNT_URI, cv, null, null);
        SipServer.setBalance(ME, 12.5);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context, ProfileActivity.class)).setup().get();
        SipRuns.settle();

        // The expected text is formatted from the same string resource with 12.5, so it matches
        // whatever format that resource uses.
        String balance = context.getString(R.string.subtitle_balance_without_name, 12.5);
        // The balance arrives after the screen opens, so the test waits until the view shows it
        // rather than reading once.
        AppRuns.runUntil("the balance", () -> balance.equals(text(activity, R.id.profile_balance)));
        // The number is shown with a leading plus sign.
        assertEquals("+" + ME, text(activity, R.id.profile_number));
        assertEquals("Ivan Petrov", text(activity, R.id.profile_name));
    }
}
