/*
 * Shows a dialog without a title that holds a grid of sticker images in COLUMNS columns, placed
 * from the position stored by getInstance. Tapping a sticker reports its index in STICKERS to the
 * host activity when that activity implements OnStickerClick, and then dismisses the dialog. The
 * window is anchored top-left and shifted so the grid is centred on the given x and ends at the
 * given bottom edge.
 */
package ru.torronor.torronor.fragments;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;

import ru.torronor.torronor.R;

/**
 * The sticker panel above the chat's edit panel: a tap sends the sticker's number.
 */
public class StickersFragment extends DialogFragment {

    public static final String TAG = StickersFragment.class.getSimpleName();

    private static final String ARG_X = "StickersFragment.x";
    private static final String ARG_BOTTOM = "StickersFragment.bottom";
    private static final int COLUMNS = 5;

    /**
     * In the order of ChatAdapter's stickers: the position is the number a sticker message carries.
     */
    private static final int[] STICKERS = {
            R.drawable.sick, R.drawable.good_morning, R.drawable.angry, R.drawable.sorry, R.drawable.gift,
            R.drawable.please, R.drawable.call_me, R.drawable.bye, R.drawable.hi, R.drawable.eat,
            R.drawable.tea, R.drawable.birthday, R.drawable.celebrate, R.drawable.laugh, R.drawable.agree,
            R.drawable.surprise, R.drawable.hot, R.drawable.cold, R.drawable.want_to_sleep, R.drawable.i_love_you};

    public interface OnStickerClick {
        void OnStickerClick(int pos);
    }

    /**
     * A panel whose bottom edge is at top (screen coordinates), centred on the icon at p.
     */
    public static StickersFragment getInstance(Point p, int top) {
        StickersFragment fragment = new StickersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_X, p.x);
        args.putInt(ARG_BOTTOM, top);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(COLUMNS);
        int size = getResources().getDimensionPixelSize(R.dimen.chat_list_avatar_size);
        for (int i = 0; i < STICKERS.length; i++) {
            // The index is copied to a final local so each anonymous listener captures its own
            // index rather than the loop variable.
            final int pos = i;
            ImageView sticker = new ImageView(getActivity());
            sticker.setImageResource(STICKERS[i]);
            // Every cell is size by size pixels, using the chat-list avatar dimension, and the
            // placement below relies on that size.
            sticker.setLayoutParams(new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
            sticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof OnStickerClick) {
                        ((OnStickerClick) getActivity()).OnStickerClick(pos);
                    }
                    // The dialog is dismissed whether or not the activity received the tap.
                    dismiss();
                }
            });
            grid.addView(sticker);
        }
        dialog.setContentView(grid);
        Window window = dialog.getWindow();
        // Without a window or arguments, the dialog keeps its default placement.
        if (window != null && getArguments() != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.START;
            // Ceiling division: 20 stickers in 5 columns give 4 rows, and 21 would give 5.
            int rows = (STICKERS.length + COLUMNS - 1) / COLUMNS;
            // For example, with size 100 and x 540, 540 - 100*5/2 = 290, so the 500-pixel-wide
            // grid spans 290 to 790. The result is clamped at 0.
            params.x = Math.max(0, getArguments().getInt(ARG_X) - size * COLUMNS / 2);
            // With 4 rows of 100 pixels and a bottom of 1500, y is 1100, which puts the grid's
            // bottom edge at 1500. The result is clamped at 0 when the grid is taller than the
            // space above.
            params.y = Math.max(0, getArguments().getInt(ARG_BOTTOM) - size * rows);
            window.setAttributes(params);
        }
        return dialog;
    }
}
