/*
 * Adds left-swipe detection and context-menu control to a RecyclerView. dispatchTouchEvent records
 * the down point, decides when a move counts as a horizontal swipe, and clamps the leftward
 * translation to the maximum swipe size. It reports the translation to the SwipeCallback while
 * dragging and on release. A gesture that turned into a swipe blocks the context menu of the long
 * press that follows. showContextMenuForChild builds the menu info that getContextMenuInfo later
 * returns.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class LeftSwipingRecyclerView extends RecyclerView {

    public interface SwipeCallback {
        /**
         * dX is never positive and never less than -maxSwipeSize. onUp is called only when dX is
         * negative.
         */
        void onSwipe(RecyclerView recyclerView, float dX, float maxSwipeSize);

        void onUp(RecyclerView recyclerView, float dX, float maxSwipeSize);
    }

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Touch slop in pixels. It sets both the swipe threshold and the offset subtracted from the
     * translation.
     */
    private int mSlop;
    /**
     * Stays 0 until setMaxSwipeSize is called. With 0, every leftward move is clamped to zero
     * translation.
     */
    private int mMaxSwipeSize;
    /**
     * Last translation reported. A negative value means a release or cancel still owes an onUp
     * call.
     */
    private float mCurrentTranslation;
    /**
     * Set to false during a swipe so a long press in the same gesture shows no menu.
     */
    private boolean mShowContextMenu = true;
    private SwipeCallback mSwipeCallback;

    // Menu info of the child whose context menu was last requested
    private ContextMenu.ContextMenuInfo mContextMenuInfo = null;

    /**
     * Menu info for a long-pressed item, holding its view holder, adapter position and adapter
     * item id.
     */
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        private RecyclerView.ViewHolder mViewHolder;
        private int position;
        private long id;

        public RecyclerContextMenuInfo(RecyclerView.ViewHolder holder, int position, long id) {
            mViewHolder = holder;
            this.position = position;
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public long getId() {
            return id;
        }

        public RecyclerView.ViewHolder getViewHolder() {
            return mViewHolder;
        }
    }

    public LeftSwipingRecyclerView(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
    }

    public LeftSwipingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
    }

    public LeftSwipingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Raw screen coordinates are used, so dx and dy do not change when a row is translated
        // during the swipe.
        float x = ev.getRawX();
        float y = ev.getRawY();
        float dx;
        float dy;
        float translationX;
        boolean ret = false;
        switch (action) {

            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mShowContextMenu = true;
                break;

            case MotionEvent.ACTION_UP:
                // A release after a swipe reports the final leftward translation, resets it, and
                // consumes the event, so children never receive the up event as a click.
                if (mSwiping) {
                    if (mCurrentTranslation < 0) {
                        onUp(mCurrentTranslation);
                        mCurrentTranslation = 0;
                    }
                    ret = true;
                }
                // The menu is allowed afterwards only if this gesture never became a swipe.
                mShowContextMenu = !mSwiping;
                mDownX = 0;
                mSwiping = false;
                break;

            case MotionEvent.ACTION_MOVE:
                dx = x - mDownX;
                dy = y - mDownY;
                // The slop is added so the reported translation starts near zero when swiping
                // begins. With slop 16, dx -16 gives 0 and dx -40 gives -24.
                translationX = dx + mSlop;
                // Once set, swiping stays on until release or cancel. It starts when horizontal
                // travel exceeds the slop and the vertical travel. With slop 16, dx -20 and dy 5
                // start a swipe, while dx -20 and dy 30 do not.
                mSwiping = mSwiping || Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy);
                if (mSwiping) {
                    if (translationX <= 0) {
                        // Clamps the translation at the maximum. With a maximum of 100, a
                        // translation of -130 is reported as -100.
                        if (!(Math.abs(translationX) < mMaxSwipeSize)) {
                            translationX = -mMaxSwipeSize;
                        }
                        mCurrentTranslation = translationX;
                        onSwipe(mCurrentTranslation);
                    }
                    // Every move during a swipe is consumed, including rightward ones that go
                    // unreported, so the list does not scroll sideways or vertically.
                    ret = true;
                    mShowContextMenu = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A swipe that a parent or the system cancels ends as on release, so the next
                // gesture starts anew; the cancel still reaches the list.
                if (mCurrentTranslation < 0) {
                    onUp(mCurrentTranslation);
                    mCurrentTranslation = 0;
                }
                mDownX = 0;
                mSwiping = false;
                break;
        }
        // Because of the short circuit, super is not called for consumed events.
        return ret || super.dispatchTouchEvent(ev);
    }

    private void onSwipe(float dX) {
        if (mSwipeCallback != null) {
            mSwipeCallback.onSwipe(this, dX, mMaxSwipeSize);
        }
    }

    private void onUp(float dX) {
        if (mSwipeCallback != null) {
            mSwipeCallback.onUp(this, dX, mMaxSwipeSize);
        }
    }

    public void setMaxSwipeSize(int maxSwipeSize) {
        this.mMaxSwipeSize = maxSwipeSize;
    }

    public void setSwipeCallback(SwipeCallback swipeCallback) {
        this.mSwipeCallback = swipeCallback;
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // A view without an adapter position yields -1, which the check rejects.
        int longPressPosition = getChildAdapterPosition(originalView);
        boolean returnValue = false;
        if (longPressPosition >= 0 && mShowContextMenu) {
            // This assumes an adapter is set, which holds whenever the list has adapter-backed
            // children.
            long longPressId = getAdapter().getItemId(longPressPosition);
            mContextMenuInfo = new RecyclerContextMenuInfo(getChildViewHolder(originalView), longPressPosition, longPressId);
            returnValue = super.showContextMenuForChild(originalView);
        }
        else
        {
            // A declined menu turns the flag back on, so the next long press can open a menu
            // again.
            mShowContextMenu = true;
        }
        return returnValue;
    }
}
