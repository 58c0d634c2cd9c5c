package ru.torronor.torronor;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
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

    /** The address book with Ann, contact 1: Robolectric has no contacts provider. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI) && "1".equals(args[0])) {
                cursor.addRow(new Object[]{Phone.TYPE_MOBILE, "+" + ANN});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        mService = SipRuns.startSipService();
        SipRuns.registeredAccount(mService, ME);
        ContentValues ann = new ContentValues();
        ann.put("local_contact_id", 1);
        ann.put("local_contact_number", ANN);
        ann.put("local_contact_nickname", "Ann Lee");
        mApp.getContentResolver().insert(DBProvider.LOCAL_CONTACT_URI, ann);
        SipServer.sendMessage(ANN, "hi");
        SipRuns.settle();
    }

    private TextView annScreen() {
        Intent intent = new Intent(mApp, ContactActivity.class).putExtra(ContactActivity.CONTACT_ID, 1L);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        SipRuns.settle();
        return (TextView) activity.findViewById(R.id.blacklist_text);
    }

    private int rows(Uri uri) {
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void blockingANumberDeletesItsChatAndShowsItBlocked() {
        TextView blackList = annScreen();
        assertEquals(mApp.getString(R.string.action_profile_add_blacklist), blackList.getText().toString());
        blackList.performClick();
        SipRuns.settle();
        assertEquals(mApp.getString(R.string.action_profile_remove_blacklist), blackList.getText().toString());
        assertEquals(Collections.singleton(ANN), SipServer.blackListOf(ME));
        assertEquals(0, rows(DBProvider.CHAT_URI));
        assertEquals(0, rows(DBProvider.MESSAGE_URI));
        assertEquals(0, SipServer.sendMessage(ANN, "again"));
    }

    @Test
    public void aBlockedNumberShowsBlockedAndUnblockingLetsItsMessagesIn() throws Exception {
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
