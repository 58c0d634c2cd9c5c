/*
 * Builds one row of a contact's recent calls, showing the number, a formatted date, a call-type
 * label and its icon. The constructor maps the CallLog call type to a label string, and inflate()
 * then picks the icon by comparing that label with the resource strings. When the mark flag is
 * false, the label also gets a suffix. A click on the row sends the number and the number-type
 * label to the OnDataClickListener shared with ContactDataLayout.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.torronor.torronor.ContactActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.TimeUtils;

public class RecentCallLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Each constant holds the string resource id of its label. toString(Resources) resolves the
     * same resource through a switch.
     */
    private enum TYPE {
        Incoming(R.string.contact_dials_type_incoming),
        Outgoing(R.string.contact_dials_type_outgoing),
        Missed(R.string.contact_dials_type_missed);

        int id;

        TYPE(int id) {
            this.id = id;
        }

        public String toString(Resources res) {
            switch (this) {
                case Incoming:
                    return res.getString(R.string.contact_dials_type_incoming);
                case Outgoing:
                    return res.getString(R.string.contact_dials_type_outgoing);
                case Missed:
                default:
                    return res.getString(R.string.contact_dials_type_missed);
            }
        }

    }

    /**
     * Bundle keys for the row tag. DATA is also the log tag.
     */
    public static final String DATA = "RecentCallLayout.data";
    public static final String DATA_TYPE = "RecentCallLayout.data_type";
    /**
     * The raw date string is converted for display by TimeUtils in inflate.
     */
    private String mDate;
    private String mNumber;
    private Context mContext;
    /**
     * Holds the localized call-type label. inflate compares it to choose the icon and may append a
     * suffix to it.
     */
    private String mType;
    private ContactDataLayout.OnDataClickListener mListener;
    private String mNumberType;
    private boolean mTorronorMark;

    public RecentCallLayout(Context context, String date, int callType, String number, String numberType, ContactDataLayout.OnDataClickListener listener, boolean torronorMark) {
        super(context);
        this.mDate = date;
        this.mNumber = number;
        this.mContext = context;
        this.mNumberType = numberType;
        this.mListener = listener;
        this.mTorronorMark = torronorMark;

        // callType must be outgoing, incoming or missed. Any other value leaves mType null, and
        // mType.equals in inflate then throws NullPointerException.
        switch (callType) {
            case CallLog.Calls.OUTGOING_TYPE:
                this.mType = context.getString(TYPE.Outgoing.id);
                break;
            case CallLog.Calls.INCOMING_TYPE:
                this.mType = context.getString(TYPE.Incoming.id);
                break;
            case CallLog.Calls.MISSED_TYPE:
                this.mType = context.getString(TYPE.Missed.id);
                break;
        }

        inflate();
    }

    private void inflate() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_recent_call, this, true);

        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.recent_call_layout);
        TextView number = (TextView) view.findViewById(R.id.recent_phone_number);
        TextView date = (TextView) view.findViewById(R.id.recent_call_date);
        TextView type = (TextView) view.findViewById(R.id.recent_call_type);
        ImageView missedCall = (ImageView) view.findViewById(R.id.recent_call_image_missed_call);
        ImageView outgoingCall = (ImageView) view.findViewById(R.id.recent_call_image_outgoing_call);
        ImageView incomingCall = (ImageView) view.findViewById(R.id.recent_call_image_incoming_call);

        number.setText(mNumber);
        date.setText(TimeUtils.convertDatefoRecentCall(mDate));

        // The icon is chosen by comparing label strings. A missed label matches the first branch,
        // an outgoing label the second, and any other label falls back to the incoming icon.
        if (mType.equals(mContext.getString(TYPE.Missed.id))) {
            missedCall.setVisibility(VISIBLE);
        } else  if (mType.equals(mContext.getString(TYPE.Outgoing.id))){
            outgoingCall.setVisibility(VISIBLE);
        } else {
            incomingCall.setVisibility(VISIBLE);
        }
        // The suffix is appended only after the icon has been chosen, so the comparisons above see
        // the bare label.
        if(!mTorronorMark)
        {
            mType = mType + getResources().getString(R.string.activity_contact_recent_call_gsm);
        }
        type.setText(mType);

        // The Bundle holds the number and its type label. The content type is not stored, because
        // onClick fixes it.
        Bundle bundle = new Bundle();
        bundle.putString(DATA, mNumber);
        bundle.putString(DATA_TYPE, mNumberType);

        root.setTag(bundle);

        root.setOnClickListener(this);
    }

    private void fireOnRootClick(String data, String dataType, int typeData) {
        Log.w(DATA, "rootclick");
        // The listener is called without a null check, so a click on a row built with a null
        // listener throws NullPointerException.
        mListener.onRootClick(data, dataType, typeData, mTorronorMark);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = (Bundle) v.getTag();
        switch (v.getId()) {
            case R.id.recent_call_layout:
                // Always reports the phone content type. The data type passed is the number-type
                // label.
                fireOnRootClick(bundle.getString(DATA), bundle.getString(DATA_TYPE), ContactActivity.TYPE_PHONE);
                break;
        }
    }
}
