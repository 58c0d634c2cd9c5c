/*
 * Drives MainActivity under Robolectric against a signed-in SipService and the test SIP server,
 * checking the chats, contacts and calls tabs, the dialer, the widget entry and the options menu.
 * setUp fills a fake address book with Anna, who has two numbers, and Boris. It then signs in ME
 * and syncs the book, so every test opens on that state. Each test first makes server-side events
 * such as messages or calls, then settles the SIP threads and loopers, opens the activity through
 * open, and reads the lists' rows by adapter position. A tap is checked either by the class and
 * extras of the next started activity or by the database rows it leaves.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

import ru.torronor.sip.service.ISipService;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.services.ServiceHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.list;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The signed-in user's number. ANNA and BORIS are put in the address book in setUp; STRANGER
     * never is, so screens can only show it as a bare number.
     */
    private static final String ME = "992900000001";
    private static final String ANNA = "992901112233";
    private static final String BORIS = "992904445566";
    private static final String STRANGER = "992900000009";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Binder of the SipService started by SipRuns.signedIn, used by the call tests to place calls
     * as the user would.
     */
    private ISipService service;
    /**
     * Kept as a field so a test can add more address-book entries after setUp and sync again.
     */
    private AddressBook book;

    @Before
    public void setUp() throws Exception {
        // the address book, as the sync and the call log's lookup ask it
        book = AddressBook.install();
        // Anna gets two phone numbers, yet the contacts list is expected to show her in a single
        // row.
        book.add("Anna Petrova", Phone.CONTENT_ITEM_TYPE, ANNA, Phone.CONTENT_ITEM_TYPE, "992901112234");
        book.add("Boris", Phone.CONTENT_ITEM_TYPE, BORIS);
        // Grants these three permissions, starts SipService and registers ME before the book is
        // synced.
        service = SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO);
        // as registration leaves it: the address book copied into local_contacts
        ServiceHelper.getInstance().syncBook(true);
        AppRuns.runStartedServices();
    }

    /**
     * setup() takes the activity through create, start and resume. The settle after it lets loader
     * results and server replies reach the screen before the test reads it.
     */
    private MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        SipRuns.settle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes one started intent, so consecutive calls check consecutive starts in
     * order. It returns the intent so callers can read its extras.
     */
    private Intent nextStarted(MainActivity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aReceivedMessagesChatIsListedWithItsCounterAndOpens() throws Exception {
        // A message from a number outside the address book creates a chat that has only the number
        // as its name.
        SipServer.sendMessage(STRANGER, "hi there");
        SipRuns.settle();
        MainActivity activity = open(new Intent(context, MainActivity.class));

        // Row 0 of the one-row chats list is the stranger's chat, and its counter reads 1 after
        // the single message.
        View row = list(activity, R.id.main_chats, 1).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(STRANGER, text(row, R.id.item_chat_name));
        assertEquals("hi there", text(row, R.id.item_chat_last_message));
        assertEquals("1", text(row, R.id.item_chat_count));
        row.performClick();
        // The first row of the chat table is the only chat, so its _id is the id the tap must pass
        // to ChatActivity.
        Cursor c = context.getContentResolver().query(DBProvider.CHAT_URI, new String[] {"_id"}, null, null, null);
        c.moveToFirst();
        assertEquals(c.getLong(0), nextStarted(activity, ChatActivity.class).getLongExtra(ChatActivity.EXTRA_CHAT_ID, 0));
        c.close();
    }

    @Test
    public void theContactsFilterToTheAppsUsersAndATapOpensTheContact() throws Exception {
        // Anna's message makes her known as a user of the app, which the users filter below relies
        // on.
        SipServer.sendMessage(ANNA, "I use it too");
        SipRuns.settle();
        // Boris is written as a buddy with is_removed set. He still appears among all contacts but
        // is left out of the users filter.
        ContentValues removed = new ContentValues();
        removed.put("phone_number", BORIS);
        removed.put("nickname", "Boris");
        removed.put("is_removed", 1);
        context.getContentResolver().insert(DBProvider.BUDDY_URI, removed);
        MainActivity activity = open(new Intent(context, MainActivity.class));
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // the filter tabs, then Anna (once for her two numbers) and Boris
        RecyclerView contacts = list(activity, R.id.main_contacts, 3);
        // Row 0 holds the filter tabs, row 1 Anna and row 2 Boris, so position 2 is Boris.
        assertEquals("Boris", text(contacts.findViewHolderForAdapterPosition(2).itemView, R.id.item_contact_all_full_name));

        // the app's users: Anna, not Boris, who left it
        ((TabLayout) contacts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tabs_dials)).getTabAt(1).select();
        // With the users filter on, only two rows remain: the filter tabs, and Anna at position 1
        // with her app-user mark visible.
        View anna = list(activity, R.id.main_contacts, 2).findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Anna Petrova", text(anna, R.id.item_contact_all_full_name));
        assertEquals(View.VISIBLE, anna.findViewById(R.id.item_contact_torronor_mark).getVisibility());
        anna.performClick();
        // The tap passes Anna's contact id, which is expected to be 1.
        assertEquals(1, nextStarted(activity, ContactActivity.class).getLongExtra(ContactActivity.CONTACT_ID, 0));
    }

    @Test
    public void aResetOfTheContactsLoaderEmptiesTheList() throws Exception {
        MainActivity activity = open(new Intent(context, MainActivity.class));
        list(activity, R.id.main_contacts, 3);
        // Resetting the loader drops the contact rows, and only the single filter-tabs row stays
        // in the list.
        activity.getLoaderManager().destroyLoader(1); // the contacts' loader
        assertEquals(1, list(activity, R.id.main_contacts, 1).getChildCount());
    }

    @Test
    public void theContactsFollowTheSortOrderChosenInTheSettings() throws Exception {
        // A third contact is added and synced the same way as in setUp, giving four rows: the
        // filter tabs and three contacts.
        book.add("\u0412\u0435\u0440\u0430", Phone.CONTENT_ITEM_TYPE, "992905556677");
        ServiceHelper.getInstance().syncBook(true);
        AppRuns.runStartedServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (String order : new String[] {"en", "ru"}) {
            Preferences.setPrefSortOrder(context, order);
            // The order is changed while the activity is running; pause then resume is the step
            // after which the list is expected to follow it.
            controller.pause().resume();
            SipRuns.settle();
            RecyclerView contacts = list(controller.get(), R.id.main_contacts, 4);
            // Under ru the added name comes first, at position 1. Under en it comes after Anna and
            // Boris, at position 3.
            View vera = contacts.findViewHolderForAdapterPosition(order.equals("ru") ? 1 : 3).itemView;
            // The order string is the assertion message, so a failure names the pass that broke.
            assertEquals(order, "\u0412\u0435\u0440\u0430", text(vera, R.id.item_contact_all_full_name));
        }
    }

    @Test
    public void theWidgetsMissedCallsOpenTheCallsTab() throws Exception {
        // Creates a widget instance from R.layout.widget and taps its missed-calls count. The
        // intent that this starts is the one opened below.
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(Widget.class, R.layout.widget);
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget)
                .findViewById(R.id.widget_missed_dials_amount).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        MainActivity activity = open(intent);
        // Position 2 is the calls tab: the calls list shows and the chats list is hidden.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_calls).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_chats).getVisibility());
    }

    @Test
    public void theDialerBuildsTheNumberDeletesADigitAndCalls() throws Exception {
        // EXTRA_CALLS_TAB makes the activity open straight on the calls tab with its dialer.
        MainActivity activity = open(new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_CALLS_TAB, true));
        // Thirteen presses build 9929044455667. The delete press below drops the trailing 7,
        // leaving 992904445566, which is BORIS.
        int[] keys = {R.id.button9, R.id.button9, R.id.button2, R.id.button9, R.id.button0, R.id.button4, R.id.button4,
                R.id.button4, R.id.button5, R.id.button5, R.id.button6, R.id.button6, R.id.button7};
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
        activity.findViewById(R.id.button_delete).performClick();
        assertEquals(BORIS, ((TextView) activity.findViewById(R.id.main_dialer_number)).getText().toString());

        // Dialing places the call through the service. The server then hangs it up, so a finished
        // call is written to the call log.
        activity.findViewById(R.id.button_dial).performClick();
        SipRuns.settle();
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        Cursor c = context.getContentResolver().query(DBProvider.CALLLOG_URI, new String[] {"number"}, null, null, null);
        c.moveToFirst();
        // The call log stores a full SIP URI built from the dialled digits, not the bare number.
        assertEquals("<sip:" + BORIS + "@sip.torronor.ru>", c.getString(0));
        c.close();
    }

    @Test
    public void theCallLogListsACallAndATapOpensTheContact() throws Exception {
        // An outgoing call to Anna's number lands in the call log, and the log shows it under her
        // address-book name.
        service.makeCall(ANNA, 1, false);
        SipRuns.settle();
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        MainActivity activity = open(new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_CALLS_TAB, true));

        View row = list(activity, R.id.main_call_logs, 1).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Anna Petrova", text(row, R.id.recent_phone_number));
        // The expected type text is read from the outgoing-call string resource, so the check
        // follows the app's own wording.
        assertEquals(context.getString(R.string.contact_dials_type_outgoing), text(row, R.id.recent_call_type));
        row.findViewById(R.id.recent_call_layout).performClick();
        assertEquals(1, nextStarted(activity, ContactActivity.class).getLongExtra(ContactActivity.CONTACT_ID, 0));
    }

    @Test
    public void theMenuOpensTheProfileAndTheSettings() throws Exception {
        MainActivity activity = open(new Intent(context, MainActivity.class));
        // The menu items are fed straight to onOptionsItemSelected. The two starts are then
        // checked in the order they were queued.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        nextStarted(activity, ProfileActivity.class);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        nextStarted(activity, SettingsActivity.class);
    }

    @Test
    public void aStrangersCallFillsTheDialerWhichALongDeleteClears() throws Exception {
        // A call to a number that is not in the address book, so its log row shows the raw number.
        service.makeCall(STRANGER, 1, false);
        SipRuns.settle();
        SipServer.hangup(SipServer.lastCallId());
        SipRuns.settle();
        MainActivity activity = open(new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_CALLS_TAB, true));
        TextView number = activity.findViewById(R.id.main_dialer_number);

        View row = list(activity, R.id.main_call_logs, 1).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(STRANGER, text(row, R.id.recent_phone_number));
        // Tapping a row that has no contact fills the dialer with its number.
        row.findViewById(R.id.recent_call_layout).performClick();
        assertEquals(STRANGER, number.getText().toString());
        // A long press on delete clears the whole number. A further short press on the now empty
        // number leaves it empty.
        activity.findViewById(R.id.button_delete).performLongClick();
        assertEquals("", number.getText().toString());
        activity.findViewById(R.id.button_delete).performClick();
        assertEquals("", number.getText().toString());
    }
}
