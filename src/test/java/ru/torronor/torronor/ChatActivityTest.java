/*
 * Drives the chat screen under Robolectric against the SipServer stub. setUp signs ME in and
 * stores FRIEND as a buddy. Each test then opens a ChatActivity for that buddy and checks three
 * things: what the screen shows, what reaches SipServer, and which rows DBProvider keeps. Messages
 * go out by typing into message_edit_text and tapping send, and come in by having SipServer send
 * as FRIEND. They are read back through RecyclerView rows that row() lays out first. After each
 * step that passes through SIP, and before any assert reads the screen or the provider, the tests
 * call SipRuns.settle().
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.service.SipService;
import ru.torronor.torronor.adapters.ChatAdapter;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.rows;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * ME is the signed-in number and FRIEND is the buddy that every chat here is with; the other
     * number in the typing test stands for a different chat.
     */
    private static final String ME = "992900000001";
    private static final String FRIEND = "992900000002";

    /**
     * Robolectric's application; its content resolver reaches DBProvider, where setUp inserts rows
     * and the assertions count them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ISipService service;
    /**
     * Id of the buddy row inserted in setUp; each Chat row the helpers create points at it.
     */
    private long buddyId;

    @Before
    public void setUp() throws Exception {
        AppRuns.unbindable(AudioPlayService.class, DownloadFileService.class, UploadFileService.class);
        service = SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        ContentValues buddy = new ContentValues();
        buddy.put("phone_number", FRIEND);
        buddy.put("nickname", FRIEND);
        // The id is parsed from the URI the insert returns. Both columns hold FRIEND, so the
        // action bar title shows FRIEND whichever of the two the screen uses.
        buddyId = ContentUris.parseId(context.getContentResolver().insert(DBProvider.BUDDY_URI, buddy));
    }

    /** As ContactActivity.createChat does: the chat row, then the chat screen. */
    private ChatActivity openFromContact() {
        // Each call inserts a new chat row, so a test gets its own chat id.
        long chatId = ContentUris.parseId(context.getContentResolver().insert(DBProvider.CHAT_URI,
                new Chat(false, buddyId).getContentValues()));
        Activity contact = Robolectric.buildActivity(Activity.class).setup().get();
        // The screen is started through Interactions from a plain Activity, and the intent that
        // call recorded is the one opened, so the extras Interactions puts in are part of what is
        // tested.
        Interactions.openChatActivity(contact, chatId, false, true, null);
        return open(shadowOf(contact).getNextStartedActivity());
    }

    private ChatActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; the settle then lets the
        // screen finish loading before a test reads it.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        SipRuns.settle();
        return controller.get();
    }

    /** The list's row at the position, laid out as on a screen. */
    private View row(ChatActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.chat_recycler_view);
        // Without a measure and layout the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition returns null. A fixed 480 by 800 pixel area is used for
        // that.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 0 holds the newest message: after "mine" and then "from friend", the long-press
        // test finds "from friend" at 0 and "mine" at 1.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(ChatActivity activity, int position) {
        TextView text = row(activity, position).findViewById(R.id.content_view);
        // Non-breaking spaces become plain spaces and the ends are trimmed, so only the message's
        // words are compared.
        return text.getText().toString().replace('\u00A0', ' ').trim();
    }

    private int resource(View view, int id) {
        View v = view.findViewById(id);
        // ImageViews are judged by their drawable and other views by their background.
        // getCreatedFromResId gives the resource the drawable was loaded from, so asserts compare
        // R.drawable ids.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    private void type(ChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText(text);
        // With an empty text the tap still happens; anEmptyTextIsNotSent relies on this path.
        activity.findViewById(R.id.send_message).performClick();
        SipRuns.settle();
    }

    @Test
    public void aTypedTextIsShownAndGoesSentDeliveredRead() throws Exception {
        // FRIEND starts offline, so the sent message must stop at the sent icon until presence
        // turns on.
        SipServer.setPresence(FRIEND, false);
        ChatActivity activity = openFromContact();
        // The title carries two leading spaces before the number.
        assertEquals("  " + FRIEND, activity.getSupportActionBar().getTitle());
        type(activity, "hello");
        assertEquals("hello", SipServer.lastSentTo(FRIEND, 0));
        assertEquals("hello", text(activity, 0));
        assertEquals(R.drawable.ic_message_sent, resource(row(activity, 0), R.id.status));

        // Going online moves the status to delivered, and readBy then moves it to read. Each step
        // needs its own settle before the row is rebuilt.
        SipServer.setPresence(FRIEND, true);
        SipRuns.settle();
        assertEquals(R.drawable.ic_message_delivered, resource(row(activity, 0), R.id.status));
        SipServer.readBy(FRIEND);
        SipRuns.settle();
        assertEquals(R.drawable.ic_message_read, resource(row(activity, 0), R.id.status));
    }

    @Test
    public void aMessageFromThatNumberArrivesAndIsReadInTheOpenChat() throws Exception {
        ChatActivity activity = openFromContact();
        // smId is the server's id for the message; the last assert shows that an open chat marks
        // it read without any tap.
        long smId = SipServer.sendMessage(FRIEND, "hi there");
        SipRuns.settle();
        assertEquals("hi there", text(activity, 0));
        // content_view's grandparent is the bubble whose left edge is checked.
        View bubble = (View) row(activity, 0).findViewById(R.id.content_view).getParent().getParent();
        assertEquals(0, bubble.getLeft()); // an incoming message stands on the left
        assertTrue(SipServer.isRead(smId));
    }

    @Test
    public void theOtherSidesPresenceAndTypingShowInTheSubtitle() throws Exception {
        SipServer.setPresence(FRIEND, true);
        ChatActivity activity = openFromContact();
        assertEquals("  " + activity.getString(R.string.status_online), activity.getSupportActionBar().getSubtitle());
        // Typing from a number outside this chat must leave the subtitle at online, even after
        // three seconds of the main looper have run.
        SipServer.typing("992900000003", true); // another chat's number
        SipRuns.settle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("  " + activity.getString(R.string.status_online), activity.getSupportActionBar().getSubtitle());
        SipServer.typing(FRIEND, true);
        SipRuns.settle();
        // The typing text shows up later, so runUntil polls. contains is used instead of equals,
        // so the two leading spaces do not matter.
        AppRuns.runUntil("typing", () -> String.valueOf(activity.getSupportActionBar().getSubtitle())
                .contains(activity.getString(R.string.activity_chat_typing)));
        SipServer.typing(FRIEND, false);
        SipRuns.settle();
        // Typing set to false brings the online subtitle back right after the settle, with no
        // wait.
        assertEquals("  " + activity.getString(R.string.status_online), activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void myTypingIsToldToTheOtherSideUntilIStop() throws Exception {
        ChatActivity activity = openFromContact();
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText("h");
        SipRuns.settle();
        assertTrue(SipServer.isTypingTo(FRIEND));
        // With no further edits, the notice has to end by itself.
        AppRuns.runUntil("typing stopped", () -> !SipServer.isTypingTo(FRIEND));
    }

    @Test
    public void aStickerIsSentFromThePanel() throws Exception {
        ChatActivity activity = openFromContact();
        activity.findViewById(R.id.stickers).performClick();
        SipRuns.settle();
        // The sticker panel is a dialog; its content's first child is the grid of stickers.
        Dialog panel = ShadowDialog.getLatestDialog();
        ViewGroup grid = (ViewGroup) panel.findViewById(android.R.id.content);
        ((ViewGroup) grid.getChildAt(0)).getChildAt(3).performClick();
        SipRuns.settle();
        // Tapping child 3 sends sticker_pattern formatted with 3, so here the grid index and the
        // number sent match. The row then shows the sorry drawable and the panel closes.
        assertEquals(activity.getString(R.string.sticker_pattern, 3), SipServer.lastSentTo(FRIEND, 0));
        assertEquals(R.drawable.sorry, resource(row(activity, 0), R.id.content_view));
        assertFalse(panel.isShowing());
    }

    /** Long-presses the row and picks the context menu's item. */
    private void longPress(ChatActivity activity, int position, int itemId) {
        row(activity, position).findViewById(R.id.content_view).performLongClick();
        // The context menu is an AlertDialog list whose adapter items are MenuItems. The loop
        // matches by item id, so the test does not depend on the menu's order.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
            }
        }
        SipRuns.settle();
    }

    @Test
    public void aLongPressCopiesDeletesAndTellsInfo() throws Exception {
        ChatActivity activity = openFromContact();
        type(activity, "mine");
        SipServer.readBy(FRIEND);
        long smId = SipServer.sendMessage(FRIEND, "from friend");
        SipRuns.settle();
        // Position 0 is FRIEND's message, and copying it puts its text on the system clipboard.
        longPress(activity, 0, ChatActivity.ChatContextMenu.MENU_COPY);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("from friend", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Info on "mine" at position 1, which was sent and then read by FRIEND. The sent, submit
        // and read fields must each show a value other than "-".
        longPress(activity, 1, ChatActivity.ChatContextMenu.MENU_INFO);
        for (int id : new int[] {R.id.message_info_sent, R.id.message_info_submit, R.id.message_info_read}) {
            assertFalse("-".equals(((TextView) activity.findViewById(id)).getText().toString()));
        }
        // Back closes the info view, after which its fields are no longer found.
        activity.onBackPressed();
        SipRuns.settle();
        assertNull(activity.findViewById(R.id.message_info_sent));

        // Deleting FRIEND's message removes it at the server and removes its provider row, which
        // is found by sm_id.
        longPress(activity, 0, ChatActivity.ChatContextMenu.MENU_DELETE);
        assertFalse(SipServer.exists(smId));
        assertEquals(0, rows(DBProvider.MESSAGE_URI, "sm_id = ?", String.valueOf(smId)));
        // A message the server never answered is only here: it goes from here only.
        ContentValues local = new ContentValues();
        local.put("body", "local");
        local.put("buddy_to", buddyId);
        local.put("status", 0);
        local.put("GSM", 1);
        local.put("date", System.currentTimeMillis());
        context.getContentResolver().insert(DBProvider.MESSAGE_URI, local);
        // The row is dated now, so after a settle it is the newest one and stands at position 0.
        SipRuns.settle();
        assertEquals("local", text(activity, 0));
        // Deleting it leaves no "local" row, and "mine" moves back to position 0.
        longPress(activity, 0, ChatActivity.ChatContextMenu.MENU_DELETE);
        assertEquals(0, rows(DBProvider.MESSAGE_URI, "body = ?", "local"));
        assertEquals("mine", text(activity, 0));
    }

    @Test
    public void multiSelectDeletesSeveralEvenWhenAMessageArrivesMeanwhile() throws Exception {
        ChatActivity activity = openFromContact();
        long first = SipServer.sendMessage(FRIEND, "one");
        long second = SipServer.sendMessage(FRIEND, "two");
        SipRuns.settle();
        // action_edit shows a checkbox on each row.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        SipRuns.settle();
        ((CheckBox) row(activity, 0).findViewById(R.id.item_checkbox)).setChecked(true);
        ((CheckBox) row(activity, 1).findViewById(R.id.item_checkbox)).setChecked(true);
        // "three" arrives after the two checks and takes position 0, which pushes the checked rows
        // to 1 and 2. The delete must still take "one" and "two", so the selection follows the
        // messages, not their positions.
        SipServer.sendMessage(FRIEND, "three");
        SipRuns.settle();
        activity.getWindow().getDecorView().findViewById(R.id.action_delete).performClick();
        SipRuns.settle();
        assertFalse(SipServer.exists(first) || SipServer.exists(second));
        // Only "three" is left, and its checkbox is hidden because the delete also ends the
        // selection.
        assertEquals(1, rows(DBProvider.MESSAGE_URI, null));
        assertEquals("three", text(activity, 0));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.item_checkbox).getVisibility());
    }

    @Test
    public void deleteChatClearsItAndCloses() throws Exception {
        ChatActivity activity = openFromContact();
        type(activity, "bye");
        long smId = SipServer.sendMessage(FRIEND, "see you");
        SipRuns.settle();
        // Deleting the chat must clear the server's copy, every message row and the chat row, then
        // close the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete_chat));
        SipRuns.settle();
        assertTrue(activity.isFinishing());
        assertEquals(0, rows(DBProvider.MESSAGE_URI, null));
        assertFalse(SipServer.exists(smId));
        assertEquals(0, rows(DBProvider.CHAT_URI, null));
    }

    @Test
    public void spamIsReportedAndItsChatDeleted() throws Exception {
        ChatActivity activity = openFromContact();
        long smId = SipServer.sendMessage(FRIEND, "buy now");
        SipRuns.settle();
        // Reporting spam asks for confirmation; that dialog is the support library AlertDialog,
        // not the framework one the context menu uses.
        longPress(activity, 0, ChatActivity.ChatContextMenu.MENU_REPORT_SPAM);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SipRuns.settle();
        assertTrue(SipServer.isReportedSpam(smId));
        // After the confirm, the server has the report, a toast says so, the chat's messages are
        // gone and the screen finishes.
        assertEquals(activity.getString(R.string.activity_chat_spam_report), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(DBProvider.MESSAGE_URI, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReceivedMessageIsNotifiedAndTheTapOpensItsChat() throws Exception {
        // No chat screen is open, so the incoming message raises a notification.
        SipServer.sendMessage(FRIEND, "are you there?");
        SipRuns.settle();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The PendingIntent's saved intent opens the screen just as a tap on the notification
        // would.
        ChatActivity activity = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("are you there?", text(activity, 0));
        // Opening the chat clears its notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aLongPressOnSendSendsTheTextViaGsm() throws Exception {
        ChatActivity activity = openFromContact();
        ((EditText) activity.findViewById(R.id.message_edit_text)).setText("by sms");
        // A long click on send opens a list dialog, and its first item sends the text via GSM.
        activity.findViewById(R.id.send_message).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        SipRuns.settle();
        assertEquals("by sms", SipServer.lastSentTo(FRIEND, 0));
        // The row is stored with GSM = 1 and drawn on the GSM background for the user's own
        // messages.
        assertEquals(1, rows(DBProvider.MESSAGE_URI, "GSM = ?", "1"));
        assertEquals(R.drawable.bckg_chat_self_gsm, resource(row(activity, 0), R.id.background_message));
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        ChatActivity activity = openFromContact();
        // An empty text reaches neither the server nor the provider.
        type(activity, "");
        assertNull(SipServer.lastSentTo(FRIEND, 0));
        assertEquals(0, rows(DBProvider.MESSAGE_URI, null));
    }

    /** The chat screen as Interactions starts it, driven by its controller. */
    private ActivityController<ChatActivity> chat(long chatId, boolean viaGsm, String forward) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Interactions.openChatActivity(caller, chatId, viaGsm, false, forward);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup();
        SipRuns.settle();
        return controller;
    }

    private long chatRow() {
        return ContentUris.parseId(context.getContentResolver().insert(DBProvider.CHAT_URI,
                new Chat(false, buddyId).getContentValues()));
    }

    @Test
    public void aForwardGoesOnceAndANotSentOneWaits() throws Exception {
        long chatId = chatRow();
        // A forward opened with viaGsm set to true.
        ActivityController<ChatActivity> chat = chat(chatId, true, "pass it on");
        // A pause and resume must not send the forward a second time, so exactly one row holds its
        // text.
        chat.pause().resume();
        SipRuns.settle();
        assertEquals(1, rows(DBProvider.MESSAGE_URI, "body = ?", "pass it on"));
        chat.pause().stop().destroy();

        ContentValues unsent = new ContentValues();
        unsent.put("body", "later");
        unsent.put("buddy_to", buddyId);
        // Status 5 and GSM 0 make up the row that this test treats as not yet sent.
        unsent.put("status", 5);
        unsent.put("GSM", 0);
        context.getContentResolver().insert(DBProvider.MESSAGE_URI, unsent);
        // SipService can no longer be bound when the chat is reopened. The unsent row must still
        // be there once, neither doubled nor dropped.
        AppRuns.unbindable(SipService.class);
        chat(chatId, false, null);
        assertEquals(1, rows(DBProvider.MESSAGE_URI, "body = ?", "later"));
    }

    @Test
    public void earlyTypingIsDroppedAndTheDotsEndWithTheScreen() throws Exception {
        // Chat id 100 has no row yet. FRIEND's typing that arrives then must be dropped without
        // failing the screen.
        chat(100, false, null); // its chat row is not there yet
        SipServer.typing(FRIEND, true);
        SipRuns.settle();
        ActivityController<ChatActivity> chat = chat(chatRow(), false, null);
        SipServer.typing(FRIEND, true);
        SipRuns.settle();
        chat.pause().stop().destroy();
        // After destroy, the test writes its own subtitle. Three seconds of the main looper must
        // leave it as "closed", so no timer from the typing event rewrites it.
        chat.get().getSupportActionBar().setSubtitle("closed");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("closed", chat.get().getSupportActionBar().getSubtitle());
    }

    @Test
    public void aCancelledSwipeEnds() throws Exception {
        ChatActivity activity = openFromContact();
        SipServer.sendMessage(FRIEND, "one");
        SipRuns.settle();
        RecyclerView list = (RecyclerView) row(activity, 0).getParent();
        // DOWN at x 400, then MOVE and CANCEL at x 100, all at y 700: a drag of 300 pixels to the
        // left that is then cancelled.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 400 : 100, 700, 0));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // After a second the row's time view is back at alpha 0, so the cancelled swipe has fully
        // ended.
        assertEquals(0f, ((ChatAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0)).getTimeView().getAlpha(), 0f);
    }
}
