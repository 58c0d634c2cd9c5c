/*
 * Lists the app's users through a CursorLoader, returns the tapped user's contact id and number to
 * the caller, and finishes. The query helper, the loader id and NOT_REMOVED are package-visible,
 * so ChatBuddyActivity shows the same buddy list with the same loader.
 */
package ru.torronor.torronor;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import ru.torronor.torronor.adapters.BuddiesAdapter;
import ru.torronor.torronor.database.DBProvider;

/**
 * Picks one of the app's users, for a group's new participant: returns its contact id and
 * number (EXTRA_CONTACT_ID, EXTRA_CONTACT_NUMBER) with RESULT_OK.
 */
public class BuddiesActivity extends PermissionActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = BuddiesActivity.class.getSimpleName();

    public static final String EXTRA_CONTACT_ID = "BuddiesActivity.EXTRAS.contact_id";
    public static final String EXTRA_CONTACT_NUMBER = "BuddiesActivity.EXTRAS.contact_number";

    /**
     * Shared with ChatBuddyActivity, which runs this loader alongside its chats loader with id 1.
     */
    static final int LOADER_ID_BUDDIES = 0;
    // a buddy is one of the app's users until it is marked removed
    static final String NOT_REMOVED = "IFNULL(is_removed, 0) = 0";

    private BuddiesAdapter mBuddiesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddies);
        initToolbar(R.id.buddies_toolbar, R.string.add_participant).setDisplayShowTitleEnabled(false);
        mBuddiesAdapter = new BuddiesAdapter(this, new BuddiesAdapter.OnBuddyClickListener() {
            @Override
            public void onBuddyClick(long buddyId, long contactId, String number) {
                // The buddy id is not passed on; the caller gets only the contact id and the
                // number.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_CONTACT_ID, contactId)
                        .putExtra(EXTRA_CONTACT_NUMBER, number));
                finish();
            }
        });
        initList(R.id.buddies_list, mBuddiesAdapter);
        // initLoader reuses an existing loader across configuration changes, so the list is not
        // queried again on rotation.
        getLoaderManager().initLoader(LOADER_ID_BUDDIES, null, this);
    }

    /**
     * The app's users: buddies not marked removed, with their local contacts, by name.
     */
    static Loader<Cursor> createBuddiesLoader(PermissionActivity activity) {
        // IFNULL makes a buddy with a null is_removed count as present. Rows sort by the first
        // non-null of local nickname, nickname and phone number, so a buddy known only by number
        // sorts by that number.
        return new CursorLoader(activity, DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI, null, NOT_REMOVED, null,
                "COALESCE(local_contact_nickname, nickname, phone_number)");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createBuddiesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mBuddiesAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor from the adapter before the loader closes it.
        mBuddiesAdapter.swapCursor(null);
    }
}
