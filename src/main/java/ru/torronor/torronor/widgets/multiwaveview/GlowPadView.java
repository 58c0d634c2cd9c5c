/*
 * A custom View that draws a horizontal track and a round handle and turns a sideways drag of that
 * handle into a left or right choice for an OnLeftRightChoice listener. Three fields carry the
 * state between the touch handler, the drawing code and the size callback: mHandleX is where the
 * handle is drawn, mDragging means a drag is in progress, and mChosen freezes the view once a
 * choice is made. onTouchEvent moves mHandleX and calls invalidate so that onDraw repaints. A
 * release either calls choose or sends the handle back to the centre.
 */
package ru.torronor.torronor.widgets.multiwaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.torronor.torronor.interfaces.OnLeftRightChoice;
import ru.torronor.sip.utils.Log;

/**
 * The call locker: a handle in the middle that the user drags sideways. Released in the left
 * quarter it chooses 0 (answer), in the right quarter 1 (decline); released anywhere else it
 * goes back to the middle. After a choice it stays put until resetView.
 */
public class GlowPadView extends View implements OnLeftRightChoice.OnLeftRightProvider {

    public static final String TAG = GlowPadView.class.getSimpleName();

    private static final int LEFT_CHOICE = 0;
    private static final int RIGHT_CHOICE = 1;
    private static final float HANDLE_RADIUS_DP = 32f;

    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHandleRadius;
    private OnLeftRightChoice mOnLeftRightListener;
    private OnLeftRightChoice.TypeOfLock mTypeOfLock;
    private float mHandleX;
    private boolean mDragging;
    private boolean mChosen;

    public GlowPadView(Context context) {
        super(context);
        // Converts the dp radius to pixels for this screen. For example, at density 2 the radius
        // is 32 × 2 = 64 px.
        mHandleRadius = HANDLE_RADIUS_DP * getResources().getDisplayMetrics().density;
        mHandlePaint.setColor(Color.WHITE);
        mTrackPaint.setColor(0x66FFFFFF);
        // The track is an eighth of the handle radius thick, so 8 px when the radius is 64 px.
        mTrackPaint.setStrokeWidth(mHandleRadius / 8);
    }

    @Override
    public void setOnLeftRightListener(OnLeftRightChoice listener) {
        mOnLeftRightListener = listener;
    }

    @Override
    public void setTypeOfLock(OnLeftRightChoice.TypeOfLock lock) {
        mTypeOfLock = lock;
    }

    /**
     * The locker fills the answer controls, over their answer and hang-up images.
     */
    @Override
    public int getLayoutingWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getLayoutingHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void resetView() {
        mDragging = false;
        mChosen = false;
        // If this runs before layout, the width is 0 and the handle lands at 0. onSizeChanged then
        // re-centres it, because both flags are now false.
        mHandleX = getWidth() / 2f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only an idle handle is re-centred. A handle that is mid-drag or already chosen keeps its
        // x, which was measured against the old width.
        if (!mDragging && !mChosen) {
            mHandleX = w / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        // The track is inset by one radius at each end, and the handle is drawn on the same
        // vertical centre line.
        canvas.drawLine(mHandleRadius, centerY, getWidth() - mHandleRadius, centerY, mTrackPaint);
        canvas.drawCircle(mHandleX, centerY, mHandleRadius, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After a choice, every touch is refused, so the handle stays where it was released until
        // resetView clears mChosen.
        if (mChosen) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle starts a drag.
                mDragging = Math.abs(event.getX() - getWidth() / 2f) <= mHandleRadius
                        && Math.abs(event.getY() - getHeight() / 2f) <= mHandleRadius;
                // Returning false on DOWN tells Android this view does not want the rest of the
                // gesture. The hit test checks a square 2 × radius wide around the centre, not the
                // circle itself.
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Clamps the finger's x to [0, width]. For example, with width 1000 a touch at
                    // x = −30 draws the handle at 0.
                    mHandleX = Math.max(0, Math.min(getWidth(), event.getX()));
                    invalidate();
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    mHandleX = Math.max(0, Math.min(getWidth(), event.getX()));
                    // With width 1000, a release at x ≤ 250 chooses left and x ≥ 750 chooses
                    // right. A release at 600 falls into neither band and snaps back to 500.
                    if (mHandleX <= getWidth() / 4f) {
                        choose(LEFT_CHOICE);
                    } else if (mHandleX >= getWidth() * 3 / 4f) {
                        choose(RIGHT_CHOICE);
                    } else {
                        mHandleX = getWidth() / 2f;
                    }
                    // Repaints at the handle's final spot: either where it was chosen or back at
                    // the centre.
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                // This is only reached while no choice is made, because of the early return above.
                // It drops the drag and re-centres the handle.
                resetView();
                return false;
        }
        return false;
    }

    private void choose(int choice) {
        // mChosen is set before the listener runs. If the listener calls resetView from inside the
        // callback, the reset therefore sticks instead of being overwritten afterwards.
        mChosen = true;
        // If setTypeOfLock was never called, the concatenation logs "null" as the lock type.
        Log.d(TAG, mTypeOfLock + " choice " + choice);
        // The listener is optional; without one, the choice still freezes the view.
        if (mOnLeftRightListener != null) {
            mOnLeftRightListener.onLeftRightChoice(choice);
        }
    }
}
