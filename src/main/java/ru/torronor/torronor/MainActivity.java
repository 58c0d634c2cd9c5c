/*
 * Shows three panes, chats, contacts and calls, each a list fed by its own CursorLoader over a
 * DBProvider URI. onCreateLoader builds each query from the loader id, and swapCursor hands the
 * result to the matching adapter. The contacts loader is restarted when the filter changes and on
 * every resume, so mAppUsersOnly and the sort preference are read again. The dialpad and call bar
 * edit the number field, and a call goes through SipService, which is bound in onCreate, once the
 * three call permissions are granted.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.adapters.AllContactsAdapter;
import ru.torronor.torronor.adapters.CallLogAdapter;
import ru.torronor.torronor.adapters.ChatsAdapter;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.widgets.DialerCallBar;
import ru.torronor.torronor.widgets.Dialpad;

/**
 * The main screen: three tabs over the chats, the contacts (all or the app's users only) and the
 * calls (the call log over the dialer). The widget opens it on the calls tab with
 * EXTRA_CALLS_TAB.
 */
public class MainActivity extends PermissionActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * When true in the starting intent, onCreate selects the calls tab instead of the first one.
     */
    public static final String EXTRA_CALLS_TAB = "main.activity.calls.tab";

    /**
     * Position of the calls tab: the third addTab below, and index 2 in mTabViews.
     */
    private static final int TAB_CALLS = 2;
    /**
     * Loader ids. onCreateLoader and swapCursor treat any id other than chats or contacts as the
     * call log, so only these three values may be used.
     */
    private static final int LOADER_ID_CHATS = 0;
    private static final int LOADER_ID_CONTACTS = 1;
    private static final int LOADER_ID_CALL_LOGS = 2;
    /**
     * Matched in onRequestPermissionsResult to place the call that was waiting for
     * CALL_PERMISSIONS.
     */
    private static final int REQUEST_CODE_CALL = 401;
    private static final String[] CALL_PERMISSIONS = {Manifest.permission.USE_SIP,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

    // one row a contact; an app user when one of its numbers is a buddy not removed (as the
    // contact screen reads it)
    private static final String[] CONTACTS_PROJECTION = {"_id", "local_contact_id", "local_contact_nickname",
            "local_contact_color", "local_contact_initials", "local_contact_photo_uri", "local_contact_number",
            " MAX (nickname) AS nickname", " MAX (photo_uri) AS photo_uri", " MIN (is_removed) AS is_removed",
            " MAX (phone_number) AS phone_number"};
    // the names that SortActivity's choice puts first: Cyrillic ("ru") or Latin ("en")
    private static final String CYRILLIC_FIRST = "(substr(local_contact_nickname, 1, 1) BETWEEN '\u0400' AND '\u04FF') DESC, ";
    /**
     * A true comparison sorts as 1, so with DESC the matching names come first, then the rest by
     * nickname. Because of upper(), "anna" counts as Latin.
     */
    private static final String LATIN_FIRST = "(upper(substr(local_contact_nickname, 1, 1)) BETWEEN 'A' AND 'Z') DESC, ";

    /**
     * Indexed by tab position, so the order must match the addTab calls.
     */
    private View[] mTabViews;
    private ChatsAdapter mChatsAdapter;
    private AllContactsAdapter mContactsAdapter;
    private StickyRecyclerHeadersDecoration mHeadersDecoration;
    private CallLogAdapter mCallLogAdapter;
    private TextView mDialerNumber;
    /**
     * Set by the contacts filter and read each time the contacts loader is created.
     */
    private boolean mAppUsersOnly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Pane i is shown only while tab i is selected; every other pane is GONE.
        mTabViews = new View[]{findViewById(R.id.main_chats), findViewById(R.id.main_contacts),
                findViewById(R.id.main_calls)};
        TabLayout tabs = (TabLayout) findViewById(R.id.main_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_chats));
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_contacts));
        tabs.addTab(tabs.newTab().setText(R.string.main_tab_calls));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                for (int i = 0; i < mTabViews.length; i++) {
                    mTabViews[i].setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Only chatId is used to open the chat, whatever the group fields hold.
        mChatsAdapter = new ChatsAdapter(this, new ChatsAdapter.OnChatClickListener() {
            @Override
            public void onChatClick(long chatId, boolean isGroup, long groupId, String number) {
                Interactions.openChatActivity(MainActivity.this, chatId);
            }
        });
        initList(R.id.main_chats, mChatsAdapter);

        mContactsAdapter = new AllContactsAdapter(this, null, new ContactClickListener());
        // The headers are cached per row, so swapCursor invalidates them on each new contacts
        // cursor.
        mHeadersDecoration = new StickyRecyclerHeadersDecoration(mContactsAdapter);
        initList(R.id.main_contacts, mContactsAdapter).addItemDecoration(mHeadersDecoration);

        // A known contact (id above 0) opens its card. Otherwise the number replaces what is in
        // the dialer field, which is assigned below but read only on a click after onCreate.
        mCallLogAdapter = new CallLogAdapter(this, new CallLogAdapter.OnCallLogClickListener() {
            @Override
            public void onCallLogClick(long contactId, String number) {
                if (contactId > 0) {
                    Interactions.openContact(MainActivity.this, contactId);
                } else {
                    mDialerNumber.setText(number);
                }
            }
        });
        initList(R.id.main_call_logs, mCallLogAdapter);

        mDialerNumber = (TextView) findViewById(R.id.main_dialer_number);
        ((Dialpad) findViewById(R.id.main_dialpad)).setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            @Override
            public void onTrigger(int keyCode, int dialTone) {
                // getNumber maps the key code to its character, e.g. KEYCODE_5 to '5', which is
                // appended to the typed number.
                mDialerNumber.append(String.valueOf((char) new KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getNumber()));
            }
        });
        ((DialerCallBar) findViewById(R.id.main_dialer_call_bar)).setOnDialActionListener(new DialActionListener());

        if (getIntent().getBooleanExtra(EXTRA_CALLS_TAB, false)) {
            // Selecting the tab fires the listener above, which shows only the calls pane.
            tabs.getTabAt(TAB_CALLS).select();
        }

        // initLoader reuses a loader that already exists, such as after a rotation, and delivers
        // its last cursor.
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(LOADER_ID_CHATS, null, mLoaderCallbacks);
        loaderManager.initLoader(LOADER_ID_CONTACTS, null, mLoaderCallbacks);
        loaderManager.initLoader(LOADER_ID_CALL_LOGS, null, mLoaderCallbacks);
        // Until the service connects, getSipService() is null and makeCall does nothing.
        bindSipService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, mLoaderCallbacks); // the sort order may be new
    }

    /**
     * Returns an ORDER BY prefix ending in ", " to join with local_contact_nickname. Any other or
     * unset value gives "", so contacts sort by nickname alone; e.g. RU gives "(…BETWEEN…) DESC,
     * local_contact_nickname".
     */
    private String contactsOrder() {
        String order = Preferences.getPrefSortOrder(this, null);
        return SortActivity.RU.equals(order) ? CYRILLIC_FIRST : SortActivity.EN.equals(order) ? LATIN_FIRST : "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_profile:
                ProfileActivity.start(this);
                return true;
            case R.id.action_settings:
                Interactions.openSettingsActivity(this);
                return true;
        }
        // MainActivity never calls initToolbar, so the base class does not close the screen on
        // home here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted for the call to go ahead; an empty results array passes the
        // loop as well.
        if (requestCode == REQUEST_CODE_CALL) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            makeCall();
        }
    }

    /**
     * Returns silently when the service is not connected yet, there is no account, or the number
     * is empty.
     */
    private void makeCall() {
        String number = mDialerNumber.getText().toString();
        SipProfile account = AccountManager.getInstance().getAccount();
        if (getSipService() == null || account == null || TextUtils.isEmpty(number)) {
            return;
        }
        try {
            // Every '+' is removed, so "+7 999" is dialled as "7 999"; the account id is narrowed
            // to int.
            getSipService().makeCall(number.replaceAll("\\+", ""), (int) account.id, false);
        } catch (RemoteException e) {
            Log.e(TAG, "Service can't be called to make the call");
        }
    }

    private class DialActionListener implements DialerCallBar.OnDialActionListener {
        @Override
        public void deleteChar() {
            // Drops the last character, e.g. "123" becomes "12"; an empty field stays as it is.
            CharSequence number = mDialerNumber.getText();
            if (number.length() > 0) {
                mDialerNumber.setText(number.subSequence(0, number.length() - 1));
            }
        }

        @Override
        public void deleteAll() {
            mDialerNumber.setText("");
        }

        @Override
        public void makeCall() {
            // When this returns true the call is placed at once. Otherwise the call waits for
            // onRequestPermissionsResult with REQUEST_CODE_CALL.
            if (PermissionUtils.mayRequestPermissions(MainActivity.this, CALL_PERMISSIONS, REQUEST_CODE_CALL,
                    mDialerNumber, R.string.microphone_permission)) {
                MainActivity.this.makeCall();
            }
        }
    }

    private class ContactClickListener implements AllContactsAdapter.OnContactClickListener {
        @Override
        public void onPhotoClick(long id) {
            Interactions.openContact(MainActivity.this, id);
        }

        @Override
        public void onItemClick(long id, String name, String photoUri, String number) {
            Interactions.openContact(MainActivity.this, id);
        }

        /**
         * Index 1 shows only the app's users; any other index shows all contacts. The restart
         * rebuilds the query from the new flag.
         */
        @Override
        public void onFilterClick(long index) {
            mAppUsersOnly = index == 1;
            getLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, mLoaderCallbacks);
        }
    }

    /**
     * One callbacks object serves all three loaders and dispatches on the loader id.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            switch (id) {
                case LOADER_ID_CHATS:
                    return new CursorLoader(MainActivity.this, DBProvider.CHAT_PLUS_LOCAL_CONTACTS_ID_URI,
                            null, null, null, "chat_last_modified DESC");
                case LOADER_ID_CONTACTS:
                    // GROUP BY is appended to the selection, so the WHERE clause ends in a
                    // grouping and each contact yields one row, with the MAX/MIN columns of
                    // CONTACTS_PROJECTION folding its numbers. For app users this is "phone_number
                    // IS NOT NULL AND " + NOT_REMOVED + " GROUP BY local_contact_id".
                    String selection = (mAppUsersOnly ? "phone_number IS NOT NULL AND " + BuddiesActivity.NOT_REMOVED
                            : "local_contact_id IS NOT NULL")
                            + " GROUP BY local_contact_id";
                    return new CursorLoader(MainActivity.this, DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI,
                            CONTACTS_PROJECTION, selection, null, contactsOrder() + "local_contact_nickname");
                default:
                    // Call log, newest call first.
                    return new CursorLoader(MainActivity.this, DBProvider.CALLLOG_PLUS_LOCAL_CONTACTS_URI,
                            null, null, null, "date DESC");
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            swapCursor(loader.getId(), data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // A null cursor lets the adapter drop the old cursor before the loader closes it.
            swapCursor(loader.getId(), null);
        }
    };

    private void swapCursor(int loaderId, Cursor data) {
        switch (loaderId) {
            case LOADER_ID_CHATS:
                mChatsAdapter.swapCursor(data);
                break;
            case LOADER_ID_CONTACTS:
                mContactsAdapter.swapCursor(data);
                // Sticky headers cached for the old rows would otherwise stay on screen.
                mHeadersDecoration.invalidateHeaders();
                break;
            default:
                mCallLogAdapter.swapCursor(data);
        }
    }
}
