/*
 * Shows call-log rows. Each bind empties a bare FrameLayout and fills it with a new
 * RecentCallLayout built from the row's number, name, date, type and app mark. The tap listener
 * captures that row's contact id and number at bind time, so a tap never reads the cursor again.
 */
package ru.torronor.torronor.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.torronor.sip.api.SipUri;
import ru.torronor.torronor.ContactActivity;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.views.ContactDataLayout;
import ru.torronor.torronor.views.RecentCallLayout;

/**
 * The call log (CallLogsHelper's query), a RecentCallLayout a call: the name the log keeps for
 * the number (else the number), the date and the type. A tap reports the address-book contact
 * (0 when unknown) and the number.
 */
public class CallLogAdapter extends CursorRecyclerViewAdapter<CallLogAdapter.ViewHolder> {
    public static final String TAG = CallLogAdapter.class.getSimpleName();

    private OnCallLogClickListener mListener;

    public interface OnCallLogClickListener {
        void onCallLogClick(long contactId, String number);
    }

    public CallLogAdapter(Context context, OnCallLogClickListener listener) {
        super(context, null, "_id");
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder's view is an empty full-width, wrap-height frame. Its content is added on
        // each bind.
        FrameLayout frame = new FrameLayout(mContext);
        frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(frame);
    }

    @Override
    public void onBindViewHolderCursor(ViewHolder holder, Cursor cursor) {
        String remote = DbUtils.getStringValue(cursor, CallLog.Calls.NUMBER, "");
        // The number that is shown and reported is what SipUri.getUserSipContact derives from the
        // raw log entry. The raw value is kept for the mark test below.
        final String number = SipUri.getUserSipContact(remote);
        // Gives 0 when the log row has no address-book contact.
        final long contactId = DbUtils.getLongValue(cursor, "contact_id", 0);
        String name = DbUtils.getStringValue(cursor, "local_contact_nickname", null);
        if (TextUtils.isEmpty(name)) {
            name = DbUtils.getStringValue(cursor, CallLog.Calls.CACHED_NAME, null);
        }
        if (TextUtils.isEmpty(name)) {
            // If the log row has no number at all, the name ends up as "".
            name = number;
        }
        ViewGroup frame = (ViewGroup) holder.itemView;
        // A recycled frame still holds the previous row's layout, which would stack under the new
        // one without this clear.
        frame.removeAllViews();
        // The date is passed as text, defaulting to "0". A row without a type is treated as a
        // missed call.
        frame.addView(new RecentCallLayout(mContext, DbUtils.getStringValue(cursor, CallLog.Calls.DATE, "0"),
                DbUtils.getIntValue(cursor, CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE), name, null,
                new ContactDataLayout.OnDataClickListener() {
                    @Override
                    public void onRootClick(String data, String dataType, int typeContent, boolean torronorMark) {
                        if (mListener != null) {
                            mListener.onCallLogClick(contactId, number);
                        }
                    }

                    // Chat taps do nothing in this list.
                    @Override
                    public void onChatClick(String data, boolean torronorMark) {
                    }
                }, !remote.contains(ContactActivity.CALLLOG_NOT_TORRONOR)));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * No view references are kept; the bind reaches the frame through itemView.
         */
        public ViewHolder(FrameLayout itemView) {
            super(itemView);
        }
    }
}
