/*
 * Binds chat rows from a cursor. It also provides the static showAvatar that BuddiesAdapter uses
 * too. Each bind takes the name from two helper name columns and then the phone number, and the
 * photo from two helper URI columns. It formats the time only when the timestamp is positive and
 * hides the unread badge at zero. A tap reads the row again through getItem and reports its id,
 * group flag, group id and number.
 */
package ru.torronor.torronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.TimeUtils;
import ru.torronor.torronor.widgets.AvatarView;

/**
 * The chats of ChatHelper's query (chats with the names and photos of the other side): name,
 * avatar, last message, its time and the count of unread messages. A tap reports the chat.
 */
public class ChatsAdapter extends CursorRecyclerViewAdapter<ChatsAdapter.ViewHolder> {
    public static final String TAG = ChatsAdapter.class.getSimpleName();

    private OnChatClickListener mListener;

    public interface OnChatClickListener {
        /**
         * The number is the buddy's for a one-to-one chat (null when the query has no buddies).
         */
        void onChatClick(long chatId, boolean isGroup, long groupId, String number);
    }

    public ChatsAdapter(Context context, OnChatClickListener listener) {
        super(context, null, "_id");
        mListener = listener;
    }

    /**
     * The photo when there is one (a remote one as its thumbnail), else the initials on the
     * colour; 0 means the app's colour.
     */
    public static void showAvatar(Context context, AvatarView view, String photoUri, String name, int color) {
        // The colour and initials are set before any photo. They are what shows when there is no
        // photo, and since noPlaceholder keeps Picasso from clearing the view, they stay while a
        // load is running.
        view.setColor(color != 0 ? color : ContextCompat.getColor(context, R.color.primary));
        view.setText(AvatarDisplayUtils.getInitials(name));
        // A null or "" URI ends here, leaving the initials avatar.
        if (TextUtils.isEmpty(photoUri)) {
            return;
        }
        // Any URI containing "http" is treated as remote and loaded through AvatarDisplayUtils'
        // Picasso instance. replaceAll swaps every "GetMobile" for "GetThumbnailMobile", so a path
        // ending in /GetMobile requests /GetThumbnailMobile instead.
        if (photoUri.contains("http")) {
            AvatarDisplayUtils.getPicasso(context).load(photoUri.replaceAll("GetMobile", "GetThumbnailMobile"))
                    .noPlaceholder().into(view);
        } else {
            // Every other URI goes through the default Picasso singleton.
            Picasso.with(context).load(photoUri).noPlaceholder().into(view);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolderCursor(ViewHolder holder, Cursor cursor) {
        // The same fallback order as BuddiesAdapter: helper name 1, then helper name 2, then the
        // phone number, with "" as the last default.
        String name = DbUtils.getStringValue(cursor, "chat_helper_contact_name1", null);
        if (TextUtils.isEmpty(name)) {
            name = DbUtils.getStringValue(cursor, "chat_helper_contact_name2", null);
        }
        if (TextUtils.isEmpty(name)) {
            name = DbUtils.getStringValue(cursor, "phone_number", "");
        }
        String photo = DbUtils.getStringValue(cursor, "chat_helper_contact_uri1", null);
        if (TextUtils.isEmpty(photo)) {
            photo = DbUtils.getStringValue(cursor, "chat_helper_contact_uri2", null);
        }
        // Milliseconds; a missing or 0 value leaves the time blank instead of showing a formatted
        // epoch.
        long date = DbUtils.getLongValue(cursor, "chat_last_modified", 0);
        // Taken as the unread count; a missing column counts as 0.
        int count = DbUtils.getIntValue(cursor, "_count", 0);

        holder.mName.setText(name);
        holder.mLastMessage.setText(DbUtils.getStringValue(cursor, "chat_last_message", ""));
        holder.mTime.setText(date > 0 ? TimeUtils.convertMillisToUsableFormat(date, mContext) : "");
        holder.mCount.setText(String.valueOf(count));
        // At 0 the badge is GONE, so it takes no room in the row. Its text is still set above, so
        // a recycled view never shows an old count once it is visible again.
        holder.mCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        showAvatar(mContext, holder.mAvatar, photo, name, DbUtils.getIntValue(cursor, "color", 0));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AvatarView mAvatar;
        private TextView mName;
        private TextView mLastMessage;
        private TextView mTime;
        private TextView mCount;

        public ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (AvatarView) itemView.findViewById(R.id.item_chat_avatar);
            mName = (TextView) itemView.findViewById(R.id.item_chat_name);
            mLastMessage = (TextView) itemView.findViewById(R.id.item_chat_last_message);
            mTime = (TextView) itemView.findViewById(R.id.item_chat_time);
            mCount = (TextView) itemView.findViewById(R.id.item_chat_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // This blocks a tap on a row being removed, which has no position.
            if (mListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                Cursor cursor = getItem(getAdapterPosition());
                // Only a value of exactly 1 marks a group chat. The group id defaults to 0, and
                // the number is null when the row has no phone_number.
                mListener.onChatClick(cursor.getLong(cursor.getColumnIndex("_id")),
                        DbUtils.getIntValue(cursor, "chat_is_group", 0) == 1,
                        DbUtils.getLongValue(cursor, "chat_group_id", 0),
                        DbUtils.getStringValue(cursor, "phone_number", null));
            }
        }
    }
}
