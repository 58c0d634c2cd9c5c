package ru.torronor.torronor.black_list;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.Interactions;
import ru.torronor.torronor.PermissionActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.adapters.BlackListAdapter;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.utils.AvatarDisplayUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The numbers of the user's black list (extra "black_list": the numbers joined by ", ", as the
 * SIP server reports them), each with the name and photo of its local contact or buddy; a number
 * the phone does not know shows as itself.
 */
public class BlackListActivity extends PermissionActivity {

    private static final String TAG = BlackListActivity.class.getSimpleName();

    public static final String EXTRA_BLACK_LIST = "black_list";

    private static final String[] COLUMNS = {"_id", "local_contact_id", "local_contact_nickname", "nickname",
            "local_contact_photo_uri", "photo_uri", "local_contact_initials", "local_contact_color",
            "phone_number", "is_removed"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);
        initToolbar(R.id.black_list_toolbar, R.string.settings_black_list);

        String blackList = getIntent().getStringExtra(EXTRA_BLACK_LIST);
        Log.d(TAG, "black list: " + blackList);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.black_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BlackListAdapter(this, createCursor(blackList), new ContactClickListener()));
    }

    /**
     * A row or its photo opens the contact's screen, where the number can be taken off the list.
     */
    private class ContactClickListener implements BlackListAdapter.OnContactClickListener {
        @Override
        public void onPhotoClick(long id) {
            Interactions.openContact(BlackListActivity.this, id);
        }

        @Override
        public void onItemClick(long id, String name, String photoUri, String number) {
            Interactions.openContact(BlackListActivity.this, id);
        }

        @Override
        public void onFilterClick(long index) {
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * One row a number with the columns BlackListAdapter binds.
     */
    private Cursor createCursor(String blackList) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (TextUtils.isEmpty(blackList)) {
            return cursor;
        }
        int primary = ContextCompat.getColor(this, R.color.primary);
        for (String number : blackList.split(", ")) {
            Cursor c = findNumber(number);
            String localName = DbUtils.getStringValue(c, "local_contact_nickname", null);
            String nickname = DbUtils.getStringValue(c, "nickname", number);
            String initials = AvatarDisplayUtils.getInitials(localName == null ? nickname : localName);
            cursor.addRow(new Object[]{cursor.getCount(), DbUtils.getLongValue(c, "local_contact_id", 0),
                    localName, nickname, DbUtils.getStringValue(c, "local_contact_photo_uri", null),
                    DbUtils.getStringValue(c, "photo_uri", null),
                    DbUtils.getStringValue(c, "local_contact_initials", initials),
                    DbUtils.getIntValue(c, "local_contact_color", DbUtils.getIntValue(c, "color", primary)),
                    number, DbUtils.getIntValue(c, "is_removed", 1)});
            c.close();
        }
        return cursor;
    }

    /**
     * The local contact of the number with its buddy, or else its buddy, positioned on its row;
     * an empty row when the phone knows neither.
     */
    private Cursor findNumber(String number) {
        String[] args = {number};
        Cursor c = getContentResolver().query(DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI, null,
                "local_contact_number = ?", args, null);
        if (!c.moveToFirst()) {
            c.close();
            c = getContentResolver().query(DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI, null, "phone_number = ?", args, null);
        }
        if (!c.moveToFirst()) {
            c.close();
            c = new MatrixCursor(new String[]{"phone_number"});
            ((MatrixCursor) c).addRow(new Object[]{number});
            c.moveToFirst();
        }
        return c;
    }
}
