/*
 * Robolectric tests of the contact editor, covering editing an existing contact and creating new
 * ones. setUp grants permissions, installs an address book holding Anna and copies it into the
 * app; mBook is kept to read values back and to find new contacts by name. Tests reach the editor
 * from the contact screen's menu, from a chat's profile action, or through its static start
 * methods. They type into the rows, apply through the menu and check the book and the
 * local-contacts table. The Lens shadow makes the camera return a fixed green picture, so a taken
 * photo can be recognised by its size.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;


import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;
import ru.torronor.torronor.services.ServiceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Read back after saving, through values(contactId, mimetype) and contactOf(name).
     */
    private AddressBook mBook;
    /**
     * Id of the first contact in the book; new contacts are expected to get larger ids.
     */
    private long mAnna;

    @Before
    public void setUp() throws Exception {
        // Camera and storage are granted here for the photo test; the other tests do not need
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        mBook = AddressBook.install();
        mAnna = mBook.add("Anna Petrova", Phone.CONTENT_ITEM_TYPE, "+992 93 555 44 33",
                Phone.CONTENT_ITEM_TYPE, "+992 90 111-22-33", Email.CONTENT_ITEM_TYPE, "anna@mail.tj",
                StructuredPostal.CONTENT_ITEM_TYPE, "Rudaki 10, Dushanbe");
        // The book is copied into the app and the started services run, so the editor and the chat
        // can find Anna.
        ServiceHelper.getInstance().syncBook(true);
        AppRuns.runStartedServices();
    }

    /**
     * Returns the edit text in the row-th child of a list layout; each row holds one view with
     * that id.
     */
    private static EditText field(Activity activity, int list, int row) {
        LinearLayout rows = activity.findViewById(list);
        return rows.getChildAt(row).findViewById(R.id.edit_contact_data_edit_text);
    }

    private static EditContactActivity start(Intent intent) throws Exception {
        EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
        // The rows are filled after setup, so the editor waits until the address list has at least
        // one row.
        AppRuns.runUntil("rows", () -> ((LinearLayout) activity.findViewById(R.id.edit_contact_layout_address_info)).getChildCount() > 0);
        return activity;
    }

    @Test
    public void editingAContactChangesItsNameAndNumbersInTheAddressBook() throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Interactions.openContact(list, mAnna, 0, 0, false);
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        contact.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_edit));
        // The edit menu item starts the editor, and its intent is taken from the contact screen's
        // shadow.
        EditContactActivity activity = start(shadowOf(contact).getNextStartedActivity());

        // findViewById returns the first view with that id in the tree, which here is the name
        // field above the lists.
        EditText name = activity.findViewById(R.id.edit_contact_data_edit_text);
        assertEquals("Anna Petrova", name.getText().toString());
        // Row 1 holds the second number, shown as digits without the plus.
        assertEquals("992901112233", field(activity, R.id.edit_contact_layout_mobile_info, 1).getText().toString());
        name.setText("Anna Ivanova");
        // The first number is replaced with formatting left in, and is expected to be saved
        // exactly as typed.
        field(activity, R.id.edit_contact_layout_mobile_info, 0).setText("+992 91 000 00 01");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));

        assertTrue(activity.isFinishing());
        // The book holds the new name, the typed first number beside the unchanged second one, and
        // untouched email and address.
        assertEquals("Anna Ivanova", mBook.values(mAnna, "vnd.android.cursor.item/name"));
        assertEquals("+992 91 000 00 01, 992901112233", mBook.values(mAnna, Phone.CONTENT_ITEM_TYPE));
        assertEquals("anna@mail.tj", mBook.values(mAnna, Email.CONTENT_ITEM_TYPE));
        assertEquals("Rudaki 10, Dushanbe", mBook.values(mAnna, StructuredPostal.CONTENT_ITEM_TYPE));
        AppRuns.runStartedServices(); // the app's lists follow the book
        // Once the services run, the app's local-contact table has two rows under the new name.
        assertEquals(2, AppRuns.rows(DBProvider.LOCAL_CONTACT_URI, "local_contact_nickname = ?", "Anna Ivanova"));
    }

    @Test
    public void aChatWithANumberNotInTheBookCreatesANewContactWithTheNumber() throws Exception {
        SipRuns.registeredAccount(SipRuns.startSipService(), "992900000001");
        // A message from a number not in the book creates a chat with no contact behind it.
        SipServer.sendMessage("992907770000", "salom");
        SipRuns.settle();
        AppRuns.service(AudioPlayService.class);
        AppRuns.service(DownloadFileService.class);
        AppRuns.service(UploadFileService.class);
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // The only chat row is the one that message created.
        Cursor chat = mContext.getContentResolver().query(DBProvider.CHAT_URI, new String[]{"_id"}, null, null, null);
        assertTrue(chat.moveToFirst());
        Interactions.openChatActivity(list, chat.getLong(0));
        chat.close();
        ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The profile action is retried until it starts something, because the chat's participants
        // load asynchronously.
        AppRuns.runUntil("participants", () -> {
            chatActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
            return shadowOf(chatActivity).peekNextStartedActivity() != null;
        });
        EditContactActivity activity = start(shadowOf(chatActivity).getNextStartedActivity());

        // The unknown number is prefilled with a leading plus.
        assertEquals("+992907770000", field(activity, R.id.edit_contact_layout_mobile_info, 0).getText().toString());
        ((EditText) activity.findViewById(R.id.edit_contact_data_edit_text)).setText("Timur");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));

        long timur = mBook.contactOf("Timur");
        // A new contact was created rather than Anna's being changed.
        assertTrue(timur > mAnna);
        assertEquals("+992907770000", mBook.values(timur, Phone.CONTENT_ITEM_TYPE));
    }

    @Test
    public void clearedAndDeletedRowsLeaveTheNumberStillTypedToSave() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the editor on Anna directly, without going through the contact screen.
        EditContactActivity.startEditContactMode(host, mAnna);
        EditContactActivity activity = start(shadowOf(host).getNextStartedActivity());
        LinearLayout rows = activity.findViewById(R.id.edit_contact_layout_mobile_info);
        // Row 2 is the row after Anna's two numbers; the only number still typed at the end is the
        // one entered here.
        field(activity, R.id.edit_contact_layout_mobile_info, 2).setText("+992 92 000 00 02");
        field(activity, R.id.edit_contact_layout_mobile_info, 0).setText("");
        field(activity, R.id.edit_contact_layout_mobile_info, 1).setText("");
        // Clearing and then deleting the first two rows must not remove or blank the row typed
        // into.
        rows.getChildAt(0).findViewById(R.id.edit_contact_delete_image).performClick();
        rows.getChildAt(1).findViewById(R.id.edit_contact_delete_image).performClick();
        // Idling the main looper for a second lets work posted by the deletes run before applying.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));
        assertEquals("+992 92 000 00 02", mBook.values(mAnna, Phone.CONTENT_ITEM_TYPE));
    }

    @Test
    public void savingANewContactWithoutANameIsRefusedWithItsError() throws Exception {
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the editor for a new contact, with its name and number filled in.
        EditContactActivity.startNewContactFromData(chat, "Dilshod", "+992901230000");
        EditContactActivity activity = start(shadowOf(chat).getNextStartedActivity());
        EditText name = activity.findViewById(R.id.edit_contact_data_edit_text);
        assertEquals("Dilshod", name.getText().toString());
        assertEquals("+992901230000", field(activity, R.id.edit_contact_layout_mobile_info, 0).getText().toString());

        name.setText("");
        // With an empty name, apply shows an error dialog instead of saving.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));
        assertEquals("Enter a name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // No contact was written with the next id after Anna's.
        assertNull(mBook.values(mAnna + 1, Phone.CONTENT_ITEM_TYPE));

        name.setText("Dilshod");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));
        // Once a name is given, apply saves and closes the editor.
        assertTrue(activity.isFinishing());
        assertEquals("+992901230000", mBook.values(mBook.contactOf("Dilshod"), Phone.CONTENT_ITEM_TYPE));
        AppRuns.runStartedServices();
        // After the services run, exactly one local-contact row carries the new name.
        assertEquals(1, AppRuns.rows(DBProvider.LOCAL_CONTACT_URI, "local_contact_nickname = ?", "Dilshod"));
    }

    /** The phone's camera: what it sees is a 40 x 30 green picture. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(Gallery.jpeg(40, 30, Color.GREEN), null);
        }
    }

    /** The contact's photo in the address book, as the picture it decodes to. */
    private Bitmap photo(long contactId) {
        Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                "contact_id = ? AND mimetype = ?", new String[]{String.valueOf(contactId), Photo.CONTENT_ITEM_TYPE}, null);
        assertTrue(c.moveToFirst());
        byte[] jpeg = c.getBlob(0);
        c.close();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Taps the photo, then picks a dialog item: 1 opens the gallery grid and 0 opens the camera,
     * as used below.
     */
    private static void photoFrom(EditContactActivity activity, int way) {
        activity.findViewById(R.id.edit_contact_photo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = Lens.class)
    public void aPhotoChosenOrTakenIsTheContactsPhoto() throws Exception {
        Gallery.install().add(60, 80, Color.BLUE);
        // Registers camera 0 with Robolectric so that one camera exists for the editor to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        EditContactActivity.startEditContactMode(host, mAnna);
        EditContactActivity activity = start(shadowOf(host).getNextStartedActivity());
        photoFrom(activity, 1);
        activity.onBackPressed(); // back closes the photos, not the screen
        shadowOf(Looper.getMainLooper()).idle();
        // The gallery grid is removed and the editor stays open.
        assertNull(activity.findViewById(R.id.photos_grid));
        assertFalse(activity.isFinishing());
        photoFrom(activity, 1);
        GridView photos = activity.findViewById(R.id.photos_grid);
        // Picking the 60 x 80 gallery image closes the grid and writes it as Anna's photo at once,
        // before any apply.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.photos_grid));
        assertEquals(60, photo(mAnna).getWidth());
        assertEquals(80, photo(mAnna).getHeight());
        // With the grid gone, back now finishes the editor.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        EditContactActivity.startNewContactFromData(host, "Dilshod", "+992901230000");
        activity = start(shadowOf(host).getNextStartedActivity());
        photoFrom(activity, 0);
        // The take-photo button goes through Lens, and the button is gone after the picture is
        // taken.
        activity.findViewById(R.id.take_photo_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.take_photo_btn));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_apply));
        // The new contact's photo is 40 pixels wide, the camera picture, not the gallery one.
        assertEquals(40, photo(mBook.contactOf("Dilshod")).getWidth());
    }
}
