/*
 * Robolectric tests of the contact screen, driven the way a user would drive it. setUp grants
 * permissions and installs an address book holding Anna's contact. It copies that book into the
 * app, starts the SIP service and registers the ME account. openAppContact makes Anna an app user:
 * the contact interface registers her and the SIP server sends a message from her. It then opens
 * her screen and waits until the app block shows. Each test taps buttons, dialogs or menu items
 * and checks what landed in the content provider, the next started intent, the SIP server or the
 * notification manager.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.app.AlertDialog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.design.widget.CollapsingToolbarLayout;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.GridView;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.pjsip.pjsua.torronor_file_type;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import retrofit.mime.TypedByteArray;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.CallLogHelper;
import ru.torronor.torronor.adapters.BackgroundImagesAdapter;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.models.Group;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    /**
     * The number the SIP account registers as; messages and calls from the tests come from or go
     * to the server on its behalf.
     */
    private static final String ME = "992900000001";
    /**
     * Anna's second address-book number with its plus, spaces and dash removed, as the screen
     * shows it at the numbers assertion.
     */
    private static final String ANNA = "992901112233";

    /**
     * The Robolectric application, used for its content resolver and for system services such as
     * notifications.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit reads rules only from public fields.
     */
    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();
    /**
     * Set in setUp; the shared-files test sends messages through it directly.
     */
    private ISipService mService;
    /**
     * Its id is passed as the account argument when messages are sent through mService.
     */
    private SipProfile mAccount;
    /**
     * Anna's contact id as returned by the address book, passed to openContact.
     */
    private long mAnna;

    @Before
    public void setUp() throws Exception {
        // Permission checks in Robolectric fail for anything not granted, so these are granted
        // before contacts are read or SIP is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.USE_SIP,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // her app number second: until a buddy of hers is known, the contact screen's one-row query
        // (MAX/MIN aggregates, no GROUP BY) yields the last number, the one it asks buddy info for
        mAnna = AddressBook.install().add("Anna Petrova", Phone.CONTENT_ITEM_TYPE, "+992 93 555 44 33",
                Phone.CONTENT_ITEM_TYPE, "+992 90 111-22-33", Email.CONTENT_ITEM_TYPE, "anna@mail.tj",
                StructuredPostal.CONTENT_ITEM_TYPE, "Rudaki 10, Dushanbe");
        // Copies the book into the app; runStartedServices then runs the services that were
        // started, before any screen opens.
        ServiceHelper.getInstance().syncBook(true);
        AppRuns.runStartedServices();
        // The account is registered before any test so that SipServer.sendMessage from Anna has a
        // recipient.
        mService = SipRuns.startSipService();
        mAccount = SipRuns.registeredAccount(mService, ME);
    }

    /** The contact list opens the contact (or group) as a tap on its avatar does. */
    private static ActivityController<ContactActivity> openContact(long id, boolean isGroup) {
        // A plain Activity hosts the open call so the intent it starts can be read back from its
        // shadow.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Interactions.openContact(list, id, 100, 50, isGroup);
        // setup drives create, start and resume, so the screen has loaded before the controller is
        // returned.
        return Robolectric.buildActivity(ContactActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** Anna uses the app (a message came from her); her screen once the buddy info is in. */
    private ContactActivity openAppContact() throws Exception {
        // Registers Anna on the server with a name and a two-byte JPEG body, so she exists as an
        // app user.
        RetrofitInterfaceManager.getInstance().getContactInterface()
                .registerMe(ANNA, "Anna", new TypedByteArray("image/jpeg", new byte[]{1, 2}));
        // A message from Anna, left to settle, makes her known to the app before her screen opens.
        SipServer.sendMessage(ANNA, "hi");
        SipRuns.settle();
        ActivityController<ContactActivity> controller = openContact(mAnna, false);
        ContactActivity activity = controller.get();
        // The numbers appear first; the services the screen starts are then run, and only after
        // that is the app block waited for.
        AppRuns.runUntil("numbers", () -> activity.findViewById(R.id.layout_phone_mobile_info).isShown());
        AppRuns.runStartedServices();
        AppRuns.runUntil("app block", () -> activity.findViewById(R.id.layout_functions_torronor).isShown());
        return activity;
    }

    @Test
    public void aSyncedContactShowsItsDataRecentCallsAndTheAppBlock() throws Exception {
        // A missed call from Anna's SIP URI is logged before the screen opens, so the recent-calls
        // list has one row.
        mContext.getContentResolver().insert(DBProvider.CALLLOG_URI,
                CallLogHelper.logValuesForMissedCall(mContext, "<sip:" + ANNA + "@sip.torronor.ru>"));
        ContactActivity activity = openAppContact();

        assertEquals("Anna Petrova", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        // The two numbers appear in book order, digits only, joined by texts with one space.
        assertEquals("992935554433 992901112233", texts(activity, R.id.layout_phone_mobile_info, R.id.layout_data_data));
        assertEquals("anna@mail.tj", texts(activity, R.id.layout_email_info, R.id.layout_data_data));
        assertEquals("Rudaki 10, Dushanbe", texts(activity, R.id.layout_address_info, R.id.layout_data_data));
        // Recent calls show the caller with a leading plus, unlike the number rows.
        assertEquals("+992901112233", texts(activity, R.id.recent_calls_layout, R.id.recent_phone_number));
        assertEquals("Missed", texts(activity, R.id.recent_calls_layout, R.id.recent_call_type));
        assertTrue(activity.findViewById(R.id.free_call).isShown());
        // The reveal container stays fully transparent while nothing has been revealed.
        assertEquals(0f, activity.findViewById(R.id.reveal_container).getAlpha(), 0f);
    }

    /** Clicks "call" or "message", then the app (1) or GSM (2) in the dialog that offers both. */
    private static void choose(Activity activity, int button, int way) {
        // Both "call" and "message" open a dialog whose two options share one parent.
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Exactly two choices are offered, app and GSM, which only happens because Anna is an app
        // user.
        assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.choose_textView1).getParent()).getChildCount());
        // Any way other than 1 picks the second option.
        dialog.findViewById(way == 1 ? R.id.choose_textView1 : R.id.choose_textView2).performClick();
    }

    @Test
    public void aCallGoesThroughTheAppOrByGsm() throws Exception {
        ContactActivity activity = openAppContact();
        choose(activity, R.id.free_call, 1);
        SipRuns.settle();
        // The app path places a SIP call to Anna's app number, not to the first book number.
        assertEquals(ANNA, SipServer.callNumber(SipServer.lastCallId()));
        assertEquals(3, SipServer.callState(SipServer.lastCallId())); // ringing (PJSIP_INV_STATE_EARLY)

        // The GSM path opens a second dialog that lists the contact's numbers.
        choose(activity, R.id.free_call, 2);
        ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is found by its text, so the test does not depend on the order of the list.
        numbers.clickOnItem(Arrays.asList(numbers.getItems()).indexOf("992935554433"));
        // The call intent is started on the application, so it is read from the application's
        // shadow, not the activity's.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:992935554433", call.getDataString());
    }

    @Test
    public void aMessageOpensTheChatThroughTheAppOrByGsm() throws Exception {
        ContactActivity activity = openAppContact();
        choose(activity, R.id.free_chat, 1);
        // The app path opens ChatActivity directly from the contact screen.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat row is found through Anna's buddy row, matched by her phone number.
        Cursor c = mContext.getContentResolver().query(DBProvider.CHAT_URI, new String[]{"_id"},
                "chat_buddy_id = (SELECT _id FROM buddies WHERE phone_number = ?)", new String[]{ANNA}, null);
        assertTrue(c.moveToFirst());
        // The intent carries that chat's id; 0 would mean the extra is missing.
        assertEquals(c.getLong(0), chat.getLongExtra(ChatActivity.EXTRA_CHAT_ID, 0));
        // EXTRA_TYPE is true for the app chat.
        assertTrue(chat.getBooleanExtra(ChatActivity.EXTRA_TYPE, false));
        c.close();

        // The GSM path also opens a chat, but flags that the first message goes by GSM.
        choose(activity, R.id.free_chat, 2);
        ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        numbers.clickOnItem(Arrays.asList(numbers.getItems()).indexOf("992935554433"));
        chat = shadowOf(activity).getNextStartedActivity();
        assertTrue(chat.getBooleanExtra(ChatActivity.EXTRA_FIRST_MESSAGE_VIA_GSM, false));
        // back to the chat that opened the contact: it stays open on RESULT_OK
        activity.onBackPressed();
        // The contact screen reports RESULT_OK to whatever opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void notificationSettingsAreSavedAndTheContactsMessagesFollowThem() throws Exception {
        ContactActivity activity = openAppContact();
        // The notification row opens NotificationsActivity; its intent is reused below to reopen
        // the same settings.
        activity.findViewById(R.id.notification_text).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        NotificationsActivity settings = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        SwitchCompat show = settings.findViewById(R.id.notification_switch);
        SwitchCompat vibrate = settings.findViewById(R.id.vibration_switch);
        // Showing and vibration start on for a contact with no saved settings.
        assertTrue(show.isChecked() && vibrate.isChecked());
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Vibration is turned off; cancelAll clears earlier notifications so get(0) is the one for
        // the next message.
        vibrate.performClick();
        notifications.cancelAll();
        SipServer.sendMessage(ANNA, "quietly");
        SipRuns.settle();
        // A notification still appears, but with no vibration pattern.
        assertNull(shadowOf(notifications).getAllNotifications().get(0).vibrate);

        // Turning off showing means a further message from Anna posts nothing at all.
        show.performClick();
        notifications.cancelAll();
        SipServer.sendMessage(ANNA, "not at all");
        SipRuns.settle();
        assertEquals(0, shadowOf(notifications).size());

        // A fresh screen built from the same intent reads what the switches saved: both off, sound
        // left on.
        settings = Robolectric.buildActivity(NotificationsActivity.class, intent).setup().get();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.notification_switch)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.vibration_switch)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.sound_switch)).isChecked());
    }

    /** Picks the first photo of the phone's on the page the contact screen opened. */
    private static FragmentContainerActivity chooseFirstPhoto(Activity activity) {
        // The screen that asked for a photo starts a FragmentContainerActivity with a grid of the
        // phone's photos.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup().get();
        GridView photos = page.findViewById(R.id.photos_grid);
        // Cell 0 is the first gallery image; choosing it finishes the page, which hands the choice
        // back.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        assertTrue(page.isFinishing());
        return page;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theChosenChatBackgroundIsSavedAndTheChatShowsIt() throws Exception {
        // Reading the gallery needs storage permission, granted here on top of setUp's grants.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // One 60 x 80 solid blue photo, so the chosen background can be told apart by colour.
        Gallery.install().add(60, 80, Color.BLUE);
        ContactActivity activity = openAppContact();
        activity.findViewById(R.id.chat_bg_text).performClick();
        chooseFirstPhoto(activity);

        // The chat screen is built only after these three services have been set up through
        // AppRuns.service.
        AppRuns.service(AudioPlayService.class);
        AppRuns.service(DownloadFileService.class);
        AppRuns.service(UploadFileService.class);
        choose(activity, R.id.free_chat, 1);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView background = chat.findViewById(R.id.chat_bckg);
        // The background loads asynchronously, so the test waits until a bitmap drawable is set.
        AppRuns.runUntil("the background", () -> background.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The centre pixel is sampled, so scaling or cropping at the edges does not affect the
        // check.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60); // the blue photo, not the grey default
    }

    @Test
    public void sharedFilesListThePhotosExchangedWithTheContact() throws Exception {
        File photo = Gallery.install().add(60, 80, Color.BLUE);
        // One picture message and one text-only message go to Anna; only the picture should count
        // as shared.
        mService.sendMessageWithFile("", ANNA, mAccount.id, torronor_file_type.FILE_TYPE_PICTURE.swigValue(),
                photo.getPath(), false);
        mService.sendMessage("no file", ANNA, (int) mAccount.id, false);
        SipRuns.settle();
        ContactActivity activity = openAppContact();
        TextView count = activity.findViewById(R.id.count);
        // The count fills in asynchronously; "1" shows that the text-only message is not counted.
        AppRuns.runUntil("the count", () -> "1".contentEquals(count.getText()));

        activity.findViewById(R.id.shared_files_text).performClick();
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView files = page.findViewById(R.id.shared_files_grid);
        assertEquals(1, files.getAdapter().getCount());
        // The grid's single item is the photo's file URI.
        assertEquals(Uri.fromFile(photo).toString(), ((BackgroundImagesAdapter) files.getAdapter()).getData(0));
    }

    @Test
    public void aGroupsAvatarBackgroundAndNotificationGoToItsGroupRow() throws Exception {
        // The group's avatar and background are picked from the gallery, so storage permission is
        // needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = Gallery.install().add(60, 80, Color.BLUE);
        // A group row with id 7 is inserted directly, and openContact is called with isGroup true
        // to open it.
        mContext.getContentResolver().insert(DBProvider.GROUP_URI, new Group(7, "Friends", null).getContentValues());
        ContactActivity activity = openContact(7, true).get();
        // The avatar is changed through the options menu, which opens the same photo page as the
        // background row does.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_change_group_avatar));
        chooseFirstPhoto(activity);
        // The main looper is drained so the avatar result is handled before the background page is
        // opened.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.chat_bg_text).performClick();
        chooseFirstPhoto(activity);
        activity.findViewById(R.id.notification_text).performClick();
        NotificationsActivity settings = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // One tap on the vibration switch; the group row should then hold the value checked below.
        settings.findViewById(R.id.vibration_switch).performClick();

        // All three settings are read back from the group row, not from any contact row.
        Cursor c = mContext.getContentResolver().query(DBProvider.GROUP_URI,
                new String[]{"group_photo", "group_background", "group_vibration"}, "_id = 7", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("file://" + photo.getPath(), c.getString(0)); // as the contact screen stores the broadcast path
        assertEquals(Uri.fromFile(photo).toString(), c.getString(1));
        // A single tap of the vibration switch leaves 2 in group_vibration.
        assertEquals(2, c.getInt(2));
        c.close();
    }

    /**
     * Joins, with single spaces, the text of view id text in each child row of the list layout;
     * two phone rows give "992935554433 992901112233", and an empty layout gives "".
     */
    private static String texts(Activity activity, int list, int text) {
        LinearLayout layout = activity.findViewById(list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.append(i > 0 ? " " : "").append(((TextView) layout.getChildAt(i).findViewById(text)).getText());
        }
        return texts.toString();
    }
}
