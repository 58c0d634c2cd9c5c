/*
 * Shows a blacklist of contacts in a RecyclerView with sticky letter headers, where position 0 is
 * a tab strip and every later position p shows cursor row p-1. The rows are read through an inner
 * CursorAdapter, which only holds the cursor, supplies the count and inflates and fills views; the
 * outer adapter does the position mapping. Each row is bound by calling bindView once per child
 * view, and each call switches on that view's id. The row layout and the avatar get a Bundle tag,
 * which onClick reads back to call the listener, and tab selections are passed on as filter
 * clicks. For a non-null cursor, swapCursor reaches the inner adapter's notifyDataSetChanged,
 * which also refreshes the RecyclerView.
 */
package ru.torronor.torronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.widgets.AvatarView;
import ru.torronor.sip.utils.Log;

public class BlackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter, View.OnClickListener {

    public static final String TAG = BlackListAdapter.class.getSimpleName();

    private Context mContext;
    private MyCursorAdapter mCursorAdapter;
    private OnContactClickListener mListener;
    /**
     * View type of the tab row; every other position uses the type the superclass returns, which
     * is 0 by default.
     */
    public static final int TYPE_VIEW_HEADER = 1;
    /**
     * Keys of the Bundle that bindView stores as a view tag and onClick reads back, so both sides
     * must use these same constants.
     */
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_PHOTO = "contact_photo";
    public static final String CONTACT_NUMBER = "contact_number";

    public BlackListAdapter(Context context, Cursor cursor,
                            OnContactClickListener listener){
        mContext = context;
        // Flags 0 turn on neither automatic requery nor a content observer, so new data reaches
        // the list only through swapCursor.
        mCursorAdapter = createCursorAdapter(mContext, cursor);
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_VIEW_HEADER : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == TYPE_VIEW_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_contact_dials_header, viewGroup, false);
            holder = new ViewHolderTabs(view);
        }
        else {
            // The row layout does not depend on the cursor row, so no cursor move is needed here;
            // binding happens later in onBindViewHolder.
            View view = mCursorAdapter.newView(viewGroup.getContext(), mCursorAdapter.getCursor(), viewGroup);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The tab-row holder is never bound, so the tab strip keeps its own selection across
        // rebinds.
        if(viewHolder instanceof ViewHolder) {
            Cursor cursor = mCursorAdapter.getCursor();
            ViewHolder holder = (ViewHolder)viewHolder;
            // Shifts past the tab row, e.g. position 1 reads cursor row 0. If the move fails the
            // holder keeps whatever it showed before.
            if (cursor.moveToPosition(position - 1)) {
                // Each call fills one child, because bindView picks its case from the id of the
                // view it is given; the cursor must stay on this row for all four calls.
                mCursorAdapter.bindView(holder.mAvatar, mContext, cursor);
                mCursorAdapter.bindView(holder.mFullName, mContext, cursor);
                mCursorAdapter.bindView(holder.mLinearLayout, mContext, cursor);
                mCursorAdapter.bindView(holder.mTorronorMark, mContext, cursor);
                // The adapter itself handles both clicks and tells them apart by view id in
                // onClick.
                holder.mAvatar.setOnClickListener(this);
                holder.mLinearLayout.setOnClickListener(this);
            }
        }
    }

    /**
     * Builds a fresh custom tab view each call, with its text marked selected only for the first
     * tab.
     */
    public View getTabView(int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_cutom_tab, null);
        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setSelected(position == 0);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = mCursorAdapter.getCursor();
        // The tab row gets -1, keeping it apart from the ids of letter groups.
        if(position == 0) {
            return -1;
        }
        else if(cursor != null && cursor.moveToPosition(position - 1)) {
            String init = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
            // Rows without a local name go under '#'.
            return TextUtils.isEmpty(init) ? '#' : init.charAt(0);
        }
        else {
            // Reached when there is no cursor or the row cannot be reached.
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View view = mCursorAdapter.newHeaderView(viewGroup.getContext(), mCursorAdapter.getCursor(), viewGroup);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HeaderViewHolder holder = (HeaderViewHolder)viewHolder;

        Cursor cursor = mCursorAdapter.getCursor();
        // Uses the same p-1 offset as getHeaderId; the header_text case of bindView writes the
        // same first character or '#' that decided the header id.
        if(cursor != null && cursor.moveToPosition(position - 1)) {
            mCursorAdapter.bindView(holder.mHeaderText, mContext, cursor);
        }
    }


    @Override
    public int getItemCount() {
        // One extra position for the tab row, so a cursor with 10 rows gives 11 items.
        return mCursorAdapter.getCount()+1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_contact_all_layout: {
                // The tag was set by the row-layout case of bindView and carries the id, name,
                // photo and number.
                Bundle bundle = (Bundle) v.getTag();
                long contactId = bundle.getLong(CONTACT_ID);
                fireOnItemClick(contactId, bundle.getString(CONTACT_NAME),
                        bundle.getString(CONTACT_PHOTO), bundle.getString(CONTACT_NUMBER));
                break;
            }
            case R.id.item_contact_all_avatar: {
                // The avatar's tag holds only the contact id, so only the id is passed on.
                Bundle bundle = (Bundle) v.getTag();
                long contactId = bundle.getLong(CONTACT_ID);
                fireOnPhotoClick(contactId);
                break;
            }
            default:
                break;
        }
    }

    public void swapCursor(Cursor cursor){
        mCursorAdapter.swapCursor(cursor);
    }

    private MyCursorAdapter createCursorAdapter(Context context, Cursor cursor) {
        return new MyCursorAdapter(context, cursor, 0);
    }

    private void fireOnPhotoClick(long id) {
        if (mListener != null) {
            mListener.onPhotoClick(id);
        }
    }

    private void fireOnItemClick(long id, String name, String photo, String phone) {
        if (mListener != null) {
            mListener.onItemClick(id, name, photo, phone);
        }
    }

    /**
     * Receives the tab position widened to long, so tab 2 arrives as 2.
     */
    private void fireOnFilterClick(long id) {
        if (mListener != null) {
            mListener.onFilterClick(id);
        }
    }

    /**
     * Finds the four children whose ids match the cases of MyCursorAdapter.bindView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private AvatarView mAvatar;
        private TextView mFullName;
        private ImageView mTorronorMark;
        private LinearLayout mLinearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (AvatarView) itemView.findViewById(R.id.item_contact_all_avatar);
            mFullName = (TextView) itemView.findViewById(R.id.item_contact_all_full_name);
            mLinearLayout = (LinearLayout)itemView.findViewById(R.id.item_contact_all_layout);
            mTorronorMark = (ImageView)itemView.findViewById(R.id.item_contact_torronor_mark);
        }
    }

    public class ViewHolderTabs extends RecyclerView.ViewHolder {

        private TabLayout mTabLayout;

        public ViewHolderTabs(View itemView) {
            super(itemView);

            Log.i(TAG, "ViewHolderHeader constructor");
            mTabLayout = (TabLayout)itemView.findViewById(R.id.tabs_dials);
            // Registered when the tab row is created, so tab selections are passed on as filter
            // clicks.
            mTabLayout.setOnTabSelectedListener(new OnFilterTabDialsListener());
        }
    }

    private class OnFilterTabDialsListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            fireOnFilterClick(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderText;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView)itemView.findViewById(R.id.header_text);
        }
    }

    /**
     * Used for its cursor, row count and view creation and binding.
     */
    private class MyCursorAdapter extends CursorAdapter {

        public MyCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_contact_all, parent, false);
        }

        public View newHeaderView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_contact_all_header, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            switch (view.getId()) {
                case R.id.item_contact_all_layout: {
                    LinearLayout linearLayout = (LinearLayout) view;

                    long id = cursor.getLong(cursor.getColumnIndex("local_contact_id"));
                    Bundle bundle = new Bundle();
                    bundle.putLong(CONTACT_ID, id);

                    // The row tag prefers the local photo and falls back to photo_uri only when
                    // the local one is null.
                    String photoUri = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
                    String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    if (photoUri == null)
                        photoUri = photo;

                    // The local nickname wins, and the cursor nickname is used only when it is
                    // null.
                    String name = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    if (name == null)
                        name = nickname;

                    // The number comes from phone_number, with local_contact_number used when that
                    // is null.
                    String phone =
                            DbUtils.getStringValue(cursor, "phone_number", null);
                    String localPhone = DbUtils.getStringValue(cursor, "local_contact_number", null);
                    if(phone == null) {
                        phone = localPhone;
                    }
                    bundle.putString(CONTACT_NAME, name);
                    bundle.putString(CONTACT_PHOTO, photoUri);
                    bundle.putString(CONTACT_NUMBER, phone);

                    linearLayout.setTag(bundle);
                    break;
                }
                case R.id.item_contact_all_avatar: {
                    // Unlike the row tag, the avatar prefers photo_uri and falls back to the local
                    // photo when photo_uri is null or empty.
                    String photo = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
                    String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    if (TextUtils.isEmpty(photoUri))
                        photoUri = photo;

                    final String initials = cursor.getString(cursor.getColumnIndex("local_contact_initials"));
                    final AvatarView avatarView = (AvatarView) view;
                    final int color = cursor.getInt(cursor.getColumnIndex("local_contact_color"));

                    if (!TextUtils.isEmpty(photoUri)) {
                        // URIs containing "http" load through the Picasso instance from
                        // AvatarDisplayUtils; other URIs use the default instance.
                        if (photoUri.contains("http")) {
                            // Request the thumbnail instead of the full-size image
                            photoUri = photoUri.replaceAll("GetMobile", "GetThumbnailMobile");
                            // If the load fails, either right away or later through onError, the
                            // avatar shows the contact color with initials instead.
                            try {
                                Picasso picasso = AvatarDisplayUtils.getPicasso(mContext);
                                picasso.load(photoUri).into(avatarView, new Callback() {
                                    @Override
                                    public void onSuccess() {

                                    }

                                    @Override
                                    public void onError() {
                                        setColor(color, avatarView, initials);
                                    }
                                });
                            } catch (Exception e) {
                                setColor(color, avatarView, initials);
                            }
                        } else {
                            // This load has no callback, so a failure leaves the avatar without
                            // the color-and-initials fallback.
                            Picasso.with(mContext).load(photoUri).into(avatarView);
                        }
                    } else {
                        // A recycled avatar may still be loading the photo of its former contact.
                        Picasso.with(mContext).cancelRequest(avatarView);
                        // Both Picasso instances can have a load pending on this view, so the
                        // request is cancelled on each before the color is set.
                        AvatarDisplayUtils.getPicasso(mContext).cancelRequest(avatarView);
                        setColor(color, avatarView, initials);
                    }


                    long id = cursor.getLong(cursor.getColumnIndex("local_contact_id"));
                    Bundle bundle = new Bundle();
                    bundle.putLong(CONTACT_ID, id);
                    avatarView.setTag(bundle);
                    break;
                }
                case R.id.item_contact_all_full_name: {
                    String name = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    TextView tvTitle = (TextView) view;
                    // Shows the cursor nickname when no local nickname is stored.
                    tvTitle.setText(name == null ? nickname : name);
                    break;
                }
                case R.id.item_contact_torronor_mark: {
                    ImageView torronorMark = (ImageView) view;
                    String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    int isRemoved = cursor.getInt(cursor.getColumnIndex("is_removed"));
                    // The mark shows only for a non-empty nickname on a row with is_removed equal
                    // to 0; INVISIBLE keeps the mark's space in the layout.
                    if(!TextUtils.isEmpty(nickname) && isRemoved == 0) {
                        torronorMark.setVisibility(View.VISIBLE);
                    }
                    else {
                        torronorMark.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case R.id.header_text: {
                    TextView tvHeaderText = (TextView) view;
                    String name = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    // Produces the same character that getHeaderId uses as the group id, so a
                    // header's text matches its group.
                    String initials = TextUtils.isEmpty(name) ? "#" : String.valueOf(name.charAt(0));
                    tvHeaderText.setText(initials);
                    break;
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Forwards the change so the RecyclerView, and not just this inner adapter, redraws.
            BlackListAdapter.this.notifyDataSetChanged();
        }

    }

    /**
     * Draws the fallback avatar; initials made only of digits, e.g. "42", show as "#", while "AB"
     * shows as is.
     */
    private void setColor(int color, AvatarView avatarView, String initials) {
        avatarView.setColor(color);
        avatarView.setText(TextUtils.isDigitsOnly(initials) ? "#" : initials);
    }

    /**
     * Clicks are passed on only while a listener was given to the constructor; a null listener
     * makes them no-ops.
     */
    public interface OnContactClickListener {

        void onPhotoClick(long contactId);

        void onItemClick(long contactId, String name, String photoUri, String number);

        /**
         * Receives the tab position, e.g. 0 for the first tab.
         */
        void onFilterClick(long tabNumber);
    }
}
