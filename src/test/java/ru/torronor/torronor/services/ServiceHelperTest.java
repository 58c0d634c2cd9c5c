/*
 * Tests ServiceHelper's requests against the contact server and the app's provider tables. Each
 * request is queued through the ServiceHelper singleton and run with runStartedServices. It is
 * judged by the rows it leaves in DBProvider tables, by the users the server stores and by result
 * codes caught from the RegisterMe broadcast. setUp registers that receiver and inserts an account
 * row for ME whose register_contact flag starts at 0. installAddressBook is public and static so
 * the registration flow test can reuse the same address book.
 */
package ru.torronor.torronor.services;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit.mime.TypedByteArray;

import ru.torronor.torronor.AddressBook;
import ru.torronor.torronor.AppRuns;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.torronor.torronor.AppRuns.runStartedServices;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {

    private static final String ME = "992900000077";
    /**
     * Photo bytes that are sent and expected back byte for byte, both from the server's stored
     * user and from its thumbnail URL.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    /**
     * Result codes from RegisterMe broadcasts in arrival order; -1 stands for a broadcast without
     * the extra.
     */
    private final List<Integer> mResultCodes = new ArrayList<>();
    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();

    @Before
    public void setUp() throws Exception {
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResultCodes.add(intent.getIntExtra("result_code", -1));
            }
        }, new IntentFilter("ru.torronor.torronor.services.action.RegisterMe"));

        ContentValues account = new ContentValues();
        account.put("acc_id", "sip:" + ME + "@sip.operator");
        account.put("username", ME);
        account.put("register_contact", 0);
        // The account row the registration should mark; register_contact starts at 0 and the test
        // expects 1 after success.
        mResolver.insert(DBProvider.ACCOUNT_URI, account);
    }

    private int registerContact() {
        Cursor c = mResolver.query(DBProvider.ACCOUNT_URI, null, "username = ?", new String[]{ME}, null);
        c.moveToFirst();
        // Reads the flag from the first matching row, or -1 if the column is absent.
        int value = DbUtils.getIntValue(c, "register_contact", -1);
        c.close();
        return value;
    }

    @Test
    public void registerMeOnTheContactServerThenFailWhenItIsDown() throws Exception {
        File photo = new File(mContext.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PHOTO);
        }
        // The photo is passed as a file URI string; the request id stays pending until the started
        // service has run.
        long requestId = ServiceHelper.getInstance().registerMe(ME, "Ann", Uri.fromFile(photo).toString());
        assertTrue(ServiceHelper.getInstance().isRequestPending(requestId));
        runStartedServices();

        // One broadcast with code 0 for the successful registration.
        assertEquals("[0]", mResultCodes.toString());
        assertFalse(ServiceHelper.getInstance().isRequestPending(requestId));
        assertEquals(1, registerContact());
        assertEquals("Ann", mServer.get().getContactServer().getUser(ME).nickname);
        assertArrayEquals(PHOTO, mServer.get().getContactServer().getUser(ME).photo);

        // With the server stopped, the next registration must report code 3 instead.
        mServer.get().stop();
        mResultCodes.clear();
        ServiceHelper.getInstance().registerMe("992900000078", "Bob", null);
        runStartedServices();
        assertEquals("[3]", mResultCodes.toString());
    }

    @Test
    public void buddyInfoComesFromTheContactServerIntoTheBuddiesRow() throws Exception {
        String bob = "992900000088";
        // Bob registered from his phone
        RetrofitInterfaceManager.getInstance().getContactInterface()
                .registerMe(bob, "Bob", new TypedByteArray("image/jpeg", PHOTO));
        ContentValues buddy = new ContentValues();
        buddy.put("phone_number", bob);
        // The row starts marked removed; the fetched info must clear the mark to 0.
        buddy.put("is_removed", 1);
        mResolver.insert(DBProvider.BUDDY_URI, buddy);

        ServiceHelper.getInstance().getBuddyInfo(bob);
        runStartedServices();

        Cursor c = mResolver.query(DBProvider.BUDDY_URI, null, "phone_number = ?", new String[]{bob}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bob", DbUtils.getStringValue(c, "nickname", null));
        assertEquals(0, DbUtils.getIntValue(c, "is_removed", -1));
        String photoUrl = DbUtils.getStringValue(c, "photo_uri", null);
        c.close();
        // The stored photo URL points at the full image; swapping GetMobile for GetThumbnailMobile
        // asks for the thumbnail, which for these six bytes must match them exactly.
        try (InputStream in = new URL(photoUrl.replace("GetMobile", "GetThumbnailMobile")).openStream()) {
            byte[] served = new byte[PHOTO.length];
            // A single read must return all six bytes.
            assertEquals(PHOTO.length, in.read(served));
            assertArrayEquals(PHOTO, served);
        }
    }

    /** The address book: Anna (a photo, one number written twice), a contact with no name, one with no number. */
    public static void installAddressBook() {
        AddressBook book = AddressBook.install();
        // Anna's number is written twice, once formatted and once as bare digits, so sync must
        // treat both as one number; she also has a photo row with no data.
        book.add("Anna Petrova", Phone.CONTENT_ITEM_TYPE, "+992 (90) 111-22-33", Phone.CONTENT_ITEM_TYPE, "992901112233",
                Photo.CONTENT_ITEM_TYPE, null);
        book.add(null, Phone.CONTENT_ITEM_TYPE, "+992 90 444 55 66");
        // An empty number should give no local contact.
        book.add("No Number", Phone.CONTENT_ITEM_TYPE, "");
    }

    @Test
    public void syncBookCopiesTheAddressBookNumbersIntoLocalContacts() throws Exception {
        installAddressBook();
        ContentValues stale = new ContentValues();
        // A leftover row with no match in the address book; sync must remove it.
        stale.put("local_contact_id", 9);
        stale.put("local_contact_number", "1");
        mResolver.insert(DBProvider.LOCAL_CONTACT_URI, stale);

        ServiceHelper.getInstance().syncBook(true);
        runStartedServices();
        // Syncing a second time must not add duplicates.
        ServiceHelper.getInstance().syncBook(true);
        runStartedServices();

        Cursor c = mResolver.query(DBProvider.LOCAL_CONTACT_URI, null, null, null, "local_contact_id");
        // Two rows remain, Anna and the nameless contact; the leftover row and the numberless
        // contact are gone.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, DbUtils.getLongValue(c, "local_contact_id", 0));
        // The digits-only form is stored as the number, while the joiner column keeps the first
        // raw spelling.
        assertEquals("992901112233", DbUtils.getStringValue(c, "local_contact_number", null));
        assertEquals("+992 (90) 111-22-33", DbUtils.getStringValue(c, "local_contact_number_for_cursor_joiner", null));
        assertEquals("Anna Petrova", DbUtils.getStringValue(c, "local_contact_nickname", null));
        // Initials come from the first letters of the two name words: "Anna Petrova" gives "AP".
        assertEquals("AP", DbUtils.getStringValue(c, "local_contact_initials", null));
        // The photo URI is the contacts provider's photo path for contact 1.
        assertEquals("content://com.android.contacts/contacts/1/photo", DbUtils.getStringValue(c, "local_contact_photo_uri", null));
        assertTrue(DbUtils.getIntValue(c, "local_contact_color", 0) != 0);
        c.moveToNext();
        assertEquals("992904445566", DbUtils.getStringValue(c, "local_contact_number", null));
        // A contact with no name shows its raw number as its nickname.
        assertEquals("+992 90 444 55 66", DbUtils.getStringValue(c, "local_contact_nickname", null));
        c.close();
    }
}
