/*
 * Robolectric tests that drive the SIP service started in setUp against the SipServer stub, and
 * check the results in four places: broadcasts recorded by the application's shadow, rows read
 * back through DBProvider URIs, posted notifications, and the stub's own state. The tests that act
 * on the service or the stub call SipRuns.settle() before asserting. The helpers return the first
 * or last broadcast of an action, and open a message cursor already positioned on its first row.
 */
package ru.torronor.sip;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.pjsip.pjsua.torronor_message_status;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.List;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.service.impl.SipCallSessionImpl;
import ru.torronor.sip.utils.CallLogHelper;
import ru.torronor.torronor.AppRuns;
import ru.torronor.torronor.SipRuns;
import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    /**
     * Three numbers: ME is the account on this device, FRIEND and OTHER are peers.
     */
    private static final String ME = "992900000001";
    private static final String FRIEND = "992900000002";
    private static final String OTHER = "992900000003";

    private final Context context = RuntimeEnvironment.getApplication();
    private ISipService service;

    @Before
    public void setUp() {
        service = SipRuns.startSipService();
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the last matching intent in recorded order. When an action is broadcast repeatedly, as
     * with presence, the newest extras win.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private int registerSip(long id) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, id),
                new String[] {"register_sip"}, null, null, null);
        // Assumes the account row exists. The result of moveToFirst is not checked.
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    @Test
    public void aNewNumberIsConfirmedOnlyWithTheCodeTheServerSent() throws Exception {
        SipProfile account = new SipProfile(ME, "pass");
        // Inserting the account through the provider is what starts registration, which the
        // NEED_CONFIRMATION broadcast then shows.
        Uri uri = context.getContentResolver().insert(DBProvider.ACCOUNT_URI, account.getDbContentValues());
        SipRuns.settle();
        long id = ContentUris.parseId(uri);
        assertTrue(broadcastSent("ru.torronor.sip.registration.action.NEED_CONFIRMATION"));
        String code = SipServer.confirmationCode(ME);
        assertEquals(4, code.length());

        // Picks a code guaranteed to differ from the real one. If the server sent "0000" the test
        // sends "1111", otherwise it sends "0000".
        String wrong = code.equals("0000") ? "1111" : "0000";
        service.setRegistrationCodec(wrong, "device", (int) id);
        SipRuns.settle();
        assertFalse(broadcastSent("ru.torronor.sip.registration.action.SUCCESS"));
        // A rejected code must leave register_sip at 0. Only the correct code below sets it to 1.
        assertEquals(0, registerSip(id));

        service.setRegistrationCodec(code, "device", (int) id);
        SipRuns.settle();
        assertTrue(broadcastSent("ru.torronor.sip.registration.action.SUCCESS"));
        assertEquals(1, registerSip(id));
    }

    private Cursor message(String selection, String... args) {
        Cursor c = context.getContentResolver().query(DBProvider.MESSAGE_URI,
                new String[] {"sm_id", "status", "body", "buddy_from"}, selection, args, null);
        // Fails the test if no row matches. The caller reads columns by index (0 sm_id, 1 status,
        // 2 body, 3 buddy_from) and must close the cursor.
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void aSentMessageGetsItsServerIdAndIsDeliveredThenRead() throws Exception {
        SipProfile account = SipRuns.registeredAccount(service, ME);
        service.sendMessage("hello", FRIEND, (int) account.id, false);
        SipRuns.settle();
        Cursor c = message("body = ?", "hello");
        long smId = c.getLong(0);
        // A positive sm_id shows the server assigned its own id to the outgoing message.
        assertTrue(smId > 0);
        assertEquals(torronor_message_status.MSG_STATUS_DELIVERED.swigValue(), c.getInt(1));
        c.close();
        assertEquals("hello", SipServer.lastSentTo(FRIEND, 0));

        SipServer.readBy(FRIEND);
        SipRuns.settle();
        // The row is found again by its server id, so the read receipt updated the same row rather
        // than adding a new one.
        c = message("sm_id = ?", String.valueOf(smId));
        assertEquals(torronor_message_status.MSG_STATUS_READ.swigValue(), c.getInt(1));
        c.close();
    }

    @Test
    public void aReceivedMessageIsStoredCountedAndNotified() throws Exception {
        SipProfile account = SipRuns.registeredAccount(service, ME);
        // The host's launcher: a home screen and its badge receiver.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        // The chained assignment gives the activity the same name as its package.
        launcher.activityInfo.packageName = launcher.activityInfo.name = "org.example.launcher";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        long smId = SipServer.sendMessage(FRIEND, "hi there");
        SipRuns.settle();
        // The default of 0 means a badge broadcast without a count fails, instead of passing by
        // accident.
        assertEquals(1, lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", 0));

        Cursor c = message("sm_id = ?", String.valueOf(smId));
        assertEquals("hi there", c.getString(2));
        // buddy_from of the message row is the key used to find its chat in the chat table.
        long buddy = c.getLong(3);
        c.close();
        c = context.getContentResolver().query(DBProvider.CHAT_URI, new String[] {"_count"}, "chat_buddy_id = ?",
                new String[] {String.valueOf(buddy)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals(FRIEND, lastBroadcast("ru.torronor.sip.service.MESSAGE_RECEIVED").getStringExtra("sender"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Marking the chat as read must propagate to the server copy of the message.
        service.notifyMessageRead((int) account.id, buddy, 0);
        SipRuns.settle();
        assertTrue(SipServer.isRead(smId));
    }

    @Test
    public void aMessageFromANumberWithAPlusKeepsOneChat() throws Exception {
        SipRuns.registeredAccount(service, ME);
        SipServer.sendMessage("+" + FRIEND, "hi");
        SipRuns.settle();
        // A message from "+" plus FRIEND's number must result in exactly one chat row in total.
        assertEquals(1, AppRuns.rows(DBProvider.CHAT_URI, null));
    }

    @Test
    public void aSyncLeavesNoCursorOpen() throws Exception {
        SipProfile account = SipRuns.registeredAccount(service, ME);
        service.sendMessage("hello", FRIEND, (int) account.id, false);
        SipRuns.settle();
        // Resets the close guard after the setup traffic, so only cursors leaked by the sync and
        // the read receipt are counted.
        ShadowCloseGuard.reset();
        SipServer.syncMessage(FRIEND, "missed");
        SipServer.readBy(FRIEND);
        SipRuns.settle();
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void aLiveMessageDuringASyncKeepsTheSyncedChats() throws Exception {
        SipProfile account = SipRuns.registeredAccount(service, ME);
        SipServer.syncMessage(FRIEND, "missed");
        // A live message from OTHER arrives after the synced one. After the outgoing send below,
        // exactly one chat must still show "missed" as its last message.
        SipServer.sendMessage(OTHER, "live");
        service.sendMessage("ends the sync", OTHER, (int) account.id, false);
        SipRuns.settle();
        assertEquals(1, AppRuns.rows(DBProvider.CHAT_URI, "chat_last_message = ?", "missed"));
    }

    @Test
    public void aCallFromAPlainNumberIsLogged() {
        SipCallSessionImpl call = new SipCallSessionImpl();
        call.setRemoteContact(FRIEND);
        // The call is built directly, with no service round trip. Its log values must name the
        // caller by the plain number.
        assertEquals(FRIEND, CallLogHelper.logValuesForCall(context, call, 0).getAsString(CallLog.Calls.CACHED_NAME));
    }

    @Test
    public void typingAndPresenceOfTheOtherSideReachTheChat() throws Exception {
        SipRuns.registeredAccount(service, ME);
        SipServer.typing(FRIEND, true);
        SipServer.setPresence(FRIEND, false);
        service.subscribeToUser(1, FRIEND);
        SipRuns.settle();
        Intent typing = lastBroadcast("ChatActivity.broadcast.typing");
        // The default of 0 means only an explicit typing value of 1 passes.
        assertEquals(1, typing.getIntExtra("ChatActivity.EXTRAS.typing", 0));
        assertTrue(typing.getStringExtra("ChatActivity.EXTRAS.contact_typing").contains(FRIEND));
        // While FRIEND is offline, the status extra is positive.
        assertTrue(lastBroadcast("ChatActivity.broadcast.permission").getLongExtra("ChatActivity.EXTRAS.status", 0) > 0);

        SipServer.setPresence(FRIEND, true);
        SipRuns.settle();
        // The default of −1 means a missing extra fails, so a status of 0 must actually have been
        // sent once FRIEND is online.
        assertEquals(0, lastBroadcast("ChatActivity.broadcast.permission").getLongExtra("ChatActivity.EXTRAS.status", -1));

        service.typing(FRIEND, 0, 1);
        SipRuns.settle();
        // Typing sent by the service must reach the stub as typing to FRIEND.
        assertTrue(SipServer.isTypingTo(FRIEND));
    }

    @Test
    public void deletingAMessageOnTheServerRemovesItsRow() throws Exception {
        SipRuns.registeredAccount(service, ME);
        long smId = SipServer.sendMessage(FRIEND, "to delete");
        SipRuns.settle();
        service.deleteMessage(smId, 0, 0, 0);
        SipRuns.settle();
        Cursor c = context.getContentResolver().query(DBProvider.MESSAGE_URI, null, "sm_id = ?",
                new String[] {String.valueOf(smId)}, null);
        // The cursor is checked for null before its count, so a failed query fails the test here.
        assertNotNull(c);
        assertEquals(0, c.getCount());
        c.close();
        // The delete must remove the server's copy as well as the local row.
        assertFalse(SipServer.exists(smId));
    }
}
