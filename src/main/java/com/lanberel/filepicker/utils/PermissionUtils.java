/*
 * Checks whether a runtime permission is already granted and, if not, starts the system request,
 * for either an Activity or a support Fragment. Both overloads run the same steps. Below API 23,
 * or when the permission is granted, they return true at once. Otherwise they request it, either
 * directly or after the user taps OK on an indefinite Snackbar showing the rationale, and return
 * false. On false the caller must wait for the permission result delivered for requestCode instead
 * of proceeding.
 */
package com.lanberel.filepicker.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Standard permission request utility methods.
 */
public class PermissionUtils {

    public static boolean mayRequestPermissions(final Activity activity, final String permission, final int requestCode, View view,  @StringRes int rationale) {
        boolean mayRequest = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, the request waits until the user taps OK on the
                // Snackbar, which stays on screen until tapped or dismissed.
                if (activity.shouldShowRequestPermissionRationale(permission)) {

                    Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                @TargetApi(android.os.Build.VERSION_CODES.M)
                                public void onClick(View v) {
                                    activity.requestPermissions(new String[]{permission}, requestCode);
                                }
                            }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
                } else {
                    activity.requestPermissions(new String[]{permission}, requestCode);
                }
                // Returns false even though the request has only been started, so the caller does
                // not act before the outcome is known.
                mayRequest = false;
            }

        }
        return mayRequest;
    }

    public static boolean mayRequestPermissions(final Fragment fragment, final String permission, final int requestCode, View view,  @StringRes int rationale) {
        boolean mayRequest = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Uses the Fragment's context for the check, so the Fragment must be attached when
            // this runs.
            if (fragment.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (fragment.shouldShowRequestPermissionRationale(permission)) {

                    Snackbar.make(view, rationale, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                @TargetApi(android.os.Build.VERSION_CODES.M)
                                public void onClick(View v) {
                                    fragment.requestPermissions(new String[]{permission}, requestCode);
                                }
                            }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
                } else {
                    fragment.requestPermissions(new String[]{permission}, requestCode);
                }
                mayRequest = false;
            }

        }
        return mayRequest;
    }
}
