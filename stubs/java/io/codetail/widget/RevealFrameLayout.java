package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for io.codetail CircularReveal 1.x (not served here): the container that clips its
 * children for a reveal on old platforms. From API 21 the platform reveals any view, so it is a
 * plain FrameLayout.
 */
public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
