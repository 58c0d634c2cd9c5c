/*
 * Tests the two pick-from-a-list screens the app starts for a result. One is the forward-target
 * picker reached from a chat message's menu; the other is the participant picker reached from a
 * group's contact screen. Each test seeds chats or buddies through the test server or the buddy
 * table, then drives the caller to start the picker. pick runs the picker, taps the row with the
 * wanted name and hands the result back to the caller. Outcomes are checked on the server, through
 * messages sent and group members, and in the chat table.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.torronor.sip.service.ISipService;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.list;

/** The forward picker (ChatBuddyActivity) and the participant picker (BuddiesActivity). */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * ME signs in; FRIEND and OTHER are the numbers that write messages or get picked.
     */
    private static final String ME = "992900000001";
    private static final String FRIEND = "992900000002";
    private static final String OTHER = "992900000003";

    private final Context context = RuntimeEnvironment.getApplication();
    private ISipService service;

    @Before
    public void setUp() throws Exception {
        AppRuns.unbindable(AudioPlayService.class, DownloadFileService.class, UploadFileService.class);
        service = SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Returns the chat _id for the number from the chat-plus-contacts view, or 0 when no row
     * matches. The last test relies on that 0 to tell whether a chat was created.
     */
    private long chatOf(String number) {
        Cursor c = context.getContentResolver().query(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_ID_URI, null,
                "phone_number = ?", new String[] {number}, null);
        long id = c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : 0;
        c.close();
        return id;
    }

    /**
     * Starts the activity that the caller started for a result, lets the user tap the row showing
     * the name, and gives the result back to the caller.
     */
    private static void pick(Activity caller, Class<? extends Activity> picker, int listId, int rows, int nameId,
                             String name) throws Exception {
        // Consumes the caller's latest for-result start and fails unless it targets the expected
        // picker.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(picker.getName(), started.intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(picker, started.intent).setup().get();
        RecyclerView list = list(activity, listId, rows);
        // Each row whose name view matches is clicked. The tests give names that match exactly one
        // row.
        for (int i = 0; i < rows; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(nameId)).getText().toString())) {
                row.performClick();
            }
        }
        // A pick must finish the picker. Its result code and intent then go to the caller, and
        // settle lets the sends they trigger reach the server.
        assertTrue(activity.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        SipRuns.settle();
    }

    /** The user opens the number's chat, long-presses its message and chooses Forward in its menu. */
    private ChatActivity forwardFirstMessageOf(String number) throws Exception {
        // Opens the chat by the id chatOf finds. That chat holds one message, which is the row
        // long-pressed.
        Intent intent = new Intent(context, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT_ID, chatOf(number));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        SipRuns.settle();
        list(chat, R.id.chat_recycler_view, 1).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long press shows an AlertDialog. Its items are matched against the Forward string,
        // so the step does not depend on item order.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (context.getString(R.string.chat_context_forward).equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        return chat;
    }

    @Test
    public void aMessageIsForwardedToTheChatPickedInThePicker() throws Exception {
        // Two incoming messages make two chats, so the chat picker lists two rows and OTHER is
        // chosen.
        SipServer.sendMessage(FRIEND, "forward me");
        SipServer.sendMessage(OTHER, "hello");
        SipRuns.settle();
        ChatActivity chat = forwardFirstMessageOf(FRIEND);
        pick(chat, ChatBuddyActivity.class, R.id.buddies_chats, 2, R.id.item_chat_name, OTHER);

        // The forwarded text is the newest message sent to OTHER, and the caller then opens
        // OTHER's chat.
        assertEquals("forward me", SipServer.lastSentTo(OTHER, 0));
        assertEquals(chatOf(OTHER), shadowOf(chat).getNextStartedActivity().getLongExtra(ChatActivity.EXTRA_CHAT_ID, 0));
    }

    @Test
    public void anAppUserPickedInBuddiesJoinsTheGroup() throws Exception {
        // Team starts with ME and FRIEND. OTHER's message makes OTHER known to the app, and the
        // picker is expected to offer just one row.
        long group = SipServer.createGroup("Team", ME, FRIEND);
        SipServer.sendMessage(OTHER, "count me in");
        SipRuns.settle();
        Intent intent = new Intent(context, ContactActivity.class).putExtra(ContactActivity.CONTACT_ID, group)
                .putExtra(ContactActivity.CONTACT_IS_GROUP, true);
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
        SipRuns.settle();
        // Tapping add-to-group starts BuddiesActivity for a result. Picking OTHER must end with
        // OTHER among the group's members on the server.
        contact.findViewById(R.id.layout_add_contact_to_group).performClick();
        pick(contact, BuddiesActivity.class, R.id.buddies_list, 1, R.id.item_contact_all_full_name, OTHER);

        assertTrue(SipServer.groupMembers(group).contains(OTHER));
    }

    /**
     * Writes a buddy row straight into the table. An isRemoved of 1 marks a buddy who has left the
     * app.
     */
    private void buddy(String number, String nickname, int isRemoved) {
        ContentValues cv = new ContentValues();
        cv.put("phone_number", number);
        cv.put("nickname", nickname);
        cv.put("is_removed", isRemoved);
        context.getContentResolver().insert(DBProvider.BUDDY_URI, cv);
    }

    @Test
    public void aMessageForwardedToAnAppUserStartsTheirChatAndRemovedBuddiesAreNotOffered() throws Exception {
        // Olga is an active buddy with no chat yet. The removed buddy must not be offered, so the
        // list holds two rows.
        buddy(OTHER, "Olga", 0);
        buddy("992900000004", "Gone", 1);
        SipServer.sendMessage(FRIEND, "forward me");
        SipRuns.settle();
        ChatActivity chat = forwardFirstMessageOf(FRIEND);
        // the friend who wrote, and Olga
        pick(chat, ChatBuddyActivity.class, R.id.buddies_list, 2, R.id.item_contact_all_full_name, "Olga");

        assertEquals("forward me", SipServer.lastSentTo(OTHER, 0));
        // A chat for OTHER exists only after the forward, since chatOf returns 0 when there is
        // none.
        assertTrue(chatOf(OTHER) > 0);
    }
}
