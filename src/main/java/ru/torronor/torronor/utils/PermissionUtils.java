/*
 * Runtime-permission helpers for an Activity or a support Fragment, each taking either one
 * permission or an array. Every variant returns true when nothing has to be asked: the device is
 * below API 23 or all permissions are already granted. Otherwise it starts the system request,
 * either at once or after the user taps OK on an indefinite snackbar showing the description
 * string. It then returns false. The answer arrives later in the caller's
 * onRequestPermissionsResult under the same requestCode, so the caller must continue its work from
 * there.
 */
package ru.torronor.torronor.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionUtils {

    /**
     * Single-permission Activity variant; false means a request is pending or waits on the
     * snackbar tap.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean mayRequestPermissions(final Activity activity, final String permission, final int requestCode, View snackbarLayout, int description) {
        // Below API 23 permissions are granted at install time, so there is nothing to ask at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // True when the user denied this permission before without choosing not to be asked again;
        // the snackbar explains why before asking again.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(snackbarLayout, description,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            // The request is made only on the OK tap; the snackbar uses
                            // LENGTH_INDEFINITE, so it stays until tapped or dismissed.
                            activity.requestPermissions(new String[]{permission}, requestCode);
                        }
                    }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
        } else {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Array Activity variant; when anything is missing, it requests the whole array, including
     * permissions that are already granted.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean mayRequestPermissions(final Activity activity, final String[] permissions, final int requestCode, View snackbarLayout, int description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Counts granted permissions from the start and stops at the first missing one, so the
        // count equals the length only when all are granted. With three permissions and the second
        // denied, the count is 1 and the method falls through.
        int permissionCount = 0;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                permissionCount++;
            } else {
                break;
            }
        }
        if (permissionCount == permissions.length) {
            return true;
        }

        // The first permission that needs a rationale produces a single snackbar covering the
        // whole set.
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                Snackbar.make(snackbarLayout, description,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(View v) {
                                activity.requestPermissions(permissions, requestCode);
                            }
                        }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
                // One snackbar; the request waits until the user taps OK.
                return false;
            }
        }
        activity.requestPermissions(permissions, requestCode);
        return false;
    }

    /**
     * Fragment variant; the grant check goes through the fragment's context, so the fragment must
     * be attached.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean mayRequestPermissions(final Fragment fragment, final String permission, final int requestCode, View snackbarLayout, int description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (fragment.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            Snackbar.make(snackbarLayout, description,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View v) {
                            fragment.requestPermissions(new String[]{permission}, requestCode);
                        }
                    }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
        } else {
            // A Fragment request delivers its result to the fragment's own
            // onRequestPermissionsResult, not the Activity's.
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Array Fragment variant; unlike the Activity one, it requests only the permissions still
     * missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean mayRequestPermissions(final Fragment fragment, final String[] permissions, final int requestCode, View snackbarLayout, int description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Collects the missing permissions: with A granted and B, C denied, the list is {B, C},
        // and only those are checked for rationale and requested.
        ArrayList<String> permissionsTemp = new ArrayList<>();
        for (String permission : permissions) {
            if (fragment.getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsTemp.add(permission);
            }
        }
        if (permissionsTemp.isEmpty()) {
            return true;
        }

        // Converts the list to a String[] for requestPermissions; it is final so the click
        // listener can capture it.
        final String[] stringArray = Arrays.copyOf(permissionsTemp.toArray(), permissionsTemp.size(), String[].class);
        for (String permission : permissionsTemp) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                Snackbar.make(snackbarLayout, description,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(View v) {
                                fragment.requestPermissions(stringArray, requestCode);
                            }
                        }).setDuration(Snackbar.LENGTH_INDEFINITE).show();
                // One snackbar; the request waits until the user taps OK.
                return false;
            }
        }
        fragment.requestPermissions(stringArray, requestCode);
        return false;
    }
}
