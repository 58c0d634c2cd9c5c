package ru.torronor.torronor;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.Log;

/**
 * Base of the screens that need runtime permissions: the phone ones (SIP and phone state, for
 * calls, messages and registration) and the microphone. It also gives the screens their toolbar
 * with an up arrow that closes them, their lists, and SipService bound for their lifetime.
 */
public class PermissionActivity extends AppCompatActivity {

    private static final String TAG = PermissionActivity.class.getSimpleName();

    private boolean mUpFinishes;
    private boolean mSipServiceBound;
    private ISipService mSipService;

    private ServiceConnection mSipConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSipService = ISipService.Stub.asInterface(service);
            onSipServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSipService = null;
        }
    };

    public boolean isPhonePermissionGranted() {
        return isPermissionGranted(Manifest.permission.USE_SIP)
                && isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean isMicPermissionGranted() {
        return isPermissionGranted(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Opens the app's system settings, where the user can grant what was denied.
     */
    public void openApplicationSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Makes the layout's toolbar the action bar, its toolbar_title showing title (none for 0),
     * with an up arrow that closes the screen.
     */
    protected ActionBar initToolbar(int toolbarId, int title) {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        if (title != 0) {
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mUpFinishes = true;
        return getSupportActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mUpFinishes && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout's list, one row under the other, showing the adapter's rows.
     */
    protected RecyclerView initList(int id, RecyclerView.Adapter adapter) {
        RecyclerView list = (RecyclerView) findViewById(id);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Binds SipService until the screen is destroyed: getSipService() has it once connected.
     */
    protected void bindSipService() {
        mSipServiceBound = true;
        Interactions.bindSipService(this, mSipConnection, getPackageName());
    }

    protected ISipService getSipService() {
        return mSipService;
    }

    /**
     * Called once SipService bound with bindSipService() is connected.
     */
    protected void onSipServiceConnected() {
    }

    @Override
    protected void onDestroy() {
        if (mSipServiceBound) {
            try {
                unbindService(mSipConnection);
            } catch (Exception e) {
                Log.w(TAG, "unbind " + e);
            }
            mSipService = null;
        }
        super.onDestroy();
    }
}
