/*
 * View geometry and input helpers: hit-testing a point against a view in screen or parent
 * coordinates, measuring a view's on-screen center, top and bottom, hiding or showing the soft
 * keyboard, and checking whether the display is on. All methods are static and read the views'
 * current layout, so results are valid only after layout.
 */
package ru.torronor.torronor.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UIUtils {

    private static final String TAG = UIUtils.class.getName();

    /**
     * Uses screen coordinates; Rect.contains excludes the right and bottom edges, so a view at x
     * 100 with width 50 covers x 100 to 149.
     */
    public static boolean coordinateBelongsToView(int x, int y, View view) {
        int[] leftTop = new int[2];
        view.getLocationOnScreen(leftTop);
        int width = view.getWidth();
        int height = view.getHeight();
        Rect rect = new Rect(leftTop[0], leftTop[1], leftTop[0] + width, leftTop[1] + height);
        return rect.contains(x, y);
    }

    /**
     * getLeft and getTop are relative to the parent, so x and y must be in the parent's coordinate
     * space.
     */
    public static boolean coordinateBelongsToViewRelatedToParent(int x, int y, View view) {
        int[] leftTop = new int[2];
        leftTop[0] = view.getLeft();
        leftTop[1] = view.getTop();
        int width = view.getWidth();
        int height = view.getHeight();
        Rect rect = new Rect(leftTop[0], leftTop[1], leftTop[0] + width, leftTop[1] + height);
        return rect.contains(x, y);
    }

    /**
     * Halves are floored: a width of 51 puts the center 25 pixels from the left edge.
     */
    public static Point getAbsoluteCenter(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        int dx = view.getWidth() / 2;
        int dy = view.getHeight() / 2;
        return new Point(xy[0] + dx, xy[1] + dy);
    }

    public static int getAbsoluteTop(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        return xy[1];
    }

    public static int getAbsoluteBottom(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        int dy = view.getHeight();
        return xy[1] + dy;
    }

    /**
     * Does nothing when no view in the activity has focus, since there is no window token to hide
     * from.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Uses the given view's window token instead of the activity's current focus.
     */
    public static void hideKeyboard(Activity activity, View currentFocus) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Views that are not an EditText are ignored. The caret moves to the end of the text, and the
     * keyboard is requested 50 ms later on the view's queue, after the focus request.
     */
    public static void setFocusToEditText(final Context context, View currentFocus) {
        if (currentFocus instanceof EditText) {
            final EditText editText = (EditText) currentFocus;
            editText.requestFocus();
            editText.setSelection(editText.length());

            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        }
    }

    /**
     * Checks whether the screen is on: on Lollipop and later by the state of the
     * first display, before that through PowerManager.
     */
    public static boolean isDisplayOn(Context context) {
        if (PlatformVersionUtils.hasLollipop()) {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            // With no displays reported, the screen is treated as off.
            if (displays.length > 0) {
                return displays[0].getState() == Display.STATE_ON;
            }
            return false;
        } else {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

}
