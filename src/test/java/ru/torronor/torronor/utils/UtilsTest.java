package ru.torronor.torronor.utils;

import android.content.Context;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void elapsedTimeStepsUpOnlyPastEachLimit() {
        long now = System.currentTimeMillis();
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
        assertEquals("09:05", TimeUtils.getTimeString(calendar));
        assertEquals(0, TimeUtils.convertDateStringToMilliseconds("not a date", TimeUtils.DATETIME_PATTERN));
        assertEquals(0, TimeUtils.convertDateStringToMilliseconds("", TimeUtils.DATETIME_PATTERN));
    }

    @Test
    public void aRepeatedToastIsSuppressed() {
        ToastUtils.showToast(context, "once only", Toast.LENGTH_SHORT);
        ToastUtils.showToast(context, "once only", Toast.LENGTH_SHORT);
        assertEquals(1, ShadowToast.shownToastCount());
        ToastUtils.showNoInternetConnectionToast(context);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
