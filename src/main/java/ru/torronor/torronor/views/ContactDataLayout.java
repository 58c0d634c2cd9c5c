/*
 * Builds one row of a contact's details (phone, email or address) with its value, type label,
 * content-type icon and optional mark image. The row and the chat icon share one Bundle tag
 * holding the value and content type. onClick reads that tag and routes the click to the
 * OnDataClickListener passed to the constructor. The constructor stores every field before
 * inflate() reads them.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.torronor.torronor.ContactActivity;
import ru.torronor.torronor.R;

public class ContactDataLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Bundle keys for the value and content type. DATA is also used as the log tag in the fire
     * methods.
     */
    public static final String DATA = "ContactDataLayout.data";
    public static final String TYPE = "ContactDataLayout.type";
    private String mData;
    private String mType;
    private Context mContext;
    /**
     * Index of this value among the entries of its content type. inflate compares it with 0.
     */
    private int mPosition;
    private int mTypeContent;
    /**
     * When true, the mark image is made visible, and the flag is forwarded with both listener
     * callbacks.
     */
    private boolean mTorronorMark;

    public interface OnDataClickListener {
        /**
         * dataType receives the row's type label, and typeContent receives the content type
         * constant.
         */
        void onRootClick(String data, String dataType, int typeContent, boolean torronorMark);

        void onChatClick(String data, boolean torronorMark);
    }

    /**
     * The fire methods call this without a null check, so a click on a row built with a null
     * listener throws NullPointerException.
     */
    private OnDataClickListener mListener;

    public ContactDataLayout(Context context, String data, String type, int position, int typeContent, OnDataClickListener listener, boolean torronorMark) {
        super(context);
        mData = data;
        mContext = context;
        mPosition = position;
        mListener = listener;
        mType = type;
        mTypeContent = typeContent;
        mTorronorMark = torronorMark;

        inflate();
    }

    private void inflate() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_contact_data, this, true);
        RelativeLayout root = (RelativeLayout) view.findViewById(R.id.layout_data_root);
        TextView data = (TextView) view.findViewById(R.id.layout_data_data);
        TextView type = (TextView) view.findViewById(R.id.layout_data_type);
        ImageView imagePhone = (ImageView) view.findViewById(R.id.layout_data_phone_ic);
        ImageView imageEmail = (ImageView) view.findViewById(R.id.layout_data_email_ic);
        ImageView imageAdress = (ImageView) view.findViewById(R.id.layout_data_address_ic);
        ImageView imageChat = (ImageView) view.findViewById(R.id.layout_data_chat_ic);
        ImageView imageRoute = (ImageView) view.findViewById(R.id.layout_data_route_ic);
        ImageView image_TorronorMark = (ImageView) view.findViewById(R.id.layout_data_torronor_mark);

        data.setText(mData);
        type.setText(mType);

        // One Bundle instance is shared by both clickable views, so onClick can read the value and
        // content type from whichever view was clicked.
        Bundle bundleAtRoot = new Bundle();
        bundleAtRoot.putString(DATA, mData);
        bundleAtRoot.putInt(TYPE, mTypeContent);
        root.setTag(bundleAtRoot);
        imageChat.setTag(bundleAtRoot);

        root.setOnClickListener(this);
        imageChat.setOnClickListener(this);

        // The mark is only ever shown here. When the flag is false, the visibility set in the
        // layout applies.
        if (mTorronorMark) {
            image_TorronorMark.setVisibility(VISIBLE);
        }

        // For the three types, only the row at position 0 stays visible. Inflating with
        // attachToRoot returns this layout, so GONE hides the whole row. Only the phone type shows
        // the chat icon, and only the address type shows the route icon.
        switch (mTypeContent) {
            // A content type matching none of the three cases leaves every icon at its layout
            // default and keeps the row visible.
            case ContactActivity.TYPE_PHONE:
                imageChat.setVisibility(VISIBLE);
                if (mPosition == 0) {
                    imagePhone.setVisibility(VISIBLE);
                } else {
                    view.setVisibility(GONE);
                }
                break;
            case ContactActivity.TYPE_EMAIL:
                if (mPosition == 0) {
                    imageEmail.setVisibility(VISIBLE);
                } else {
                    view.setVisibility(GONE);
                }
                break;
            case ContactActivity.TYPE_ADDRESS:
                imageRoute.setVisibility(VISIBLE);
                if (mPosition == 0) {
                    imageAdress.setVisibility(VISIBLE);
                } else {
                    view.setVisibility(GONE);
                }
                break;
        }
    }

    private void fireOnRootClick(String data, int typeData) {
        Log.w(DATA, "rootclick");
        // The type label comes from the field, not from the tag. Only the value and the content
        // type travel through the Bundle.
        mListener.onRootClick(data, mType, typeData, mTorronorMark);
    }

    private void fireOnChatClick(String data) {
        Log.w(DATA, "chatclick");
        mListener.onChatClick(data, mTorronorMark);
    }

    @Override
    public void onClick(View view) {
        // A click on any other view id does nothing.
        Bundle bundle = (Bundle) view.getTag();
        switch (view.getId()) {
            case R.id.layout_data_root:
                fireOnRootClick(bundle.getString(DATA), bundle.getInt(TYPE));
                break;
            case R.id.layout_data_chat_ic:
                fireOnChatClick(bundle.getString(DATA));
                break;
        }
    }
}
