/*
 * End-to-end checks of group chats on the contact screen against SipServer. setUp signs ME in and
 * gives only ANN a name in the address book. It then creates "Team" on the server with ME, ANN and
 * BOB and has ANN post "hi", so the app learns of the group before any test runs. Each test opens
 * the screen with groupScreen() and acts through menu items, dialogs, row clicks or activity
 * results. SipRuns.settle() runs after every action, and only then does the test check the server,
 * the app's tables through column() or the visible text through shown().
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.services.GroupAvatarService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups on their contact screen: the group a message comes from, its participants, renaming,
 * adding, removing, leaving and its avatar, against the stand-in SIP server.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Only ANN is given a name in the address book, so BOB is listed by his bare number. ME is
     * counted among the participants but does not appear as a row.
     */
    private static final String ME = "992900000101", ANN = "992900000102", BOB = "992900000103";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The server's group id. It is sent to the screen as CONTACT_ID and bound to the single "?" in
     * every column() selection.
     */
    private long mGroup;
    /**
     * Kept so that a test can drive the screen's lifecycle (pause, resume) after groupScreen() has
     * built it.
     */
    private ActivityController<ContactActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        AddressBook.synced(1, ANN, "Ann Lee");
        // The group must exist on the server before ANN's message. The settle() that follows lets
        // the app store the chat and its participants.
        mGroup = SipServer.createGroup("Team", ME, ANN, BOB);
        SipServer.sendGroupMessage(ANN, mGroup, "hi");
        SipRuns.settle();
    }

    /** The group's screen, opened as the group chat opens it. */
    private ContactActivity groupScreen() {
        Intent intent = new Intent(mApp, ContactActivity.class);
        // The group id travels in the same extra as a contact id, and CONTACT_IS_GROUP marks it as
        // a group.
        intent.putExtra(ContactActivity.CONTACT_ID, mGroup);
        intent.putExtra(ContactActivity.CONTACT_IS_GROUP, true);
        // setup() runs create, start and resume. The settle() that follows lets the participant
        // list load before the test reads it.
        mScreen = Robolectric.buildActivity(ContactActivity.class, intent).setup();
        SipRuns.settle();
        return mScreen.get();
    }

    /** What the screen shows: title, participant count and the names listed. */
    private static String shown(Activity activity) {
        // Joins the toolbar title, the count text and each row's full name with ", ", e.g. "Team,
        // 3 participants, Ann Lee, 992900000103".
        StringBuilder shown = new StringBuilder(((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle())
                .append(", ").append(((TextView) activity.findViewById(R.id.layout_contact_list_amount_people)).getText());
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.layout_contact_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(", ").append(((TextView) list.getChildAt(i).findViewById(R.id.item_contact_all_full_name)).getText());
        }
        return shown.toString();
    }

    /**
     * Queries uri with mGroup bound to the selection's single "?" and joins the column's value
     * from every row with ", ". It gives "" when no row matches, which the leave test relies on.
     */
    private String column(android.net.Uri uri, String column, String selection) {
        Cursor c = mApp.getContentResolver().query(uri, null, selection, new String[]{String.valueOf(mGroup)}, null);
        StringBuilder values = new StringBuilder();
        while (c.moveToNext()) {
            values.append(values.length() > 0 ? ", " : "").append(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return values.toString();
    }

    @Test
    public void aGroupMessageCreatesTheGroupsChatWithItsNameAndParticipants() {
        // The chat row takes the group's name and its latest message from ANN's "hi".
        assertEquals("Team", column(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_URI, "chat_helper_contact_name2", "chat_group_id = ?"));
        assertEquals("hi", column(DBProvider.CHAT_PLUS_LOCAL_CONTACTS_URI, "chat_last_message", "chat_group_id = ?"));
        // The participants come back in creation order, ME first.
        assertEquals(ME + ", " + ANN + ", " + BOB,
                column(DBProvider.PARTICIPANTS_URI, "participant_buddy_number", "participant_group_id = ?"));
    }

    @Test
    public void theGroupsScreenListsItsParticipants() {
        // The count "3 participants" includes ME, but the rows list only Ann Lee and BOB.
        assertEquals("Team, 3 participants, Ann Lee, " + BOB, shown(groupScreen()));
    }

    @Test
    public void renamingChangesTheServersGroupAndTheScreen() {
        ContactActivity screen = groupScreen();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_change_group_name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Crew");
        // The positive button sends the rename. settle() has to run before the test can see the
        // name on the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SipRuns.settle();
        assertEquals("Crew", SipServer.groupName(mGroup));
        assertEquals("Crew, 3 participants, Ann Lee, " + BOB, shown(screen));
    }

    @Test
    public void aParticipantPickedFromBuddiesJoinsTheGroup() {
        ContactActivity screen = groupScreen();
        screen.findViewById(R.id.layout_add_contact_to_group).performClick();
        // Tapping "add contact" must start BuddiesActivity for a result. The test then plays that
        // activity's answer: contact id 9 and a number written with "+" and spaces.
        Intent buddies = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BuddiesActivity.class.getName(), buddies.getComponent().getClassName());
        shadowOf(screen).receiveResult(buddies, Activity.RESULT_OK, new Intent()
                .putExtra("BuddiesActivity.EXTRAS.contact_id", 9L).putExtra("BuddiesActivity.EXTRAS.contact_number", "+992 900 000 104"));
        SipRuns.settle();
        // The number "+992 900 000 104" is expected on the server and on the screen as digits
        // only, appended after the existing members.
        assertEquals(Arrays.asList(ME, ANN, BOB, "992900000104"), SipServer.groupMembers(mGroup));
        assertEquals("Team, 4 participants, Ann Lee, " + BOB + ", 992900000104", shown(screen));
    }

    @Test
    public void aRemovedParticipantLeavesTheGroupAndTheChatSaysSo() {
        ContactActivity screen = groupScreen();
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.layout_contact_list);
        // Row 1 is BOB, after Ann Lee at row 0. Clicking it opens a confirmation dialog, whose
        // positive button removes him.
        list.getChildAt(1).findViewById(R.id.item_contact_all_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SipRuns.settle();
        assertEquals(Arrays.asList(ME, ANN), SipServer.groupMembers(mGroup));
        assertEquals("Team, 2 participants, Ann Lee", shown(screen));
        // Removing BOB also adds a "left the group" notice to the group's messages.
        assertTrue(column(DBProvider.MESSAGE_URI, "body", "group_id = ?").contains(BOB + " left the group"));
    }

    @Test
    public void leavingTheGroupDropsItsChatAndTheServerForgetsMe() {
        ContactActivity screen = groupScreen();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_action_leave_group));
        SipRuns.settle();
        // Leaving closes the screen, takes ME off the server's member list and deletes both the
        // chat row and the group row.
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList(ANN, BOB), SipServer.groupMembers(mGroup));
        assertEquals("", column(DBProvider.CHAT_URI, "_id", "chat_group_id = ?"));
        assertEquals("", column(DBProvider.GROUP_URI, "_id", "_id = ?"));
        // A later message from ANN must not bring the chat back, because the server no longer
        // counts ME as a member.
        SipServer.sendGroupMessage(ANN, mGroup, "still there?");
        SipRuns.settle();
        assertEquals("", column(DBProvider.CHAT_URI, "_id", "chat_group_id = ?"));
    }

    @Test
    public void aPickedAvatarBecomesTheGroupsPhotoOnTheServer() {
        groupScreen();
        mScreen.pause().resume().pause(); // the avatar page in front of a screen that was back once
        // The avatar page sends the chosen file path in this broadcast to the paused screen.
        mApp.sendBroadcast(new Intent(ContactActivity.BROADCAST_GROUP_SET_AVATAR)
                .putExtra("CreateGroupActivity.group_photo_uri", "/sdcard/team.jpg"));
        SipRuns.settle();
        List<Intent> starts = new ArrayList<>();
        // Drains every started service and keeps only the GroupAvatarService starts. Because of
        // the assertion below, the screen, though resumed twice, may start the upload only once
        // per broadcast.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(GroupAvatarService.class.getName())) {
                starts.add(started);
            }
        }
        assertEquals(1, starts.size());
        // Robolectric does not run started services by itself, so the captured intent is replayed
        // through create() and startCommand(flags 0, startId 1).
        Robolectric.buildService(GroupAvatarService.class, starts.get(0)).create().startCommand(0, 1);
        SipRuns.settle();
        assertEquals("file:///sdcard/team.jpg", SipServer.groupPhoto(mGroup));
        assertEquals("file:///sdcard/team.jpg", column(DBProvider.GROUP_URI, "group_photo", "_id = ?"));
    }

    @Test
    public void aNumberAlreadyInTheGroupIsNotAddedAgain() {
        ContactActivity screen = groupScreen();
        screen.findViewById(R.id.layout_add_contact_to_group).performClick();
        // The result holds BOB's number with a leading "+" and no contact id, and it must still be
        // recognised as a current member.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("BuddiesActivity.EXTRAS.contact_number", "+" + BOB));
        SipRuns.settle();
        assertEquals(mApp.getString(R.string.activity_apply_group_add_participant_already_added), ShadowToast.getTextOfLatestToast());
        // The member list stays exactly ME, ANN, BOB, with no duplicate BOB added.
        assertEquals(Arrays.asList(ME, ANN, BOB), SipServer.groupMembers(mGroup));
    }
}
