/*
 * Bottom bar of the dialer with dial, more and delete buttons, which turns their clicks into calls
 * on an OnDialActionListener. The constructor inflates the bar and registers itself as the click
 * listener of each button and as the long-click listener of delete. Clicks are dropped until
 * setOnDialActionListener supplies a listener. A short click on delete removes one character, and
 * a long press removes all of them.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.MyAnimationUtils;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.sip.utils.Log;

public class DialerCallBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    public static final String TAG = DialerCallBar.class.getSimpleName();

    // Action buttons
    public static final int[] ACTION_BTNS = new int[]{
            R.id.button_dial,
            R.id.button_more,
            R.id.button_delete
    };

    private OnDialActionListener actionListener;

    public DialerCallBar(Context context) {
        this(context, null);
    }

    public DialerCallBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The style argument is not passed on; the two-argument super constructor is used.
     */
    public DialerCallBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_dialpad_call_bar, this, true);

        for (int buttonId : ACTION_BTNS) {
            final View button = findViewById(buttonId);
            if (button != null)
                button.setOnClickListener(this);
        }

        // Unlike the loop above, this lookup has no null check, so the layout must contain
        // button_delete.
        findViewById(R.id.button_delete).setOnLongClickListener(this);
    }

    public void startAnimation() {
        Log.i(TAG, "startAnimation");
        final View button = findViewById(R.id.button_dial);

        // A dial button that is already visible is not animated again.
        if (button.getVisibility() == VISIBLE)
            return;

        MyAnimationUtils.animateGrowUp(getContext(), button);
    }

    public void setOnDialActionListener(OnDialActionListener l) {
        this.actionListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the three buttons change; the bar's own enabled flag stays as it is because
        // super.setEnabled is not called.
        findViewById(R.id.button_dial).setEnabled(enabled);
        findViewById(R.id.button_more).setEnabled(enabled);
        findViewById(R.id.button_delete).setEnabled(enabled);
    }

    public void onClick(View v) {
        if (actionListener != null) {
            switch (v.getId()) {
                case R.id.button_dial:
                    actionListener.makeCall();
                    break;
                case R.id.button_more:
                    // The more button only shows a short toast and never reaches the listener.
                    ToastUtils.showToast(getContext(), "Что с этой кнопкой делать??", Toast.LENGTH_SHORT);
                    break;
                case R.id.button_delete:
                    actionListener.deleteChar();
                    break;
            }
        }
    }

    public boolean onLongClick(View v) {
        if (actionListener != null) {
            switch (v.getId()) {
                case R.id.button_delete:
                    actionListener.deleteAll();
                    // Returning true consumes the long press, so no click, and no extra
                    // deleteChar, follows it; setPressed(false) clears the pressed look left by
                    // the held touch.
                    v.setPressed(false);
                    return true;
            }
        }
        return false;
    }

    public interface OnDialActionListener {
        void deleteChar();

        void deleteAll();

        void makeCall();
    }
}
