package ru.torronor.torronor.services;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.mime.TypedByteArray;

import ru.torronor.stubs.server.OperatorServer;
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
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    private final List<Integer> mResultCodes = new ArrayList<>();
    private OperatorServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = OperatorServer.start();
        mServer.applyTo(mContext);
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResultCodes.add(intent.getIntExtra("result_code", -1));
            }
        }, new IntentFilter("ru.torronor.torronor.services.action.RegisterMe"));
        ShadowLooper.idleMainLooper();

        ContentValues account = new ContentValues();
        account.put("acc_id", "sip:" + ME + "@sip.operator");
        account.put("username", ME);
        account.put("register_contact", 0);
        mResolver.insert(DBProvider.ACCOUNT_URI, account);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private int registerContact() {
        Cursor c = mResolver.query(DBProvider.ACCOUNT_URI, null, "username = ?", new String[]{ME}, null);
        c.moveToFirst();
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
        long requestId = ServiceHelper.getInstance().registerMe(ME, "Ann", Uri.fromFile(photo).toString());
        assertTrue(ServiceHelper.getInstance().isRequestPending(requestId));
        runStartedServices();

        assertEquals("[0]", mResultCodes.toString());
        assertFalse(ServiceHelper.getInstance().isRequestPending(requestId));
        assertEquals(1, registerContact());
        assertEquals("Ann", mServer.getContactServer().getUser(ME).nickname);
        assertArrayEquals(PHOTO, mServer.getContactServer().getUser(ME).photo);

        mServer.stop();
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
        try (InputStream in = new URL(photoUrl.replace("GetMobile", "GetThumbnailMobile")).openStream()) {
            byte[] served = new byte[PHOTO.length];
            assertEquals(PHOTO.length, in.read(served));
            assertArrayEquals(PHOTO, served);
        }
    }

    /** The address book: Robolectric has no contacts provider, so the test gives one. */
    public static class AddressBook extends ContentProvider {
        static final Object[][] PHONES = {
                // contact id, display name, number, photo
                {1L, "Anna Petrova", "+992 (90) 111-22-33", "content://com.android.contacts/contacts/1/photo"},
                {1L, "Anna Petrova", "992901112233", null},
                {2L, null, "+992 90 444 55 66", null},
                {3L, "No Number", "", null},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> columns = Arrays.asList(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] phone : PHONES) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = phone[columns.indexOf(projection[i])];
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void syncBookCopiesTheAddressBookNumbersIntoLocalContacts() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContentValues stale = new ContentValues();
        stale.put("local_contact_id", 9);
        stale.put("local_contact_number", "1");
        mResolver.insert(DBProvider.LOCAL_CONTACT_URI, stale);

        ServiceHelper.getInstance().syncBook(true);
        runStartedServices();
        ServiceHelper.getInstance().syncBook(true);
        runStartedServices();

        Cursor c = mResolver.query(DBProvider.LOCAL_CONTACT_URI, null, null, null, "local_contact_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, DbUtils.getLongValue(c, "local_contact_id", 0));
        assertEquals("992901112233", DbUtils.getStringValue(c, "local_contact_number", null));
        assertEquals("+992 (90) 111-22-33", DbUtils.getStringValue(c, "local_contact_number_for_cursor_joiner", null));
        assertEquals("Anna Petrova", DbUtils.getStringValue(c, "local_contact_nickname", null));
        assertEquals("AP", DbUtils.getStringValue(c, "local_contact_initials", null));
        assertEquals("content://com.android.contacts/contacts/1/photo", DbUtils.getStringValue(c, "local_contact_photo_uri", null));
        assertTrue(DbUtils.getIntValue(c, "local_contact_color", 0) != 0);
        c.moveToNext();
        assertEquals("992904445566", DbUtils.getStringValue(c, "local_contact_number", null));
        assertEquals("+992 90 444 55 66", DbUtils.getStringValue(c, "local_contact_nickname", null));
        c.close();
    }
}
