package ru.torronor.torronor.interfaces;

/**
 * Receives the choice made on a left/right locker: 0 is the left target (answer), 1 the right one
 * (decline).
 */
public interface OnLeftRightChoice {

    /**
     * What the locker is shown for.
     */
    enum TypeOfLock {
        CALL
    }

    /**
     * A locker widget: a View that reports the side the user dragged to.
     */
    interface OnLeftRightProvider {

        void setOnLeftRightListener(OnLeftRightChoice listener);

        void setTypeOfLock(TypeOfLock lock);

        /**
         * Layout width for the parent: a size in pixels or a LayoutParams constant.
         */
        int getLayoutingWidth();

        int getLayoutingHeight();

        void setVisibility(int visibility);

        /**
         * Brings the handle back to its start, ready for a new choice.
         */
        void resetView();
    }

    void onLeftRightChoice(int whichHandle);
}
