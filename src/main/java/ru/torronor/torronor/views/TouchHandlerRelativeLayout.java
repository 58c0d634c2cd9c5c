/*
 * Lets an outside handler see every touch event before this layout dispatches it to its children.
 * Each event is first offered to the handler given to setTouchEventHandler. If the handler returns
 * true, the layout's own dispatch is skipped; otherwise normal dispatch runs as usual.
 */
package ru.torronor.torronor.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchHandlerRelativeLayout extends RelativeLayout {
    public TouchHandlerRelativeLayout(Context context) {
        super(context);
    }

    public TouchHandlerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchHandlerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TouchHandlerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchEventHandler == null) {
            return super.dispatchTouchEvent(ev);
        }

        // The || short-circuits: when the handler returns true, the children never receive the
        // event and it is reported as consumed.
        return mTouchEventHandler.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    private TouchEventHandler mTouchEventHandler;

    public interface TouchEventHandler {
        /**
         * Invoked when a TouchEvent is dispatched to this view.
         * @return {@code true} if the event was handled by the delegate;
         *         {@code false} otherwise.
         */
        boolean onTouchEvent(MotionEvent ev);
    }

    /**
     * Passing null restores plain RelativeLayout dispatch.
     */
    public void setTouchEventHandler(TouchEventHandler touchEventHandler) {
        mTouchEventHandler = touchEventHandler;
    }
}
