/*
 * Checks two call widgets by feeding them input directly. GlowPadView gets synthetic drags through
 * drag and reports the chosen handle to an OnLeftRightChoice listener. Dialpad is given hand-built
 * keys and reports each press as a key code and a DTMF tone.
 */
package ru.torronor.torronor.widgets;

import android.app.Activity;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.torronor.torronor.R;
import ru.torronor.torronor.interfaces.OnLeftRightChoice;
import ru.torronor.torronor.widgets.multiwaveview.GlowPadView;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CallWidgetsTest {

    /**
     * The activity only supplies a context for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void draggingTheHandleLeftAnswersAndRightDeclines() {
        final List<Integer> choices = new ArrayList<>();
        GlowPadView pad = new GlowPadView(activity);
        pad.setOnLeftRightListener(new OnLeftRightChoice() {
            @Override
            public void onLeftRightChoice(int whichHandle) {
                choices.add(whichHandle);
            }
        });
        // Call lock mode; the test expects a left drag to report 0 and a right one 1.
        pad.setTypeOfLock(OnLeftRightChoice.TypeOfLock.CALL);
        // Laid out 800 by 400, so drags starting at x 400, y 200 start from the middle.
        pad.layout(0, 0, 800, 400);

        // From x 400 to 500 is only 100 px.
        drag(pad, 400, 500);  // not far enough: no choice
        drag(pad, 400, 20);
        // After one choice the pad ignores further drags until resetView is called.
        drag(pad, 400, 780);  // ignored until reset
        pad.resetView();
        drag(pad, 100, 780);  // not on the handle
        drag(pad, 400, 780);

        // Only the left drag from the middle and the right drag after the reset report.
        assertEquals("[0, 1]", choices.toString());
    }

    @Test
    public void aDialKeyReportsItsKeyCodeAndTone() {
        Dialpad dialpad = new Dialpad(activity, null);
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button_star, R.id.button_pound};
        for (int id : ids) {
            // Each key sits in its own row inside the dialpad.
            LinearLayout row = new LinearLayout(activity);
            DialKey key = new DialKey(activity);
            key.setId(id);
            row.addView(key);
            dialpad.addView(row);
        }
        // The layout is built in code rather than inflated, so the inflate step is called by hand
        // to let the dialpad set up its keys.
        dialpad.onFinishInflate();
        final List<String> keys = new ArrayList<>();
        dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            @Override
            public void onTrigger(int keyCode, int dialTone) {
                keys.add(keyCode + "/" + dialTone);
            }
        });

        dialpad.findViewById(R.id.button5).performClick();
        dialpad.findViewById(R.id.button_star).performClick();

        // Button 5 maps to KEYCODE_5 with TONE_DTMF_5, and star to KEYCODE_STAR with TONE_DTMF_S.
        assertEquals("[" + KeyEvent.KEYCODE_5 + "/" + ToneGenerator.TONE_DTMF_5 + ", "
                + KeyEvent.KEYCODE_STAR + "/" + ToneGenerator.TONE_DTMF_S + "]", keys.toString());
    }

    /**
     * One drag is three events at y 200, 10 ms apart: down at fromX, a move halfway, and up at
     * toX.
     */
    private static void drag(GlowPadView pad, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        pad.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        pad.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
    }
}
