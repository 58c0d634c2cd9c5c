/*
 * Builds one row of a contact list from a CreateGroupFragment.Contact, showing the full name and
 * an avatar. The avatar is a loaded photo or colored initials, chosen in the same way as in
 * ChipsView. inflate() tags the row root with a Bundle holding the contact id and number. onClick
 * reads that Bundle back and passes both values to the OnContactClickListener.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.torronor.torronor.R;
import ru.torronor.torronor.fragments.CreateGroupFragment;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.widgets.AvatarView;

public class ContactLayout extends LinearLayout implements View.OnClickListener {
    /**
     * The contact is read only once, in inflate(). Later changes to the object do not update the
     * row.
     */
    private CreateGroupFragment.Contact mContact;
    private Context mContext;
    private OnContactClickListener mListener;

    public interface OnContactClickListener {
        /**
         * mId carries the contact's id, and number carries its number, both taken from the click
         * Bundle.
         */
        void onContactClick(long mId, String number);
    }

    public ContactLayout(Context context, CreateGroupFragment.Contact contact, OnContactClickListener listener) {
        super(context);
        mContact = contact;
        mContext = context;
        mListener = listener;
        inflate();
    }

    private void inflate() {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.item_contact_all, this, true);

        LinearLayout root = (LinearLayout) view.findViewById(R.id.item_contact_all_layout);
        final AvatarView imageView = (AvatarView) view.findViewById(R.id.item_contact_all_avatar);
        TextView fullname = (TextView) view.findViewById(R.id.item_contact_all_full_name);

        // These values are final so the anonymous Callback below can capture them for its error
        // fallback.
        final String photoUri = mContact.getPhotoUri();
        final String name = mContact.getName();
        final String initials = mContact.getInitials();
        final int color = mContact.getColor();

        fullname.setText(name);

        // A null or empty URI goes straight to the initials avatar.
        if (!TextUtils.isEmpty(photoUri))
        {
            if(photoUri.contains("http"))
            {
                // The rewrite goes into a new local, so photoUri and the contact object keep the
                // original value.
                String newUri = photoUri.replaceAll("GetMobile","GetThumbnailMobile");

                try
                {
                    Picasso picasso = AvatarDisplayUtils.getPicasso(mContext);
                    picasso.load(newUri)
                            .into(imageView, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                }

                                @Override
                                public void onError()
                                {
                                    // A failed load shows the contact's initials on its color.
                                    imageView.setColor(color);
                                    imageView.setText(initials);
                                }
                            });

                }
                catch (Exception e)
                {
                    // The same fallback is used when getting the loader or starting the load
                    // throws before a callback runs.
                    imageView.setColor(color);
                    imageView.setText(initials);
                }
            }
            else {
                // URIs without "http" load through the default Picasso instance, which sets no
                // fallback, so a failed load leaves no initials.
                Picasso.with(mContext).load(photoUri).into(imageView);
            }
        } else {
            imageView.setColor(color);
            imageView.setText(initials);
        }

        // The keys "contact_id" and "contact_num" must match the ones read in onClick. A mismatch
        // silently yields 0 and null.
        Bundle bundle = new Bundle();
        bundle.putLong("contact_id", mContact.getId());
        bundle.putString("contact_num", mContact.getNumber());
        root.setTag(bundle);
        root.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_contact_all_layout: {
                Bundle bundle = (Bundle) view.getTag();
                // The listener is called without a null check, so it must be supplied whenever the
                // row can be clicked.
                mListener.onContactClick(bundle.getLong("contact_id"), bundle.getString("contact_num"));
            }
            break;
        }
    }
}
