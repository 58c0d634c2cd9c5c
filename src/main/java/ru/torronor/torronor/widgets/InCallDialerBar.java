/*
 * Bar beneath the in-call dialpad with a reject button and a hide-dialpad button, whose taps
 * become rejectCall or hideDialpad calls on the OnDialActionListener the host sets.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ru.torronor.torronor.R;

public class InCallDialerBar extends LinearLayout implements View.OnClickListener {

    public static final String TAG = InCallDialerBar.class.getSimpleName();

    /**
     * Ids given this view as click listener in the constructor; an id absent from the inflated
     * layout is skipped.
     */
    public static final int[] ACTION_BTNS = {
        R.id.button_reject, R.id.button_hide_dialpad
    };

    private OnDialActionListener actionListener;


    public InCallDialerBar(Context context) {
        this(context, null, 0);
    }

    public InCallDialerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InCallDialerBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_dialpad_incall_bar, this, true);

        // Actions buttons
        for(int btn : ACTION_BTNS) {
            View button = findViewById(btn);
            if( button != null ) {
                button.setOnClickListener(this);
            }
        }
    }

    public void setOnDialActionListener(OnDialActionListener l) {
        actionListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        findViewById(R.id.button_reject).setEnabled(enabled);
        findViewById(R.id.button_hide_dialpad).setEnabled(enabled);
    }

    public interface OnDialActionListener
    {
        void rejectCall();
        void hideDialpad();
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a listener is set, and ids other than the two buttons fall
        // through the switch.
        if (actionListener != null) {
            switch (v.getId())
            {
                case R.id.button_reject:
                    actionListener.rejectCall();
                    break;
                case R.id.button_hide_dialpad:
                    actionListener.hideDialpad();
                    break;
            }
        }
    }
}
