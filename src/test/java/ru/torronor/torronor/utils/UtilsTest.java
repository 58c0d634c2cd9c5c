/*
 * Checks time formatting, toast suppression and the runtime-permission helpers in the app's utils.
 * The permission test builds a FragmentActivity with a headless fragment and reads back the
 * requests Robolectric records. It runs first without a rationale and then with one shown for the
 * camera, when a request must wait until the snackbar action is tapped.
 */
package ru.torronor.torronor.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import ru.torronor.torronor.R;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void elapsedTimeStepsUpOnlyPastEachLimit() {
        long now = System.currentTimeMillis();
        // Thirty seconds reads "just now" and exactly sixty minutes still reads in minutes; ninety
        // minutes reads "1 h" and 3000 minutes, fifty hours, reads "2 d".
        assertEquals("just now", TimeUtils.convertMillisToUsableFormat(now - 30000, context));
        assertEquals("60 min", TimeUtils.convertMillisToUsableFormat(now - 60 * 60000L, context));
        assertEquals("1 h", TimeUtils.convertMillisToUsableFormat(now - 90 * 60000L, context));
        assertEquals("2 d", TimeUtils.convertMillisToUsableFormat(now - 3000 * 60000L, context));
    }

    @Test
    public void timeIsPaddedAndBadDatesGiveZero() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 5);
        // Hour and minute are each zero-padded to two digits.
        assertEquals("09:05", TimeUtils.getTimeString(calendar));
        // Text that does not parse, and empty text, give 0 rather than an error.
        assertEquals(0, TimeUtils.convertDateStringToMilliseconds("not a date", TimeUtils.DATETIME_PATTERN));
        assertEquals(0, TimeUtils.convertDateStringToMilliseconds("", TimeUtils.DATETIME_PATTERN));
    }

    @Test
    public void aRepeatedToastIsSuppressed() {
        ToastUtils.showToast(context, "once only", Toast.LENGTH_SHORT);
        ToastUtils.showToast(context, "once only", Toast.LENGTH_SHORT);
        // The same text shown twice in a row is shown only once.
        assertEquals(1, ShadowToast.shownToastCount());
        ToastUtils.showNoInternetConnectionToast(context);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRationaleWaitsForOkAndTheMissingPermissionsAreAskedOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it can ask for permissions right away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNow();
        View view = activity.findViewById(android.R.id.content);
        String[] both = {CAMERA, RECORD_AUDIO};
        int text = R.string.camera_permission;
        PermissionUtils.mayRequestPermissions(fragment, both, 9, view, text);
        // one request: the fragment's first has request index 1 in the high half of the code
        assertEquals((1 << 16) + 9, shadowOf(activity).getLastRequestedPermission().requestCode);

        // From here the camera needs a rationale, so each ask below first shows a snackbar.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // Covers single and several permissions, for both activity and fragment, plus the file
        // picker's own PermissionUtils.
        IntConsumer[] asks = {
                code -> PermissionUtils.mayRequestPermissions(activity, CAMERA, code, view, text),
                code -> PermissionUtils.mayRequestPermissions(activity, both, code, view, text),
                code -> PermissionUtils.mayRequestPermissions(fragment, CAMERA, code, view, text),
                code -> PermissionUtils.mayRequestPermissions(fragment, both, code, view, text),
                code -> com.lanberel.filepicker.utils.PermissionUtils.mayRequestPermissions(activity, CAMERA, code, view, text),
                code -> com.lanberel.filepicker.utils.PermissionUtils.mayRequestPermissions(fragment, CAMERA, code, view, text)};
        // The loop index doubles as the request code, 0 to 5, so each pass can tell its own
        // request from the one before.
        for (int code = 0; code < asks.length; code++) {
            asks[code].accept(code);
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            // The low 16 bits hold the caller's code, since fragment requests carry their index
            // above them; before the tap no request with this code may exist.
            assertNotEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
            activity.findViewById(R.id.snackbar_action).performClick();
            // Tapping the snackbar's action sends the request with this pass's code.
            assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);
        }
    }
}
