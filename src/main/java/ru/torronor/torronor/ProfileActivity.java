/*
 * Shows the account's stored name, number, balance and photo from a loader on ACCOUNT_URI. Once
 * SipService connects, a balance request is sent, and the loader redelivers the row when the
 * answer is stored.
 */
package ru.torronor.torronor;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.TextView;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.adapters.ChatsAdapter;
import ru.torronor.torronor.database.Contract;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.widgets.AvatarView;

/**
 * The account: its name, number, photo and balance. The balance is asked anew from the server
 * each time the screen opens; the answer lands in the accounts row, which the screen watches.
 */
public class ProfileActivity extends PermissionActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ProfileActivity.class.getSimpleName();

    private static final int LOADER_ID_PROFILE = 0;

    private TextView mName;
    private TextView mNumber;
    private TextView mBalance;
    private AvatarView mPhoto;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initToolbar(R.id.profile_toolbar, 0).setDisplayShowTitleEnabled(false);

        mName = (TextView) findViewById(R.id.profile_name);
        mNumber = (TextView) findViewById(R.id.profile_number);
        mBalance = (TextView) findViewById(R.id.profile_balance);
        mPhoto = (AvatarView) findViewById(R.id.profile_photo);

        // The loader starts before the service is bound, so the stored balance shows until the new
        // one arrives.
        getLoaderManager().initLoader(LOADER_ID_PROFILE, null, this);
        bindSipService();
    }

    /**
     * Asks the balance as soon as the service is there.
     */
    @Override
    protected void onSipServiceConnected() {
        // With no account, no balance is asked and the stored value stays.
        SipProfile account = AccountManager.getInstance().getAccount();
        if (account != null) {
            try {
                // The account id is narrowed to int for the service call.
                getSipService().askBalance((int) account.id);
            } catch (RemoteException e) {
                Log.e(TAG, "Service can't be asked for the balance");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, DBProvider.ACCOUNT_URI, Contract.AccountsTable.ACC_PROFILE_PROJECTION,
                null, null, null);
    }

    /**
     * The columns of ACC_PROFILE_PROJECTION: username, display_name, balance, photo_url.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // With no accounts row, the views keep their layout contents.
        if (data == null || !data.moveToFirst()) {
            return;
        }
        // The display name falls back to the formatted number when it is empty.
        String number = FormatPhoneNumberUtil.formatPhoneNumberWithPlus(data.getString(0));
        String name = TextUtils.isEmpty(data.getString(1)) ? number : data.getString(1);
        mName.setText(name);
        mNumber.setText(number);
        // The balance is read as a double and formatted by the string resource.
        mBalance.setText(getString(R.string.subtitle_balance_without_name, data.getDouble(2)));
        ChatsAdapter.showAvatar(this, mPhoto, data.getString(3), name, 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
