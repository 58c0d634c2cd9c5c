/*
 * Runs file messages end to end under Robolectric. A test either picks or records something
 * through the chat's attachment panel, or stores FRIEND's bytes on the FileServer held by
 * AppRuns.Servers and has SipServer send the file. It then polls with await() until the provider
 * row, the upload or the download reaches the state it asserts. setUp signs ME in with storage
 * permissions, registers the audio, upload and download services with AppRuns, and opens
 * ChatActivity on a new chat with FRIEND. message() reads the provider's first message row;
 * delivered(), localPath() and assertUploaded() judge the newest message from it, and row()
 * settles and lays out the list before returning position 0.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.pjsip.pjsua.torronor_file_type;
import org.pjsip.pjsua.torronor_message_status;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.torronor.stubs.server.FileServer;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.fragments.AttachmentFragment;
import ru.torronor.torronor.fragments.AudioRecordFragment;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;
import ru.torronor.torronor.utils.FileUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.rows;

/** Files in a chat opened as its notification opens it: sent, uploaded, received, downloaded, opened. */
@RunWith(RobolectricTestRunner.class)
public class ChatFilesTest {

    private static final String ME = "992900000061";
    private static final String FRIEND = "992900000062";
    /**
     * swigValue gives the int carried by the generated enum; the tests compare these ints with the
     * provider's file_type column.
     */
    private static final int PICTURE = torronor_file_type.FILE_TYPE_PICTURE.swigValue();
    private static final int AUDIO = torronor_file_type.FILE_TYPE_AUDIO.swigValue();
    private static final int BIN = torronor_file_type.FILE_TYPE_BIN.swigValue();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The rule supplies the servers. get() returns the object whose getFileServer() holds both the
     * files the app uploads and the files a test plants.
     */
    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();
    /**
     * The chat screen opened in setUp, shared by every helper and test.
     */
    private ChatActivity mChat;

    @Before
    public void setUp() throws Exception {
        SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer.get().applyTo(mApp); // again: the SIP server started anew without the file server
        AppRuns.service(AudioPlayService.class);
        AppRuns.service(UploadFileService.class);
        AppRuns.service(DownloadFileService.class);
        ContentValues buddy = new ContentValues();
        buddy.put("phone_number", FRIEND);
        long buddyId = ContentUris.parseId(mApp.getContentResolver().insert(DBProvider.BUDDY_URI, buddy));
        long chatId = ContentUris.parseId(mApp.getContentResolver().insert(DBProvider.CHAT_URI,
                new Chat(false, buddyId).getContentValues()));
        // The intent carries only EXTRA_CHAT_ID, and the activity is set up before the first
        // settle lets it finish loading.
        mChat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(mApp, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT_ID, chatId)).setup().get();
        SipRuns.settle();
    }

    /** Lets the app, its services and both servers work until done. */
    private void await(String what, BooleanSupplier done) throws Exception {
        // Each poll settles SIP and runs any started services before checking, so uploads and
        // downloads move forward between checks.
        AppRuns.runUntil(what, () -> {
            SipRuns.settle();
            try {
                AppRuns.runStartedServices();
            } catch (ClassNotFoundException e) {
                // BooleanSupplier cannot throw a checked exception, so the ClassNotFoundException
                // is wrapped in an unchecked one.
                throw new IllegalStateException(e);
            }
            return done.getAsBoolean();
        });
    }

    /** The newest message's row in the provider. */
    private ContentValues message() {
        // With no message rows the ContentValues stay empty and every getAs call returns null.
        // localPath() is then null and delivered() is false.
        Cursor c = mApp.getContentResolver().query(DBProvider.MESSAGE_URI, null, null, null, null);
        ContentValues values = new ContentValues();
        if (c.moveToFirst()) {
            DatabaseUtils.cursorRowToContentValues(c, values);
        }
        c.close();
        return values;
    }

    /** The newest message delivered, and its file (if any) no longer uploading. */
    private boolean delivered() {
        ContentValues m = message();
        // Integer.valueOf(...).equals makes a missing status compare false instead of failing on
        // unboxing. A null file_is_uploading counts as not uploading, so text messages such as a
        // location or a contact pass too.
        return Integer.valueOf(torronor_message_status.MSG_STATUS_DELIVERED.swigValue()).equals(m.getAsInteger("status"))
                && !Integer.valueOf(1).equals(m.getAsInteger("file_is_uploading"));
    }

    private View row() {
        // The settle runs first, so each call sees the latest state rather than a stale layout.
        SipRuns.settle();
        RecyclerView list = mChat.findViewById(R.id.chat_recycler_view);
        // Without a measure and layout the list binds no holders, and position 0 would have no
        // view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private static int image(View row, int id) {
        // Gives the R.drawable id the ImageView's drawable was loaded from; it works only on
        // ImageViews.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View row, int id) {
        // Non-breaking spaces become plain spaces and the ends are trimmed before the text is
        // compared.
        return ((TextView) row.findViewById(id)).getText().toString().replace('\u00A0', ' ').trim();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private AttachmentFragment openPanel() {
        // The panel is a fragment found by its tag once the tap and a settle have added it.
        mChat.findViewById(R.id.attach).performClick();
        SipRuns.settle();
        return (AttachmentFragment) mChat.getSupportFragmentManager().findFragmentByTag(AttachmentFragment.TAG);
    }

    /** Taps the panel's item and hands back what the picker it opened returned. */
    private Intent pick(int item, Intent result) {
        // Taps the item inside the panel's own view, takes the intent the activity started for a
        // result, and delivers RESULT_OK with the given data as if the user had chosen it.
        openPanel().getView().findViewById(item).performClick();
        Intent picker = shadowOf(mChat).getNextStartedActivityForResult().intent;
        shadowOf(mChat).receiveResult(picker, Activity.RESULT_OK, result);
        return picker;
    }

    /** A picture or video in the phone's MediaStore. */
    private Uri media(Uri collection, String name, String type, String content) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        // The MediaStore insert assigns a file path in the DATA column. The test writes the
        // content there, so reading the item yields those bytes; mkdirs covers a directory that
        // does not exist yet.
        Uri uri = mApp.getContentResolver().insert(collection, values);
        Cursor c = mApp.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        File file = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
        c.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return uri;
    }

    /** The friend sends a file that it put on the file server; returns its row's file id. */
    private long receive(int type, String name, String content) throws Exception {
        // put returns the hash under which the FileServer keeps the bytes, and sendFile announces
        // the file with that hash.
        int hash = mServer.get().getFileServer().put(name, content.getBytes());
        SipServer.sendFile(FRIEND, type, hash);
        // A row with this file_name shows the message has reached the provider; the file itself is
        // not downloaded yet.
        await("the file's name", () -> name.equals(message().getAsString("file_name")));
        return message().getAsLong("file_id");
    }

    private String localPath() {
        return message().getAsString("local_path");
    }

    /** Long-presses the newest row and picks the context menu's item. */
    private void longPress(int itemId) {
        // The long press is on the whole row view.
        row().performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by id, so the test does not depend on the menu's order.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        SipRuns.settle();
    }

    private void assertUploaded(int type, String content) {
        ContentValues m = message();
        assertEquals(type, (int) m.getAsInteger("file_type"));
        // The stored file is looked up by the message's sm_id and file_hash, and its from and to
        // show it went from ME to FRIEND.
        FileServer.StoredFile stored = mServer.get().getFileServer().get(m.getAsLong("sm_id"), m.getAsInteger("file_hash"));
        assertArrayEquals(content.getBytes(), stored.data);
        assertEquals(ME, stored.from);
        assertEquals(FRIEND, stored.to);
        assertEquals(0, (int) m.getAsInteger("file_is_uploading"));
        // Once uploaded, the row shows the delivered icon and no progress view.
        assertEquals(R.drawable.ic_message_delivered, image(row(), R.id.status));
        assertEquals(View.GONE, visibility(row(), R.id.progress_view));
    }

    @Test
    public void pickedPhotoIsSentUploadedAndShownWithItsStatus() throws Exception {
        // The picker's result carries the MediaStore URI of a PNG whose bytes are "the sea".
        Uri photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sea.png", "image/png", "the sea");
        Intent picker = pick(R.id.attach_gallery, new Intent().setData(photo));
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        await("the photo delivered", this::delivered);
        assertUploaded(PICTURE, "the sea");
        // The file at local_path holds the same bytes that were uploaded.
        assertEquals("the sea", new String(Files.readAllBytes(new File(localPath()).toPath())));
        // The picture is loaded into the row later, so this is polled rather than asserted at
        // once.
        await("the picture in its row", () -> ((ImageView) row().findViewById(R.id.content_view)).getDrawable() != null);
    }

    @Test
    public void recordedVoiceMessageIsSentUploadedAndShownWithItsStatus() throws Exception {
        // With RECORD_AUDIO granted, the microphone opens the recorder and makes the edit panel
        // INVISIBLE, not GONE.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mChat.findViewById(R.id.microphone).performClick();
        SipRuns.settle();
        assertEquals(View.INVISIBLE, mChat.findViewById(R.id.edit_panel).getVisibility());
        View recorder = mChat.getSupportFragmentManager().findFragmentByTag(AudioRecordFragment.TAG).getView();
        // MediaRecorder writes the sound into the recorder's file; here the test does.
        File file = FileUtils.getDirectory(Environment.DIRECTORY_MUSIC).listFiles()[0];
        Files.write(file.toPath(), "hello".getBytes());
        // Done sends the recorded file, and the recorder's own file becomes the message's
        // local_path.
        recorder.findViewById(R.id.audio_record_done).performClick();
        await("the voice message delivered", this::delivered);
        assertUploaded(AUDIO, "hello");
        assertEquals(file.getPath(), localPath());
        // After sending, the edit panel is visible again and the recorder fragment has been
        // removed.
        assertEquals(View.VISIBLE, mChat.findViewById(R.id.edit_panel).getVisibility());
        assertNull(mChat.getSupportFragmentManager().findFragmentByTag(AudioRecordFragment.TAG));
    }

    @Test
    public void pickedFileIsSentUploadedAndShownWithItsStatus() throws Exception {
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        RoboCursor cursor = new RoboCursor();
        // The shadow resolver serves this document: a cursor row with the name and a SIZE of 6,
        // which is the length of "report", plus a stream of those six bytes.
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][]{{"report.pdf", 6L}});
        shadowOf(mApp.getContentResolver()).setCursor(document, cursor);
        shadowOf(mApp.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("report".getBytes()));
        Intent picker = pick(R.id.attach_file, new Intent().setData(document));
        // The file picker asks only for openable documents.
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        await("the file delivered", this::delivered);
        assertUploaded(BIN, "report");
        // The display name from the cursor shows in the row and is stored on the FileServer with
        // the upload.
        assertEquals("report.pdf", text(row(), R.id.file_name));
        assertEquals("report.pdf", mServer.get().getFileServer().get(message().getAsLong("sm_id"),
                message().getAsInteger("file_hash")).name);
    }

    @Test
    public void receivedPhotoDownloadsOnTapAndOpensInTheViewer() throws Exception {
        long fileId = receive(PICTURE, "cat.png", "a cat");
        // A tap on a received picture opens Gallery2Activity for the row's file id; it does not
        // download in the chat.
        row().performClick();
        Intent viewer = shadowOf(mChat).getNextStartedActivity();
        assertEquals(Gallery2Activity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(fileId, viewer.getLongExtra(Gallery2Activity.EXTRA_FILE_ID, 0));
        // Only once the viewer is running does the download finish, and the viewer shows the
        // bitmap decoded from local_path.
        Gallery2Activity gallery = Robolectric.buildActivity(Gallery2Activity.class, viewer).setup().get();
        await("the download", () -> localPath() != null);
        assertEquals("a cat", new String(Files.readAllBytes(new File(localPath()).toPath())));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) gallery.findViewById(R.id.gallery_image)).getDrawable();
        assertEquals(localPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
    }

    @Test
    public void receivedVoiceMessageDownloadsOnTapThenPlaysAndPauses() throws Exception {
        // The media player is given a 60-second duration and no preparation delay for any source,
        // so playback can start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        receive(AUDIO, "voice.m4a", "hi there");
        // Before the download the voice row shows the download icon.
        assertEquals(R.drawable.ic_download, image(row(), R.id.content_view));
        row().findViewById(R.id.content_view).performClick();
        // A tap starts the download: the progress view shows in place of the icon.
        assertEquals(View.VISIBLE, visibility(row(), R.id.progress_view));
        assertEquals(View.GONE, visibility(row(), R.id.content_view));
        await("the download", () -> localPath() != null);
        assertEquals(R.drawable.ic_play, image(row(), R.id.content_view));
        // Once downloaded, a tap plays the message (pause icon, PLAYING) and a second tap pauses
        // it (play icon, PAUSED).
        row().findViewById(R.id.content_view).performClick();
        await("playing", () -> image(row(), R.id.content_view) == R.drawable.ic_pause);
        assertEquals(AudioPlayService.State.PLAYING, AppRuns.service(AudioPlayService.class).getState());
        row().findViewById(R.id.content_view).performClick();
        await("paused", () -> image(row(), R.id.content_view) == R.drawable.ic_play);
        assertEquals(AudioPlayService.State.PAUSED, AppRuns.service(AudioPlayService.class).getState());
    }

    @Test
    public void receivedFileDownloadsOnTapWithProgressThenOpensWithAViewIntent() throws Exception {
        receive(BIN, "notes.txt", "some notes");
        // Before the download the row shows download_text in place of the file's name.
        assertEquals(mChat.getString(R.string.download_text), text(row(), R.id.file_name));
        row().performClick();
        // A tap starts the download: the progress view shows and the download button hides.
        assertEquals(View.VISIBLE, visibility(row(), R.id.progress_view));
        assertEquals(View.GONE, visibility(row(), R.id.download_btn));
        await("the download", () -> localPath() != null);
        assertEquals("notes.txt", text(row(), R.id.file_name));
        // Once downloaded, a tap opens an ACTION_VIEW intent on the local file, with the type the
        // asserts expect for notes.txt.
        row().performClick();
        Intent view = shadowOf(mChat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(localPath())), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void receivedFileIsSharedOnceDownloaded() throws Exception {
        receive(BIN, "notes.txt", "some notes");
        longPress(ChatActivity.ChatContextMenu.MENU_SHARE_BINARY);
        // Share on a file not yet downloaded starts nothing at once; the chooser comes only when
        // the download ends.
        assertNull(shadowOf(mChat).getNextStartedActivity());
        await("the download", () -> localPath() != null);
        Intent chooser = shadowOf(mChat).getNextStartedActivity();
        // The chooser wraps an ACTION_SEND intent whose stream is the downloaded file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(localPath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void currentLocationIsSentAsAMapRowThatOpensTheMap() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.5598);
        here.setLongitude(68.787);
        // The GPS provider's last known location is set, so the attach_location tap can send it at
        // once.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openPanel().getView().findViewById(R.id.attach_location).performClick();
        await("the location delivered", this::delivered);
        // The sent text carries the coordinates as set, 38.5598 and 68.787, while the row's tap
        // opens a geo URI with each coordinate padded to six decimals, 38.559800 and 68.787000.
        assertEquals("http://maps.google.com/maps?q=38.5598,68.787", SipServer.lastSentTo(FRIEND, 0));
        // Exactly one row is kept: the location is a single message.
        assertEquals(1, rows(DBProvider.MESSAGE_URI, null));
        row().performClick();
        assertEquals(Uri.parse("geo:38.559800,68.787000?q=38.559800,68.787000"),
                shadowOf(mChat).getNextStartedActivity().getData());
    }

    @Test
    public void addressBookContactIsSentAsAContactRow() throws Exception {
        Uri phone = ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 5);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        // The number comes with spaces, parentheses and dashes, which the app strips to
        // +992901234567.
        cursor.setResults(new Object[][]{{"Ann Lee", "+992 (90) 123-45-67"}});
        shadowOf(mApp.getContentResolver()).setCursor(phone, cursor);
        Intent picker = pick(R.id.attach_contact, new Intent().setData(phone));
        // The contact picker is opened on the phones collection, so only entries with a number can
        // be chosen.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        await("the contact delivered", this::delivered);
        // The contact goes out as tel:, then the stripped number, then a semicolon and the display
        // name; the row shows the name and number apart.
        assertEquals("tel:+992901234567;Ann Lee", SipServer.lastSentTo(FRIEND, 0));
        assertEquals(1, rows(DBProvider.MESSAGE_URI, null));
        assertEquals("Ann Lee", text(row(), R.id.contact_name));
        assertEquals("+992901234567", text(row(), R.id.contact_number));
    }

    /** The attachment panel on its video page, over a camera that records. */
    private AttachmentFragment videoPage() {
        // Camera 0 with a 480P profile, plus the CAMERA permission, is what the video page needs
        // to open a recorder.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(10, 2, 2, 2, 1000, 30, 640, 480, 3, 1, 8000, 1));
        AttachmentFragment panel = openPanel();
        // Tapping attach_video inside the panel switches it to the video page.
        panel.getView().findViewById(R.id.attach_video).performClick();
        SipRuns.settle();
        return panel;
    }

    @Test
    public void recordedVideoIsSent() throws Exception {
        AttachmentFragment panel = videoPage();
        View record = panel.getView().findViewById(R.id.video_btn);
        // The first tap starts recording, and the button is activated once the settle has let the
        // recorder start.
        record.performClick();
        SipRuns.settle();
        assertTrue(record.isActivated());
        // The second tap stops recording and the third sends the video.
        record.performClick();
        record.performClick();
        await("the video delivered", this::delivered);
        assertEquals(torronor_file_type.FILE_TYPE_VIDEO.swigValue(), (int) message().getAsInteger("file_type"));
        // The upload is on the FileServer under the message's sm_id and file_hash.
        assertNotNull(mServer.get().getFileServer().get(message().getAsLong("sm_id"), message().getAsInteger("file_hash")));
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() throws Exception {
        receive(BIN, "notes.txt", "some notes");
        // WRITE_EXTERNAL_STORAGE, granted in setUp, is revoked after the file has arrived.
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row().performClick();
        // The tap asks for exactly that permission, and the download button stays visible.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(mChat).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, visibility(row(), R.id.download_btn));
        // Every service started along the way carries no extras.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertNull(started.getExtras());
        }
    }

    // The rules the jobs rest on.

    @Test
    public void cancelledVoiceRecordingSendsNothingAndDropsTheFile() throws Exception {
        // The recorder file is found the same way as in the voice message test.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mChat.findViewById(R.id.microphone).performClick();
        SipRuns.settle();
        File file = FileUtils.getDirectory(Environment.DIRECTORY_MUSIC).listFiles()[0];
        mChat.getSupportFragmentManager().findFragmentByTag(AudioRecordFragment.TAG).getView()
                .findViewById(R.id.audio_record_cancel).performClick();
        SipRuns.settle();
        // Cancel deletes the recorder's file, stores no message and brings the edit panel back.
        assertFalse(file.exists());
        assertEquals(0, rows(DBProvider.MESSAGE_URI, null));
        assertEquals(View.VISIBLE, mChat.findViewById(R.id.edit_panel).getVisibility());
    }

    @Test
    public void severalPickedMediaAreEachSentAsTheirKind() throws Exception {
        // One picker result carries two items in its ClipData: a PNG from the images collection
        // and an MP4 from the video collection.
        ClipData clip = ClipData.newRawUri(null,
                media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "sea.png", "image/png", "the sea"));
        clip.addItem(new ClipData.Item(media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "waves.mp4", "video/mp4", "waves")));
        Intent result = new Intent();
        result.setClipData(clip);
        pick(R.id.attach_gallery, result);
        await("both sent", () -> rows(DBProvider.MESSAGE_URI, null) == 2);
        // Sorting by file_type puts the picture's row before the video's, matching the order of
        // the asserts.
        Cursor c = mApp.getContentResolver().query(DBProvider.MESSAGE_URI, new String[]{"file_type"}, null, null, "file_type");
        c.moveToFirst();
        assertEquals(PICTURE, c.getInt(0));
        c.moveToNext();
        assertEquals(torronor_file_type.FILE_TYPE_VIDEO.swigValue(), c.getInt(0));
        c.close();
    }

    @Test
    public void locationAsksForPermissionAndTellsWhenItIsNotKnown() throws Exception {
        // Without ACCESS_FINE_LOCATION the tap requests it; the test then grants it and passes the
        // result back by hand.
        openPanel().getView().findViewById(R.id.attach_location).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mChat).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mChat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        SipRuns.settle();
        // No last known location is set here, so the app tells the user it is unknown and stores
        // no message.
        assertEquals(mChat.getString(R.string.location_unknown), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(DBProvider.MESSAGE_URI, null));
    }

    @Test
    public void shareOfAFileTheServerLacksTellsTheDownloadFailed() throws Exception {
        // The hash was never put on the FileServer, so the download that share starts cannot
        // succeed.
        SipServer.sendFile(FRIEND, BIN, 0x1234);
        await("the file's row", () -> rows(DBProvider.MESSAGE_URI, null) == 1);
        longPress(ChatActivity.ChatContextMenu.MENU_SHARE_BINARY);
        // The failure is told in a toast that starts with the app's download-error wording; no
        // chooser starts and local_path stays null.
        await("the failed download", () -> ShadowToast.getTextOfLatestToast().startsWith("Произошла ошибка загрузки"));
        assertNull(shadowOf(mChat).getNextStartedActivity());
        assertNull(localPath());
    }

    @Test
    public void filesForwardedBeforeTheirDownloadAllGo() throws Exception {
        // Neither file is downloaded before both are selected and forwarded.
        receive(BIN, "a.txt", "first");
        receive(BIN, "b.txt", "second");
        mChat.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The list is reached through the row's parent so that both positions can be checked in
        // it.
        RecyclerView list = (RecyclerView) row().getParent();
        for (int i = 0; i < 2; i++) {
            ((CheckBox) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_checkbox)).setChecked(true);
        }
        mChat.getWindow().getDecorView().findViewById(R.id.action_forward).performClick();
        // The forward opens a picker for a result, and its extras name FRIEND's chat as the
        // target.
        shadowOf(mChat).receiveResult(shadowOf(mChat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("ChatBuddyActivity.EXTRAS.is_chat", true)
                        .putExtra("ChatBuddyActivity.EXTRAS.buddy_number", FRIEND));
        // Four rows: the two received files plus one forwarded copy of each, so both files go even
        // though neither was downloaded first.
        await("both forwarded", () -> rows(DBProvider.MESSAGE_URI, null) == 4);
    }

    @Test
    public void theVideoButtonPreparesOnceAndSendsOnce() throws Exception {
        AttachmentFragment panel = videoPage();
        View record = panel.getView().findViewById(R.id.video_btn);
        List<Runnable> preparing = new ArrayList<>();
        // Async tasks are queued in preparing instead of run, which holds the recorder's
        // preparation still.
        ShadowPausedAsyncTask.overrideExecutor(preparing::add);
        record.performClick();
        record.performClick(); // before the recorder is prepared
        // A second tap before the preparation has run must not queue another one.
        assertEquals(1, preparing.size());
        preparing.get(0).run();
        // The held task runs now, and later tasks run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The page is left before the main thread learns that the recorder started.
        panel.getView().findViewById(R.id.attach_video).performClick();
        // The page switch is applied before the settle, so the recorder's start reaches a page
        // that is already gone and the old button is not activated.
        panel.getChildFragmentManager().executePendingTransactions();
        SipRuns.settle();
        assertFalse(record.isActivated());

        // The page is built again, so the button is looked up anew.
        record = panel.getView().findViewById(R.id.video_btn);
        record.performClick();
        SipRuns.settle();
        record.performClick();
        record.performClick();
        record.performClick(); // a second tap on send
        await("the video delivered", this::delivered);
        // Start, stop, send, then a second send: only one message row is stored.
        assertEquals(1, rows(DBProvider.MESSAGE_URI, null));
    }

    @Test
    public void aMissingVoiceFileStopsThePlayer() throws Exception {
        AudioPlayService player = AppRuns.service(AudioPlayService.class);
        // ACTION_TRACK with a path that has no file behind it; flags 0 and start id 1 stand for
        // one normal start.
        player.onStartCommand(new Intent(AudioPlayService.ACTION_TRACK)
                .putExtra(AudioPlayService.EXTRA_TRACK_LOCAL_PATH, "/gone.m4a"), 0, 1);
        // The player ends STOPPED instead of staying in a playing state.
        assertEquals(AudioPlayService.State.STOPPED, player.getState());
    }
}
