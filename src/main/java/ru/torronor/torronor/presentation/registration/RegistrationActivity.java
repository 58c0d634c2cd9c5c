/*
 * Drives phone-number registration through fragments, a bound SIP service and broadcasts. A number
 * from the phone fragment reaches onPhoneEnter, which stores a new SIP profile with a random
 * password and the device owner's name and photo through the content provider. Broadcasts then
 * move the flow on: NEED_CONFIRMATION shows the code fragment, whose code goes with a device id to
 * the bound ISipService, and SUCCESS starts contact-server registration through ServiceHelper. The
 * RegisterMe result either syncs, asks for the balance and opens the main screen, or shows a
 * dialog that wipes the account and closes the task. The service reference is filled in
 * asynchronously, so every use checks it for null.
 */
package ru.torronor.torronor.presentation.registration;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.UUID;

import ru.torronor.torronor.Interactions;
import ru.torronor.torronor.PermissionActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbHelper;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.helpers.AbsRequestReceiver;
import ru.torronor.torronor.interfaces.OptionMenuLocker;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.presentation.registration.regCodec.RegCodecFragment;
import ru.torronor.torronor.presentation.registration.regPhone.RegPhoneFragment;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.Log;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegistrationActivity extends PermissionActivity implements RegPhoneFragment.PhoneEnterListener,
        RegCodecFragment.CodecEnterListener, RegCodecFragment.WrongPhoneListener {
    private static final String TAG = RegistrationActivity.class.getSimpleName();

    /**
     * Serves as both the permission request code and the settings activity request code, so
     * returning from app settings lands in onActivityResult and re-runs checkPermission.
     */
    public static final int REQUEST_PERMISSIONS = 113;

    /**
     * When true, onCreate adds no phone fragment and onResume resubmits EXTRA_NEW_NUMBER after a 3
     * second delay instead of waiting for user input.
     */
    public static final String SHOW_CODE_FRAGMENT = "registration.activity.show_code_fragmen";
    /**
     * When true, onCreate deletes the existing account before any fragment is shown.
     */
    public static final String REGISTER_AGAIN = "registration.activity.register.again";
    /**
     * Sent as the int 1 inside the ACCOUNT_DELETED broadcast built by deleteActiveAccount.
     */
    public static final String RENEW_ACCOUNT = "registration.activity.renew.account";
    public static final String EXTRA_NEW_NUMBER = "RegistrationActivity.EXTRAS.new_number";


    private RequestReceiver mReceiver;
    /**
     * Id returned by ServiceHelper.registerMe; registerOnContactServer checks it with
     * isRequestPending so repeated SUCCESS broadcasts start no second request while one is in
     * flight.
     */
    private long mRegisterContactRequestId;
    /**
     * Set by a fragment through setMenuLocker; it may stay null, which fireOptionMenuLocker
     * tolerates.
     */
    private OptionMenuLocker mMenuLocker;
    private View mProgressView;
    private View mCoordinatorLayout;
    private String phoneNumber;
    /**
     * Set through setIsResendCodeClicked; it suppresses the wrong-code toast for exactly one
     * NEED_CONFIRMATION that arrives while the code fragment is already shown.
     */
    private boolean isResendCodeClicked = false;
    /**
     * Holds the delayed resubmission posted in onResume; onPause clears every callback on it.
     */
    private final Handler mHandler = new Handler();

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mProgressView = findViewById(R.id.progress);
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);

        // May prompt for the four registration permissions as soon as the screen opens.
        checkPermission();

        // The service field stays null until onServiceConnected runs, so calls made right after
        // this line cannot use it yet.
        Interactions.bindSipService(this, connection, getPackageName());

        if (getIntent() != null) {
            boolean registerAgain = getIntent().getBooleanExtra(REGISTER_AGAIN, false);
            if (registerAgain) {
                deleteActiveAccount();
            }
        }

        if (getIntent() != null) {
            boolean showCodeFrag = getIntent().getBooleanExtra(SHOW_CODE_FRAGMENT, false);
            Log.e(TAG, "showCodeFrag " + showCodeFrag);

            // After recreation the fragment manager restores the existing fragment itself, so
            // adding another only when savedInstanceState is null avoids a duplicate.
            if (!showCodeFrag) {
                if (savedInstanceState == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    RegPhoneFragment fragment = new RegPhoneFragment();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fragment, RegPhoneFragment.TAG);
                    ft.commit();
                }
            }
        }

        // Registered here and unregistered in onDestroy, so broadcasts keep arriving while the
        // activity is stopped or after its state is saved.
        mReceiver = new RequestReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.torronor.sip.registration.action.NEED_CONFIRMATION");
        filter.addAction("ru.torronor.sip.registration.action.SUCCESS");
        filter.addAction("ru.torronor.torronor.services.action.RegisterMe");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume, Account = " + AccountManager.getInstance().hasActiveAccount());
        super.onResume();
        if (getIntent() != null) {
            boolean showCodeFrag = getIntent().getBooleanExtra(SHOW_CODE_FRAGMENT, false);
            if (showCodeFrag) {
                // getStringExtra returns null when the extra is missing, and that null is passed
                // on to onPhoneEnter as the phone.
                String newNumber = getIntent().getStringExtra(EXTRA_NEW_NUMBER);
                phoneNumber = newNumber;
                showProgress();

                // Runs once: cancelled at pause, and onPhoneEnter drops the extra once the account is made.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        onPhoneEnter(newNumber);
                    }
                }, 3000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the settings screen opened by openApplicationSettings re-checks
        // permissions; other results go to the superclass.
        if (requestCode == REQUEST_PERMISSIONS) {
            checkPermission();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes all pending callbacks, so the delayed onPhoneEnter cannot fire
        // while the activity is paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        try {
            // unbindService throws if the connection is not bound, so the failure is only logged.
            unbindService(connection);
        } catch (Exception ex) {
            Log.w(TAG, "Unable to un bind", ex);
        }
        super.onDestroy();
    }

    @Override
    public void onPhoneEnter(String phone) {
        Log.i(TAG, "onPhoneEnter");
        setPhoneNumber(phone);
        // Without all permissions no account is created, and checkPermission may have prompted for
        // them instead.
        boolean permissionsAllowed = checkPermission();
        if (permissionsAllowed) {
            getIntent().removeExtra(SHOW_CODE_FRAGMENT);
            showProgress();
            createNewAccount(phone);
        }
    }

    /**
     * Generates a random UUID password and copies the owner profile's display name and photo URI
     * into the profile, with empty strings as defaults. It then inserts the profile into the
     * account table. The returned URI is only logged, and the activity moves on only when the
     * receiver gets its next broadcast.
     */
    private void createNewAccount(String phone) {
        String pass = UUID.randomUUID().toString();
        SipProfile account = new SipProfile(phone, pass);
        Log.d(TAG, "Create new account, phone = " + phone);

        Cursor cursor = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
        // Only the first profile row is read; a null or empty cursor leaves the name and photo
        // fields untouched.
        if (cursor != null && cursor.moveToFirst()) {
            account.display_name = DbUtils.getStringValue(cursor, ContactsContract.Profile.DISPLAY_NAME_PRIMARY, "");
            account.photo_url = DbUtils.getStringValue(cursor, ContactsContract.Profile.PHOTO_URI, "");
        }
        // Closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        Log.d(TAG, "Get profile info, display_name = " + account.display_name + ", photo_url = " + account.photo_url);

        Uri uri = getContentResolver().insert(DBProvider.ACCOUNT_URI, account.getDbContentValues());
        Log.d(TAG, "Save account, uri = " + uri);
    }

    @Override
    public void onCodecEnter(String codec) {
        Log.i(TAG, "onCodecEnter");
        // Uses the inherited phone-permission check instead of checkPermission, so this step asks
        // for nothing.
        boolean permissionsAllowed = isPhonePermissionGranted();
        if (permissionsAllowed) {
            showProgress();
            // When the service is not yet bound, the progress view stays shown and no code is
            // sent.
            if (service == null) {
                Log.e(TAG, "service is null..");
            } else {
                if (AccountManager.getInstance().getAccount() != null) {
                    try {
                        Long accountId = AccountManager.getInstance().getAccount().id;

                        Log.i(TAG, "Try set codec " + codec + " for acc_id " + accountId);

                        // get device id, falling back to the account data
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String devId = tm.getDeviceId();
                        // TextUtils.isEmpty treats both null and "" as missing, so either falls
                        // back to the account's data field.
                        if (TextUtils.isEmpty(devId))
                            devId = AccountManager.getInstance().getAccount().data;

                        Log.i(TAG, "devId " + devId);
                        // The receiver handles the outcome: another NEED_CONFIRMATION is treated
                        // as a wrong code, and SUCCESS continues to contact-server registration.
                        service.setRegistrationCodec(codec, devId, accountId.intValue());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        // Hiding progress on a remote failure lets the user submit the code again.
                        hideProgress();
                    }
                }
            }
        }
    }

    /**
     * Shows the progress view and locks the options menu together; hideProgress undoes both, and
     * INVISIBLE keeps the view's layout space.
     */
    private void showProgress() {
        mProgressView.setVisibility(View.VISIBLE);

        fireOptionMenuLocker(true);
    }

    private void hideProgress() {
        mProgressView.setVisibility(View.INVISIBLE);
        fireOptionMenuLocker(false);
    }

    public void setMenuLocker(OptionMenuLocker locker) {
        mMenuLocker = locker;
    }

    /**
     * Does nothing when no locker has been set.
     */
    private void fireOptionMenuLocker(boolean lock) {
        if (mMenuLocker != null) {
            if (lock) {
                mMenuLocker.lockMenu();
            } else {
                mMenuLocker.unlockMenu();
            }
        }
    }

    /**
     * The first confirmation request adds the code fragment on the back stack. Any later one finds
     * it by tag and is treated as a rejected code, which shows a toast unless a resend was just
     * requested. commitAllowingStateLoss avoids the exception a plain commit raises when a
     * broadcast arrives after onSaveInstanceState.
     */
    private void showCodecEnterFragment() {
        hideProgress();

        FragmentManager fm = getSupportFragmentManager();
        RegCodecFragment fragment = (RegCodecFragment) fm.findFragmentByTag(RegCodecFragment.TAG);
        if (fragment == null) {
            fragment = new RegCodecFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, RegCodecFragment.TAG);
            ft.addToBackStack(RegCodecFragment.TAG);
            ft.commitAllowingStateLoss();
        }
        else{
            if (!isResendCodeClicked) {
                ToastUtils.showToast(this, R.string.error_registration_codec_wrong, Toast.LENGTH_SHORT);
            }
        }
        // Reset after each broadcast so a single resend excuses only one confirmation request.
        isResendCodeClicked = false;
    }

    private void registerOnContactServer() {

        Log.w(TAG, "Contact server url = " + Preferences.getContactServerUrl(this, null));

        // A null or empty server URL ends registration with a dialog whose OK deletes the account
        // and closes the task.
        if (TextUtils.isEmpty(Preferences.getContactServerUrl(this, null))) {
            showDialogAutoFinishOnOkClick(this, getResources().getString(R.string.error_registration_is_not_available_now));
            return;
        }

        Log.i(TAG, "registerOnContactServer");
        // This block only logs diagnostics about an inactive account and does not change the flow.
        if (!AccountManager.getInstance().hasActiveAccount()) {
            Log.e(TAG, "HAS NOT ACTIVE ACCOUNT!!!");

            SipProfile mAccount = AccountManager.getInstance().getAccount();
            if (mAccount != null) {
                Log.d(TAG, "mAccount.id = " + mAccount.id
                        + ", mAccount.register_sip = " + mAccount.register_sip
                        + ", mAccount.register_contact = " + mAccount.register_contact
                        + ", mAccount.active = " + mAccount.active);
            } else {
                Log.d(TAG, "Account is NULL");
            }
        }
        SipProfile account = AccountManager.getInstance().getAccount();
        // With no stored account there is nothing to register, and progress stays shown.
        if (account == null) {
            return;
        }
        // Several SUCCESS broadcasts in a row send only one registerMe while the first is pending.
        if (ServiceHelper.getInstance().isRequestPending(mRegisterContactRequestId)) {
            Log.i(TAG, "Request is pending!!");
            return;
        }

        if (account.register_contact) {
            Log.i(TAG, "Already register; Wait broadcast");
        } else {
            // registerMe sends the username, display name and photo URL; its result comes back as
            // the RegisterMe broadcast handled below.
            mRegisterContactRequestId = ServiceHelper.getInstance().registerMe(account.username, account.display_name, account.photo_url);
        }
    }

    /**
     * Runs after a result code of 0. Hiding progress, syncing the book and asking for the balance
     * all happen before the main screen opens and this activity finishes.
     */
    private void successRegistration() {
        hideProgress();
        syncBook();
        askBalance();
        Interactions.openMainActivity(this);
        finish();
    }

    /**
     * Asks the service for the balance only when it is bound; otherwise it just logs.
     */
    private void askBalance() {
        if (service == null) {
            Log.e(TAG, "service is null..");
        } else {
            try {
                Long accountId = AccountManager.getInstance().getAccount().id;

                Log.i(TAG, "Ask balance for acc_id " + accountId);
                service.askBalance(accountId.intValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void syncBook() {
        Log.i(TAG, "syncBook");
        ServiceHelper.getInstance().syncBook(true);
    }

    /**
     * Returns exactly what PermissionUtils.mayRequestPermissions returns for the four permissions,
     * passing the request code, the coordinator layout and the group text. When it returns true,
     * the rejected-permission view is hidden.
     */
    public boolean checkPermission() {
        boolean permissionsGranted = true;
        Log.d(TAG, "checkPermission");
        if (PermissionUtils.mayRequestPermissions(this, new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.USE_SIP,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.RECORD_AUDIO
                },
                REQUEST_PERMISSIONS, mCoordinatorLayout, R.string.registration_group_permission)) {
            findViewById(R.id.permission_rejected_view).setVisibility(View.GONE);
            Log.d(TAG, "mayRequestPermissions");
        } else {
            permissionsGranted = false;
        }
        return permissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_PERMISSIONS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                boolean needShowDialog = false;
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean showRationale = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            showRationale = shouldShowRequestPermissionRationale(permission);
                        }

                        if (showRationale) {
                            needShowDialog = true;
                        }
                    }
                }

                if (needShowDialog) {
                    showRejectedDialog();
                }
            }
        }
    }

    /**
     * The positive button opens the app's settings; the negative button only dismisses the dialog.
     */
    private void showRejectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.permissions_was_denied)
                .setPositiveButton(R.string.slider_dialog_pos_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openApplicationSettings();
                    }
                })
                .setNegativeButton(R.string.slider_dialog_neg_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, REQUEST_PERMISSIONS);
    }

    /**
     * Null before the connection is made and again after onServiceDisconnected, so callers check
     * it first.
     */
    private ISipService service;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // asInterface turns the raw binder into an ISipService that can be called directly.
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            service = null;
        }
    };

    /**
     * Routes the three registered actions to their handlers; any other action matches no case and
     * is ignored.
     */
    private class RequestReceiver extends AbsRequestReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ru.torronor.sip.registration.action.NEED_CONFIRMATION":
                    handleRequestRegistrationNeedConfirm();
                    break;

                case "ru.torronor.sip.registration.action.SUCCESS":
                    handleRequestRegistrationSuccess();
                    break;

                case "ru.torronor.torronor.services.action.RegisterMe":
                    handleRequestContactRegistration(intent.getExtras());
                    break;
            }
        }

        private void handleRequestRegistrationNeedConfirm() {
            Log.i(TAG, "handleRequestNeedCodec");
            showCodecEnterFragment();
        }

        private void handleRequestRegistrationSuccess() {
            Log.i(TAG, "handleRequestRegistrationSuccess");
            registerOnContactServer();
        }

        private void handleRequestContactRegistration(Bundle bundle) {
            Log.i(TAG, "handleRequestContactRegistration");
            // Code 0 finishes registration, while codes 1 and 3 end it through the auto-finishing
            // dialog. Any other code, such as 2, matches no case, does nothing and leaves progress
            // shown.
            switch (bundle.getInt("result_code")) {
                case 0: {
                    Log.d(TAG, "Registration contact request success");
                    successRegistration();
                    break;
                }

                case 1: {
                    android.util.Log.d(TAG, "Registration contact request failure");
                    showDialogAutoFinishOnOkClick(RegistrationActivity.this, getResources().getString(R.string.error_registration_is_not_available_now));
                    break;
                }

                case 3: {
                    Log.i(TAG, "Registration contact retrofit error");
                    showDialogAutoFinishOnOkClick(RegistrationActivity.this, getResources().getString(R.string.error_registration_is_not_available_now));
                    break;
                }
            }
        }
    }

    @Override
    public void onWrongPhoneEnter() {
        deleteActiveAccount();
        closeRegCodecFragment();
    }

    /**
     * Reuses the phone fragment found by tag or makes a new one. It removes the code fragment,
     * pops the back stack entry added in showCodecEnterFragment, and then puts the phone fragment
     * in the container.
     */
    private void closeRegCodecFragment() {
        FragmentManager fm = getSupportFragmentManager();
        RegPhoneFragment fragment = (RegPhoneFragment) fm.findFragmentByTag(RegPhoneFragment.TAG);
        if (fragment == null) {
            fragment = new RegPhoneFragment();
        }
        RegCodecFragment rgFragment = (RegCodecFragment) fm.findFragmentByTag(RegCodecFragment.TAG);
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(rgFragment).commit();
        getSupportFragmentManager().popBackStack();
        ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment, RegPhoneFragment.TAG);
        ft.commit();
    }

    /**
     * Acts only when an account exists. It broadcasts ACCOUNT_DELETED with the account id, deletes
     * all database data, marks the token as not sent and clears the Retrofit interfaces, in that
     * order.
     */
    private void deleteActiveAccount() {
        if (AccountManager.getInstance().getAccount() != null){
            Long accountId = AccountManager.getInstance().getAccount().id;
            Intent publishIntent = new Intent("ru.torronor.sip.service.ACCOUNT_DELETED");
            publishIntent.putExtra("id", accountId);
            publishIntent.putExtra(RENEW_ACCOUNT, 1);
            sendBroadcast(publishIntent);

            ContentResolver contentResolver = getContentResolver();
            DbHelper mDbHelper = new DbHelper(this);
            mDbHelper.deleteAllDataFromDB(contentResolver);

            Preferences.setPrefSentTokenToServer(this, false);
            RetrofitInterfaceManager.getInstance().setInterfacesNull();
        }
    }

    /**
     * The context must be an Activity because OK casts it to call finishAffinity, which closes
     * every activity of this task affinity after the account is deleted.
     */
    public synchronized void showDialogAutoFinishOnOkClick(final Context c, String text) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(c);
        builder.setMessage(text);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteActiveAccount();
                ((Activity) c).finishAffinity();
            }
        });
        builder.create().show();
    }

    /**
     * Set before a code resend so the next confirmation request does not show the wrong-code
     * toast.
     */
    public void setIsResendCodeClicked(boolean isResendCodeClicked) {
        this.isResendCodeClicked = isResendCodeClicked;
    }
}
