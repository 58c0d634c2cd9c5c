/*
 * Dial-pad key that inflates a fixed layout into itself and fills its digit and letter labels from
 * the dialDigit and dialLetters XML attributes. The labels are set once, during construction, and
 * no method in this class changes them afterwards.
 */
package ru.torronor.torronor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.torronor.torronor.R;

public class DialKey extends LinearLayout {
    public DialKey(Context context) {
        super(context);
        initLayout(context, null);
    }

    public DialKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context, attrs);
    }

    public DialKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout(context, attrs);
    }

    /**
     * Without attrs, both labels stay empty.
     */
    private void initLayout(Context context, AttributeSet attrs) {
        String num = "";
        String chars = "";

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.DialKey, 0, 0);
            try {
                // If an attribute is missing, getString returns null, and that null becomes the
                // label text.
                num = a.getString(R.styleable.DialKey_dialDigit);
                chars = a.getString(R.styleable.DialKey_dialLetters);
            } finally {
                a.recycle();
            }
        }


        // Passing this with attach set to true makes the layout's views children of the key, so
        // findViewById on the returned root finds them.
        final View root = LayoutInflater.from(context).inflate(R.layout.layout_dial_key, this, true);
        final TextView numView = (TextView) root.findViewById(R.id.dial_num);
        final TextView charsView = (TextView) root.findViewById(R.id.dial_chars);

        numView.setText(num);
        charsView.setText(chars);
    }
}
