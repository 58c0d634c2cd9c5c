package ru.torronor.torronor;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ru.torronor.torronor.black_list.BlackListActivity;
import ru.torronor.torronor.managers.NetworkManager;
import ru.torronor.torronor.receivers.LogoutReceiver;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Settings screen. The static context is the activity that last asked for the black list;
 * MessageReceiver reads and clears it.
 */
public class SettingsActivity extends PermissionActivity {

    private static Context context;

    private static final String TAG = SettingsActivity.class.getSimpleName();

    private ViewGroup mLanguage,mTermsOfUse,mSortContacts,mLogOut,mRemoveAccount,mSettingsChat, mBlackList;
    private ISipService mSipService;

    private ViewGroup mTechCall;

    /**
     * Plain launcher. The caller's context must be able to start activities without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, SettingsActivity.class);
        context.startActivity(starter);
    }

    private LogoutReceiver mLogoutReceiver;

    /**
     * mSipService is null until the bind completes and after a disconnect. Every use checks for
     * null first.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mSipService = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mSipService = null;
        }
    };

    private View.OnClickListener mClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.settings_language_block:
                    onLanguageBlockClick();
                    break;
                case R.id.settings_term_of_use_block:
                    onTermsOfUseBlock();
                    break;
                case R.id.settings_get_black_list:
                    getBlackList();
                    break;
                case R.id.settings_sort:
                    onSortBlockClick();
                    break;
                case R.id.settings_chat:
                    onChatBlockClick();
                    break;
                case R.id.settings_tech_call:
                    // A dial-out needs both permissions. Otherwise they are requested with request
                    // code 222, and nothing is dialled on this tap.
                    if (isPhonePermissionGranted() && isMicPermissionGranted())
                        makeCall();
                    else
                        PermissionUtils.mayRequestPermissions(SettingsActivity.this,
                                new String[]{"ru.torronor.torronor.beeline.permission.USE_SIP", "android.permission.RECORD_AUDIO"},
                                222, findViewById(R.id.settings_tech_call), R.string.microphone_permission);
                    break;
                case R.id.settings_logout_block:
                    onLogoutBlockClick();
                    break;
                case R.id.settings_remove_account_block:
                    onRemoveAccountBlock();
                    break;
            }
        }
    };

    /**
     * Does nothing until the service is bound. The list comes back later as a broadcast to
     * MessageReceiver, which opens BlackListActivity from the static context, so that context is
     * reset here for each request.
     */
    private void getBlackList() {
        if (mSipService != null) {
            try {
                context = this;
                mSipService.getBlackList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Interactions.bindSipService(this, mConnection, getPackageName());

        mLogoutReceiver = new LogoutReceiver();

        initToolbar();
        findViews();
        initViews();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Create a new filter which listens to when the user removes or logouts
        IntentFilter registerIntentFilter = new IntentFilter();
        registerIntentFilter.addAction("broadcast_logout_or_remove_account_permission");
        // Registered only while resumed, so logout and removal broadcasts are missed in the
        // background. This must stay paired with the unregister in onPause, because unregistering
        // a receiver that isn't registered throws IllegalArgumentException.
        registerReceiver(mLogoutReceiver, registerIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mLogoutReceiver);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws IllegalArgumentException if the bind never took effect, so the
        // failure is swallowed and teardown goes on.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSipService = null;
        super.onDestroy();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        if (toolbar != null) {
            TextView tv = (TextView) toolbar.findViewById(R.id.toolbar_title);
            tv.setText(getResources().getString(R.string.activity_profile_settings));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }


    private void findViews() {
        mLanguage = (ViewGroup) findViewById(R.id.settings_language_block);
        mTermsOfUse = (ViewGroup) findViewById(R.id.settings_term_of_use_block);
        mSortContacts = (ViewGroup) findViewById(R.id.settings_sort);
        mLogOut = (ViewGroup) findViewById(R.id.settings_logout_block);
        mRemoveAccount = (ViewGroup) findViewById(R.id.settings_remove_account_block);
        mSettingsChat = (ViewGroup) findViewById(R.id.settings_chat);
        mBlackList = (ViewGroup) findViewById(R.id.settings_get_black_list);
        mTechCall = (ViewGroup) findViewById(R.id.settings_tech_call);
    }

    private void initViews() {
        mLanguage.setOnClickListener(mClickHandler);
        mTermsOfUse.setOnClickListener(mClickHandler);
        mSortContacts.setOnClickListener(mClickHandler);
        mLogOut.setOnClickListener(mClickHandler);
        mRemoveAccount.setOnClickListener(mClickHandler);
        mSettingsChat.setOnClickListener(mClickHandler);
        mBlackList.setOnClickListener(mClickHandler);
        mTechCall.setOnClickListener(mClickHandler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onTermsOfUseBlock() {
        Interactions.openUrlIntent(this, "https://en.wikipedia.org/wiki/Terms_of_service");
    }

    private void onLanguageBlockClick() {
        LanguageActivity.start(this);
    }

    private void onSortBlockClick() {
        SortActivity.start(this);
    }

    private void onChatBlockClick() {
        ChatSettingsActivity.start(this);
    }



    /**
     * Silently does nothing unless the phone permission is granted, the service is bound and the
     * network is connected. It differs from onRemoveAccountBlock only in passing 1 instead of 0 to
     * logOutAll.
     */
    private void onLogoutBlockClick() {
        if (isPhonePermissionGranted()
                && mSipService != null
                && NetworkManager.getInstance().isConnected()) {
            try {
                mSipService.logOutAll(1);
            } catch (RemoteException e) {
                e.printStackTrace();
                // The same error text is shown for both logout and account removal.
                ToastUtils.showToast(this, getResources().getString(R.string.settings_remove_account_error), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Same guards as onLogoutBlockClick, but passes 0 to logOutAll.
     */
    private void onRemoveAccountBlock() {
        if (isPhonePermissionGranted()
                && mSipService != null
                && NetworkManager.getInstance().isConnected()) {
            try {
                mSipService.logOutAll(0);
            } catch (RemoteException e) {
                e.printStackTrace();
                ToastUtils.showToast(this, getResources().getString(R.string.settings_remove_account_error), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * ACTION_DIAL only fills the number into the dialer; the user still places the call. If no app
     * handles it, the exception is logged and nothing is shown.
     */
    private void makeCall() {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + getString(R.string.tech_number)));
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "makeCall failed");
        }
    }

    /**
     * Handles the black list result. When the static context is null, meaning no pending request,
     * the broadcast is ignored.
     */
    public static class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (SettingsActivity.context != null) {
                String info = intent.getStringExtra("black_list");

                Intent blackListActivity = new Intent(SettingsActivity.context, BlackListActivity.class);
                blackListActivity.putExtra("black_list", info);
                // Needed because the context may not be treated as an activity here.
                blackListActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SettingsActivity.context.startActivity(blackListActivity);

                // Cleared after one launch, so a repeated broadcast opens no second
                // BlackListActivity until getBlackList runs again.
                SettingsActivity.context = null;
            }
        }
    }

}
