/*
 * Drives the black list from the settings screen. A signed-in service blocks three numbers: ANN,
 * named through a synced address-book contact; BOB, known only by a buddy nickname; and CAT, known
 * nowhere. The settings button must then open BlackListActivity. Its rows show ANN's contact name,
 * BOB's nickname and CAT's bare number, in that order. Sticky headers are checked on the adapter
 * directly, and row clicks on the views it produced.
 */
package ru.torronor.torronor.black_list;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.torronor.sip.service.ISipService;
import ru.torronor.torronor.AddressBook;
import ru.torronor.torronor.ContactActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.SettingsActivity;
import ru.torronor.torronor.SipRuns;
import ru.torronor.torronor.adapters.BlackListAdapter;
import ru.torronor.torronor.database.DBProvider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackListActivityTest {

    private static final String ME = "992900000301", ANN = "992900000302", BOB = "992900000303", CAT = "992900000304";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowTheBlockedNumbersWithTheirNames() throws Exception {
        ISipService service = SipRuns.signedIn(ME, Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        // ANN gets its name only from the synced address book, with contact id 1; that id is what
        // its row must later pass to ContactActivity.
        AddressBook.synced(1, ANN, "Ann Lee");
        // BOB exists only as a buddy row with a nickname and no local contact.
        ContentValues bob = new ContentValues();
        bob.put("phone_number", BOB);
        bob.put("nickname", "Bob");
        mApp.getContentResolver().insert(DBProvider.BUDDY_URI, bob);
        // CAT has no name anywhere, so its row must fall back to the number itself.
        for (String number : new String[]{ANN, BOB, CAT}) {
            service.addUserToBlackList(number);
        }
        SipRuns.settle();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SipRuns.settle();
        settings.findViewById(R.id.settings_get_black_list).performClick();
        SipRuns.settle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(BlackListActivity.class.getName(), started.getComponent().getClassName());
        BlackListActivity blackList = Robolectric.buildActivity(BlackListActivity.class, started).setup().get();
        SipRuns.settle();

        assertEquals(mApp.getString(R.string.settings_black_list),
                ((TextView) blackList.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView rows = (RecyclerView) blackList.findViewById(R.id.black_list_recycler_view);
        List<String> names = new ArrayList<>();
        // Starts at child 1, so child 0 is left out of the names compared below. Adapter position
        // 1 is ANN's row, as getHeaderId(1) confirms.
        for (int i = 1; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_contact_all_full_name)).getText().toString());
        }
        assertEquals(Arrays.asList("Ann Lee", "Bob", CAT), names);
        BlackListAdapter adapter = (BlackListAdapter) rows.getAdapter();
        // The header holder is created and bound by hand for position 2, BOB's row.
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(rows);
        adapter.onBindHeaderViewHolder(header, 2); // Bob: no local name
        assertEquals("#", ((TextView) header.itemView).getText().toString());
        // Header ids are characters. ANN's local name gives its first letter, while BOB, named
        // only through the buddy table, falls under '#'.
        assertEquals('#', adapter.getHeaderId(2));
        assertEquals('A', adapter.getHeaderId(1));
        // Both the row body and the avatar of ANN's row must open ContactActivity. That queues two
        // intents, which the loop below takes in turn.
        rows.getChildAt(1).findViewById(R.id.item_contact_all_layout).performClick();
        rows.getChildAt(1).findViewById(R.id.item_contact_all_avatar).performClick();
        for (int i = 0; i < 2; i++) { // Ann's screen, where she can be unblocked
            started = shadowOf(mApp).getNextStartedActivity();
            assertEquals(ContactActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(1L, started.getLongExtra(ContactActivity.CONTACT_ID, 0));
        }
    }
}
