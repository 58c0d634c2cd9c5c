/*
 * Shows toasts and simple OK dialogs. Toasts go through a shared map of last-shown times, so the
 * same message or resource id is not toasted again within four seconds; dialogs are shown every
 * time.
 */
package ru.torronor.torronor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import ru.torronor.torronor.R;

public class ToastUtils {

    public static final String TAG = ToastUtils.class.getSimpleName();

    private static final int DURATION = 4000;
    /**
     * Keys are either an Integer resource id or a String text; the two key types never collide, so
     * a resource and its literal text are throttled separately.
     */
    private static final Map<Object, Long> lastShown = new HashMap<>();

    private static boolean isRecent(Object key) {
        boolean result = false;
        Long timestamp = lastShown.get(key);
        if (timestamp != null) {
            long now = System.currentTimeMillis();
            // A repeat counts as recent up to and including 4000 ms after the last showing.
            result = timestamp + DURATION >= now;
        }
        return result;
    }

    /**
     * Synchronized so concurrent callers see a consistent map. The timestamp is updated only when
     * the toast is actually shown, so suppressed calls do not extend the window.
     */
    public static synchronized void showToast(final Context context, @StringRes int resId, final int duration) {
        if (!isRecent(resId)) {
            Toast toast = Toast.makeText(context, resId, duration);
            toast.show();
            lastShown.put(resId, System.currentTimeMillis());
        }
    }

    public static synchronized void showToast(final Context context, final String text, final int duration) {
        if (!isRecent(text)) {
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
            lastShown.put(text, System.currentTimeMillis());
        }
    }

    public static synchronized void showDialog(final Activity activity, @StringRes int resId) {
        String text = activity.getString(resId);
        showDialog(activity, text);
    }

    /**
     * Dialogs are not throttled; the OK button has a null listener and simply dismisses the
     * dialog.
     */
    public static synchronized void showDialog(final Context context, final String text) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setMessage(text);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    public static void showNoInternetConnectionToast(final Context context) {
        showToast(context, R.string.error_no_internet_connection, Toast.LENGTH_SHORT);
    }
}
