/*
 * Shows a contact list from a database cursor in a RecyclerView, with a tab strip as the first row
 * and sticky letter headers above the contacts. Adapter positions are shifted by one: position 0
 * is the tab row and position n reads cursor row n-1, so getItemCount adds one and every cursor
 * lookup subtracts one. An inner CursorAdapter owns the cursor and inflates and binds views,
 * choosing what to bind by each child view's id. Binding stores Bundles as view tags, which
 * onClick reads back and forwards, like tab selections, to an OnContactClickListener.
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

/**
 * The adapter is itself the click listener for every avatar and row layout, and onClick tells them
 * apart by view id.
 */
public class AllContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter, View.OnClickListener{
    public static final String TAG = AllContactsAdapter.class.getSimpleName();
    /**
     * Only the tab row uses this type; every contact row uses type 0.
     */
    public static final int TYPE_VIEW_HEADER = 1;
    private Context mContext;
    private MyCursorAdapter mCursorAdapter;
    private OnContactClickListener mListener;

    /**
     * Bundle keys that bindView writes into view tags and onClick reads back.
     */
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CONTACT_PHOTO = "contact_photo";
    public static final String CONTACT_NUMBER = "contact_number";
    public AllContactsAdapter(Context context, Cursor cursor, OnContactClickListener listener) {
        mContext = context;
        mCursorAdapter = createCursorAdapter(mContext, cursor);
        mListener = listener;
    }
    @Override
    public int getItemViewType(int position) {
        // Only the first adapter position is the tab row, whatever the cursor holds.
        return position == 0 ? TYPE_VIEW_HEADER : 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RecyclerView.ViewHolder viewHolder;
        if (type == TYPE_VIEW_HEADER) {
            final View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_contact_dials_header, viewGroup, false);
            viewHolder = new ViewHolderTabs(view);
        } else {
            // The cursor argument is not used by newView, which only inflates item_contact_all.
            final View view = mCursorAdapter.newView(viewGroup.getContext(), mCursorAdapter.getCursor(), viewGroup);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){if (viewHolder instanceof ViewHolder) {
        final Cursor cursor = mCursorAdapter.getCursor();

        final ViewHolder holder = (ViewHolder) viewHolder;
        // Subtracting one skips the tab row, so position 1 reads cursor row 0; if the move fails,
        // the holder keeps whatever it showed before.
        if (cursor.moveToPosition(position - 1)) {
            // bindView is called once per child view, because its switch decides what to set from
            // the view's id; a child whose id is not in that switch gets nothing bound.
            mCursorAdapter.bindView(holder.mAvatar, mContext, cursor);
            mCursorAdapter.bindView(holder.mFullName, mContext, cursor);
            mCursorAdapter.bindView(holder.mLinearLayout, mContext, cursor);
            mCursorAdapter.bindView(holder.mTorronorMark, mContext, cursor);
            // Both clickable views share this adapter as listener; their tags, set by the bindView
            // calls above, carry the data.
            holder.mAvatar.setOnClickListener(this);
            holder.mLinearLayout.setOnClickListener(this);
        }
    } else {
        // Two new tabs are built on every bind, but they are added only while the layout has no
        // tabs, so rebinding never grows the strip past two.
        TabLayout.Tab tab_all = ((ViewHolderTabs) viewHolder).mTabLayout.newTab().setText(mContext.getResources().getString(R.string.contact_dials_tab_all));
        TabLayout.Tab tab_torronor = ((ViewHolderTabs) viewHolder).mTabLayout.newTab().setText(mContext.getResources().getString(R.string.contact_all_tab_torronor));


        if (((ViewHolderTabs) viewHolder).mTabLayout.getTabCount() == 0) {
            ((ViewHolderTabs) viewHolder).mTabLayout.addTab(tab_all);
            ((ViewHolderTabs) viewHolder).mTabLayout.addTab(tab_torronor);
        }
            tab_all.setCustomView(getTabView(0));
            tab_torronor.setCustomView(getTabView(1));
        ((ViewHolderTabs) viewHolder).mTabLayout.setOnTabSelectedListener(new OnFilterTabDialsListener());
        }
    }
    /**
     * Inflates the custom tab view and marks its text selected only for position 0, so the first
     * tab starts highlighted.
     */
    public  View getTabView(int position) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_cutom_tab, null);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        tv.setSelected(position != 0 ? false : true);
        return v;
    }
    @Override
    public long getHeaderId(int position) {
        long id;
        Cursor cursor = mCursorAdapter.getCursor();
        // -1 can never equal a character code, so the tab row never shares a sticky header with a
        // letter group.
        if (position == 0) id = -1;
        else {
            if ((cursor != null) && (cursor.moveToPosition(position - 1))) {
                // The header id is the character code of the first letter of
                // local_contact_nickname. For example, "Anna" and "Alex" both give 'A' = 65 and
                // share one sticky header. Rows without that name go under '#'.
                String name = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                // An empty or null name gives '#' = 35, matching the "#" text that bindView writes
                // into the header view.
                id = TextUtils.isEmpty(name) ? '#' : name.charAt(0);
            }
            else id = 0;
        }
        return id;
    }
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // newHeaderView inflates item_contact_all_header and does not use the cursor.
        View view = mCursorAdapter.newHeaderView(viewGroup.getContext(), mCursorAdapter.getCursor(), viewGroup);
        return new HeaderViewHolder(view);
    }
    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
        Cursor cursor = mCursorAdapter.getCursor();
        // Same one-row shift as onBindViewHolder; the header_text branch of bindView shows the
        // first letter of the row's nickname, so the text agrees with getHeaderId.
        if ((cursor != null) && (cursor.moveToPosition(position - 1))) {
            mCursorAdapter.bindView(holder.mHeaderText, mContext, cursor);
        }
    }
    @Override
    public int getItemCount() {
        // One extra for the tab row, so an empty cursor still yields a count of 1 and the tabs
        // stay visible.
        return mCursorAdapter.getCount() + 1;
    }
    @Override
    public void onClick(View view) {
        // Views with any other id are ignored; both handled ids get their Bundle tag during
        // bindView.
        switch (view.getId()) {
            case R.id.item_contact_all_avatar:
                Bundle bundle1 = (Bundle) view.getTag();
                // Bundle.getLong returns 0 when the key is absent.
                long id = bundle1.getLong(CONTACT_ID);
                fireOnPhotoClick(id);
                break;
            case R.id.item_contact_all_layout:
            Bundle bundle2 = (Bundle) view.getTag();
            long id2 = bundle2.getLong(CONTACT_ID);
            String name = bundle2.getString(CONTACT_NAME);
            String photo = bundle2.getString(CONTACT_PHOTO);
            String number = bundle2.getString(CONTACT_NUMBER);
            fireOnItemClick(id2, name, photo, number);
                break;
        }
    }

    public void swapCursor(Cursor c) {
        // CursorAdapter.swapCursor notifies on a new cursor, or invalidates on null, and the
        // overrides below pass either on to the RecyclerView.
        mCursorAdapter.swapCursor(c);
    }
    private MyCursorAdapter createCursorAdapter(Context context, Cursor c) {
        return new MyCursorAdapter(context, c, 0);
    }

    /**
     * Used for its cursor handling and for newView/bindView; it is not attached to a list view
     * itself, and its notify overrides pass changes on to the outer adapter.
     */
    private class MyCursorAdapter extends CursorAdapter {
        public MyCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.item_contact_all, parent, false);
        }

        public View newHeaderView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.item_contact_all_header, parent, false);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // Each case reads only the columns its view needs; the view's id chooses the case.
            switch (view.getId()) {
                case R.id.item_contact_torronor_mark:
                    ImageView torronorMark = (ImageView) view;
                    String buddyNickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    int isRemoved = cursor.getInt(cursor.getColumnIndex("is_removed"));
                    // The mark shows only when the row has a non-empty nickname and is_removed is
                    // 0; INVISIBLE keeps its space in the row layout.
                    if ((!TextUtils.isEmpty(buddyNickname)) && isRemoved == 0) torronorMark.setVisibility(View.VISIBLE);
                    else torronorMark.setVisibility(View.INVISIBLE);
                    break;
                case R.id.header_text:
                    TextView headerTextView = (TextView) view;
                    String headerName = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    String text = TextUtils.isEmpty(headerName) ? "#" : String.valueOf(headerName.charAt(0));
                    headerTextView.setText(text);
                    break;
                case R.id.item_contact_all_full_name:
                    TextView titleView = (TextView) view;
                    String phoneNickname = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    String polyNickname = cursor.getString(cursor.getColumnIndex("nickname"));
                    // The local nickname wins whenever it is not null, even if it is empty.
                    String fullName = phoneNickname != null ? phoneNickname : polyNickname;
                    titleView.setText(fullName);
                    break;
                case R.id.item_contact_all_avatar:
                    final String localPhotoUri = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
                    String photoUri1 = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    // Here a non-empty photo_uri is preferred over the local photo URI, while the
                    // row layout's click Bundle prefers the local URI when it is not null.
                    final String photoUri = TextUtils.isEmpty(photoUri1) ? localPhotoUri : photoUri1;
                    final String initials = cursor.getString(cursor.getColumnIndex("local_contact_initials"));
                    final AvatarView avatarView = (AvatarView) view;
                    final int color = cursor.getInt(cursor.getColumnIndex("local_contact_color"));
                    if (!TextUtils.isEmpty(photoUri)) {
                        // URIs without "http" load through the default Picasso instance; others go
                        // through AvatarDisplayUtils' instance after the path is rewritten, so
                        // ".../GetMobile?id=5" becomes ".../GetThumbnailMobile?id=5".
                        if (!photoUri.contains("http")) {
                            Picasso.with(mContext).load(photoUri).into(avatarView);
                        } else {
                            String newPhotoUri = photoUri.replaceAll("GetMobile", "GetThumbnailMobile");
                            try{
                                Picasso picasso = AvatarDisplayUtils.getPicasso(mContext);
                                picasso.load(newPhotoUri).into(avatarView, new Callback() {
                                    @Override
                                    public void onSuccess() {}
                                    @Override
                                    public void onError() {
                                        // A failed download falls back to the coloured initials
                                        // avatar.
                                        setColor(color, avatarView, initials);
                                    }
                                });
                            } catch (Exception ex){
                                // Any exception while starting the load also falls back to the
                                // coloured initials avatar.
                                setColor(color, avatarView, initials);
                            }
                        }
                    } else {
                        // A recycled avatar may still be loading the photo of its former contact.
                        Picasso.with(mContext).cancelRequest(avatarView);
                        // Both Picasso instances are cancelled because either one may have started
                        // the earlier load.
                        AvatarDisplayUtils.getPicasso(mContext).cancelRequest(avatarView);
                        setColor(color, avatarView, initials);
                    }
                    // The avatar's tag carries only the contact id, which onClick passes to
                    // onPhotoClick.
                    long id = cursor.getLong(cursor.getColumnIndex("local_contact_id"));
                    Bundle bundle = new Bundle();
                    bundle.putLong(CONTACT_ID, id);
                    avatarView.setTag(bundle);
                    break;
                case R.id.item_contact_all_layout:
                    long contactId = cursor.getLong(cursor.getColumnIndex("local_contact_id"));
                    Bundle bundle1 = new Bundle();
                    bundle1.putLong(CONTACT_ID, contactId);
                    String photoUriL = cursor.getString(cursor.getColumnIndex("local_contact_photo_uri"));
                    String photoUriP = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    // The local URI is used unless it is null, in which case photo_uri is used.
                    String photoUri2 = photoUriL == null ? photoUriP : photoUriL;
                    String nicknameL = cursor.getString(cursor.getColumnIndex("local_contact_nickname"));
                    String nicknameP = cursor.getString(cursor.getColumnIndex("nickname"));
                    String nickname = nicknameL == null ? nicknameP : nicknameL;
                    String numberP = DbUtils.getStringValue(cursor, "phone_number", null);
                    String numberL = DbUtils.getStringValue(cursor, "local_contact_number", null);
                    // phone_number is used unless it reads as null, in which case
                    // local_contact_number is used.
                    String resultNumber = numberP == null ? numberL : numberP;
                    bundle1.putString(CONTACT_NAME, nickname);
                    bundle1.putString(CONTACT_PHOTO, photoUri2);
                    bundle1.putString(CONTACT_NUMBER, resultNumber);
                    view.setTag(bundle1);
                    break;
            }
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Forwarding makes a cursor swap redraw the RecyclerView, which otherwise would not
            // know the data changed.
            AllContactsAdapter.this.notifyDataSetChanged();
        }
        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            // Invalidation, for example after swapCursor(null), also becomes a full RecyclerView
            // refresh.
            AllContactsAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Shows the contact colour with its initials, replacing initials made only of digits by "#".
     */
    private void setColor(int color, AvatarView avatarView, String initials){
        avatarView.setColor(color);
        avatarView.setText(TextUtils.isDigitsOnly(initials) ? "#": initials);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mHeaderText = (TextView) itemView.findViewById(R.id.header_text);
        }
    }
    public class ViewHolderTabs extends RecyclerView.ViewHolder {
        private TabLayout mTabLayout;

        public ViewHolderTabs(View itemView) {
            super(itemView);
            Log.i(TAG, "ViewHolderHeader constructor");
            this.mTabLayout = (TabLayout) itemView.findViewById(R.id.tabs_dials);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private AvatarView mAvatar;
        private TextView mFullName;
        private LinearLayout mLinearLayout;
        private ImageView mTorronorMark;

        public ViewHolder(View itemView) {
            super(itemView);
            mAvatar = (AvatarView) itemView.findViewById(R.id.item_contact_all_avatar);
            mFullName = (TextView) itemView.findViewById(R.id.item_contact_all_full_name);
            mLinearLayout = (LinearLayout) itemView.findViewById(R.id.item_contact_all_layout);
            mTorronorMark = (ImageView) itemView.findViewById(R.id.item_contact_torronor_mark);
        }
    }
    /**
     * Clicks are dropped silently when no listener was given.
     */
    private void fireOnPhotoClick(long id) {
        if (mListener != null) mListener.onPhotoClick(id);
    }

    private void fireOnItemClick(long id, String name, String photo, String number) {
        if (mListener != null) mListener.onItemClick(id, name, photo, number);
    }
    private void fireOnFilterClick(long index) {
        if (mListener != null) mListener.onFilterClick(index);
    }
    public interface OnContactClickListener {
        void onPhotoClick(long id);
        void onItemClick(long id, String name, String photoUri, String number);
        void onFilterClick(long index);
    }
    private class OnFilterTabDialsListener implements TabLayout.OnTabSelectedListener {

        public OnFilterTabDialsListener() {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The tab index goes out as a long: 0 for the "all" tab, 1 for the second tab.
            fireOnFilterClick(tab.getPosition());
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

}
