/*
 * Binds the rows of a buddies cursor into contact-list rows and reports taps.
 * CursorRecyclerViewAdapter moves the cursor to the row before each bind. onBindViewHolderCursor
 * picks the name, photo and colour by falling back from the local-contact columns to the buddy's
 * own. The avatar is drawn by ChatsAdapter.showAvatar. On a tap the ViewHolder reads its row again
 * through getItem, so the cursor must still be the one that was bound.
 */
package ru.torronor.torronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.widgets.AvatarView;

/**
 * The app's users (buddies joined with their local contacts), in the rows of the contact list.
 * The name is the local contact's, else the buddy's nickname, else the number. A tap reports the
 * buddy.
 */
public class BuddiesAdapter extends CursorRecyclerViewAdapter<BuddiesAdapter.ViewHolder> {
    public static final String TAG = BuddiesAdapter.class.getSimpleName();

    private OnBuddyClickListener mListener;

    public interface OnBuddyClickListener {
        void onBuddyClick(long buddyId, long contactId, String number);
    }

    public BuddiesAdapter(Context context, OnBuddyClickListener listener) {
        // The adapter starts with no cursor and no rows until one is swapped in. Every cursor
        // given later must have an "_id" column, since swapCursor looks it up with
        // getColumnIndexOrThrow.
        super(context, null, "_id");
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_contact_all, parent, false));
    }

    @Override
    public void onBindViewHolderCursor(ViewHolder holder, Cursor cursor) {
        // TextUtils.isEmpty treats null and "" alike, so a blank local nickname falls through to
        // the nickname and then to the number. The last default "" means setText never gets null.
        String name = DbUtils.getStringValue(cursor, "local_contact_nickname", null);
        if (TextUtils.isEmpty(name)) {
            name = DbUtils.getStringValue(cursor, "nickname", null);
        }
        if (TextUtils.isEmpty(name)) {
            name = DbUtils.getStringValue(cursor, "phone_number", "");
        }
        // The photo may stay null, and showAvatar then draws only the initials.
        String photo = DbUtils.getStringValue(cursor, "local_contact_photo_uri", null);
        if (TextUtils.isEmpty(photo)) {
            photo = DbUtils.getStringValue(cursor, "photo_uri", null);
        }
        // The inner lookup is the default, so the buddy's colour is used when the local contact
        // gives none. If neither gives one, the result is 0 and showAvatar paints R.color.primary.
        int color = DbUtils.getIntValue(cursor, "local_contact_color", DbUtils.getIntValue(cursor, "color", 0));

        holder.mName.setText(name);
        // The mark is set visible on every bind, whatever the row holds.
        holder.mMark.setVisibility(View.VISIBLE);
        ChatsAdapter.showAvatar(mContext, holder.mAvatar, photo, name, color);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AvatarView mAvatar;
        private TextView mName;
        private View mMark;

        public ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (AvatarView) itemView.findViewById(R.id.item_contact_all_avatar);
            mName = (TextView) itemView.findViewById(R.id.item_contact_all_full_name);
            mMark = itemView.findViewById(R.id.item_contact_torronor_mark);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // While an item is being removed, getAdapterPosition is NO_POSITION (-1). The check
            // keeps getItem from moving the cursor to -1.
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                Cursor cursor = getItem(getAdapterPosition());
                // The contact id is 0 when the row has no local contact.
                mListener.onBuddyClick(cursor.getLong(cursor.getColumnIndex("_id")),
                        DbUtils.getLongValue(cursor, "local_contact_id", 0),
                        DbUtils.getStringValue(cursor, "phone_number", null));
            }
        }
    }
}
