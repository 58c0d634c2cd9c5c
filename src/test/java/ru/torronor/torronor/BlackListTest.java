/*
 * Robolectric tests of the black-list toggle on ContactActivity. setUp builds an address book with
 * one contact holding Ann's number and one holding only a name, signs in, records Ann in
 * local_contacts, and receives one message from Ann, so each test starts with one chat and one
 * message. screen() opens the activity for a contact id and returns its black-list text, whose
 * label and click are then checked against the stub server's black list and the local rows.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.torronor.sip.service.ISipService;
import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The black list on a contact's screen: blocking deletes the chat and the server refuses the
 * number's messages; unblocking lets them through again.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

    private static final String ME = "992900000201", ANN = "992900000202";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ISipService mService;

    @Before
    public void setUp() throws Exception {
        AddressBook book = AddressBook.install();
        // The address book stores the number with a plus, while the local_contacts row written
        // below uses plain digits.
        book.add("Ann Lee", Phone.CONTENT_ITEM_TYPE, "+" + ANN);
        book.add("No Number"); // contact 2: a name only
        mService = SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        // Contact id 1 is Ann, because she was the first raw contact added to the fresh address
        // book.
        AddressBook.synced(1, ANN, "Ann Lee");
        SipServer.sendMessage(ANN, "hi");
        SipRuns.settle();
    }

    private TextView annScreen() {
        return screen(1L);
    }

    private TextView screen(long contactId) {
        Intent intent = new Intent(mApp, ContactActivity.class).putExtra(ContactActivity.CONTACT_ID, contactId);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        SipRuns.settle();
        // Each call builds a new activity. The text keeps toggling within that activity on later
        // clicks.
        return (TextView) activity.findViewById(R.id.blacklist_text);
    }

    @Test
    public void blockingANumberDeletesItsChatAndShowsItBlocked() {
        Robolectric.buildActivity(SettingsActivity.class).setup(); // a visit that opens no black list later
        TextView blackList = annScreen();
        assertEquals(mApp.getString(R.string.action_profile_add_blacklist), blackList.getText().toString());
        blackList.performClick();
        SipRuns.settle();
        assertEquals(mApp.getString(R.string.action_profile_remove_blacklist), blackList.getText().toString());
        // The server's black list must hold Ann and nobody else.
        assertEquals(Collections.singleton(ANN), SipServer.blackListOf(ME));
        assertEquals(0, AppRuns.rows(DBProvider.CHAT_URI, null));
        assertEquals(0, AppRuns.rows(DBProvider.MESSAGE_URI, null));
        // The stub returns 0 for a message it refuses. The last test compares against a positive
        // id instead.
        assertEquals(0, SipServer.sendMessage(ANN, "again"));
        // Drains every activity started during the test and requires that none of them is the
        // black-list screen.
        for (Intent started; (started = shadowOf(mApp).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("BlackListActivity"));
        }
    }

    @Test
    public void blockingAContactWithoutNumbersLeavesTheOtherChats() {
        // Contact 2 has no number, so blocking it must leave Ann's chat and message in place.
        screen(2L).performClick();
        SipRuns.settle();
        assertEquals(1, AppRuns.rows(DBProvider.CHAT_URI, null));
        assertEquals(1, AppRuns.rows(DBProvider.MESSAGE_URI, null));
    }

    @Test
    public void aBlockedNumberShowsBlockedAndUnblockingLetsItsMessagesIn() throws Exception {
        // Blocks through the service before the screen opens, so the screen's first label must
        // come from the stored black list.
        mService.addUserToBlackList(ANN);
        SipRuns.settle();
        TextView blackList = annScreen();
        assertEquals(mApp.getString(R.string.action_profile_remove_blacklist), blackList.getText().toString());
        blackList.performClick();
        SipRuns.settle();
        assertEquals(mApp.getString(R.string.action_profile_add_blacklist), blackList.getText().toString());
        assertTrue(SipServer.blackListOf(ME).isEmpty());
        assertTrue(SipServer.sendMessage(ANN, "again") > 0);
    }
}
