/*
 * Loads three settings, notify, vibrate and sound, for the contact or group given in the intent,
 * and sets the three switches from them. Each switch change writes one column back through
 * saveProfile. The switches and the two column arrays share the same index order, which is how a
 * switch is matched to its column.
 */
package ru.torronor.torronor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.sip.utils.Log;

/**
 * Whether the messages of one contact or group notify, vibrate and sound: the contact's
 * buddy_profile row (by contact_id) or the group's row, as NotificationUtilsManager reads them.
 * Notification and vibration are 1 on and 2 off (0, no choice yet, counts as on); the sound is
 * "1" the default sound and "0" none.
 */
public class NotificationsActivity extends PermissionActivity implements CompoundButton.OnCheckedChangeListener {

    public static final String TAG = NotificationsActivity.class.getSimpleName();

    /**
     * Used as the group's _id or as the contact's contact_id, depending on EXTRA_IS_GROUP.
     */
    public static final String EXTRA_ID = "NotificationsActivity.EXTRA_ID";
    public static final String EXTRA_IS_GROUP = "NotificationsActivity.EXTRA_IS_GROUP";

    /**
     * Same order as mSwitches: notification, vibration, sound.
     */
    private static final String[] CONTACT_COLUMNS = {"notification", "vibration", "sound_message"};
    private static final String[] GROUP_COLUMNS = {"group_notification", "group_vibration", "group_sound"};

    private String mId;
    private boolean mIsGroup;
    private SwitchCompat[] mSwitches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        initToolbar(R.id.toolbar, 0).setDisplayShowTitleEnabled(false);
        mId = getIntent().getStringExtra(EXTRA_ID);
        mIsGroup = getIntent().getBooleanExtra(EXTRA_IS_GROUP, false);
        mSwitches = new SwitchCompat[]{(SwitchCompat) findViewById(R.id.notification_switch),
                (SwitchCompat) findViewById(R.id.vibration_switch), (SwitchCompat) findViewById(R.id.sound_switch)};

        Cursor c = mIsGroup
                ? getContentResolver().query(DBProvider.GROUP_URI, GROUP_COLUMNS, "_id = ?", new String[]{mId}, null)
                : getContentResolver().query(DBProvider.BUDDY_PROFILE_URI, CONTACT_COLUMNS, "contact_id = ?", new String[]{mId}, null);
        // With no cursor or no row, every switch starts on. !found short-circuits, so the cursor
        // is not read when it is missing.
        boolean found = c != null && c.moveToFirst();
        mSwitches[0].setChecked(!found || c.getInt(0) != 2);
        mSwitches[1].setChecked(!found || c.getInt(1) != 2);
        mSwitches[2].setChecked(!found || !"0".equals(c.getString(2)));
        if (c != null) {
            c.close();
        }
        // Listeners are set after the initial setChecked calls, so loading the values writes
        // nothing back.
        for (SwitchCompat s : mSwitches) {
            s.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Found by identity: any button that is not switch 0 or 1 counts as the sound switch.
        int i = button == mSwitches[0] ? 0 : button == mSwitches[1] ? 1 : 2;
        // For example, vibration turned off writes "2", while sound turned off writes "0".
        String value = i == 2 ? (isChecked ? "1" : "0") : (isChecked ? "1" : "2");
        // The log always shows the contact column name, even for a group.
        Log.d(TAG, "id " + mId + (mIsGroup ? " (group) " : " ") + CONTACT_COLUMNS[i] + " = " + value);
        saveProfile(this, mId, mIsGroup, (mIsGroup ? GROUP_COLUMNS : CONTACT_COLUMNS)[i], value);
    }

    /**
     * Writes one value into the contact's buddy_profile row, made when the contact has none yet,
     * or into the group's row.
     */
    static void saveProfile(Context context, String id, boolean isGroup, String column, String value) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        if (isGroup) {
            cr.update(DBProvider.GROUP_URI, cv, "_id = ?", new String[]{id});
        } else if (cr.update(DBProvider.BUDDY_PROFILE_URI, cv, "contact_id = ?", new String[]{id}) == 0) {
            cv.put("contact_id", id);
            cr.insert(DBProvider.BUDDY_PROFILE_URI, cv);
        }
    }
}
