package ru.torronor.torronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor. The cursor is moved to the row before each
 * onBindViewHolderCursor and getItemViewType(Cursor) call, so a subclass may move it away (to
 * look at the next row) without disturbing the others. Item ids come from the column idColumn.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    private Cursor mCursor;
    private final String mIdColumn;
    private int mRowIdColumn = -1;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor, String idColumn) {
        mContext = context;
        mIdColumn = idColumn;
        setHasStableIds(true);
        swapCursor(cursor);
    }

    public abstract void onBindViewHolderCursor(VH viewHolder, Cursor cursor);

    /**
     * The view type of the row the cursor is on. All rows are of type 0 unless overridden.
     */
    public int getItemViewType(Cursor cursor) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemViewType(getItem(position));
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        onBindViewHolderCursor(viewHolder, getItem(position));
    }

    @Override
    public int getItemCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getLong(mRowIdColumn);
    }

    /**
     * The cursor moved to the row at position.
     */
    public Cursor getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    /**
     * Shows the rows of the new cursor (none for null) and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Shows the rows of the new cursor and returns the old one, still open (null when it is the
     * same cursor).
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        mCursor = newCursor;
        mRowIdColumn = newCursor != null ? newCursor.getColumnIndexOrThrow(mIdColumn) : -1;
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Rebinds every row, as notifyDataSetChanged does.
     */
    public void notifyDatasetChanged() {
        notifyDataSetChanged();
    }
}
