package ru.torronor.torronor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens that need runtime permissions: the phone ones (SIP and phone state, for
 * calls, messages and registration) and the microphone.
 */
public class PermissionActivity extends AppCompatActivity {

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
}
