/*
 * Builds a chip for one contact: it inflates the chip layout, shows the name, and fills the avatar
 * with a loaded photo or with colored initials. The constructor stores every field before calling
 * inflate(), because inflate() reads them. getId and getNumber let callers read the contact back
 * from a chip they hold.
 */
package ru.torronor.torronor.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.widgets.AvatarView;

public class ChipsView extends LinearLayout {
    private long mId;
    private String mName;
    private String mPhotoUri;
    private String mNumber;
    private int mColor;
    private String mInitials;
    private Context mContext;

    public ChipsView(Context context, long id, String name, String photoUri, String initials, int color, String number) {
        super(context);
        mId = id;
        mName = name;
        mPhotoUri = photoUri;
        mColor = color;
        mContext = context;
        mInitials = initials;
        mNumber = number;
        inflate();
    }

    @Override
    public int getId() {
        // The narrowing cast keeps only the low 32 bits of the long id, so 4294967297 comes back
        // as 1.
        return (int) mId;
    }

    public String getNumber()
    {
        return mNumber;
    }

    private void inflate() {

        // With attachToRoot true, inflate returns this ChipsView, so the layout params and margins
        // below apply to the chip inside its own parent.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_chips_grid, this, true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, so the gaps are 8 px on the left and 12 px on the right at
        // any screen density.
        params.setMargins(8, 0, 12, 0);
        view.setLayoutParams(params);

        final AvatarView imageView = (AvatarView) view.findViewById(R.id.item_chips_grid_avatar);
        TextView nameTextView = (TextView) view.findViewById(R.id.item_chips_grid_name);

        nameTextView.setText(mName);

        // A null or empty URI goes straight to the initials avatar. A URI containing "http" goes
        // through the shared loader with a rewritten path. Any other URI is loaded with the
        // default Picasso instance, which has no error fallback.
        if (!TextUtils.isEmpty(mPhotoUri)) {
            if(mPhotoUri.contains("http"))
            {
                // The rewrite is stored back into mPhotoUri, so the field keeps the substituted
                // form after inflate.
                mPhotoUri = mPhotoUri.replaceAll("GetMobile","GetThumbnailMobile");

                try
                {
                    Picasso picasso = AvatarDisplayUtils.getPicasso(mContext);
                    picasso.load(mPhotoUri)
                            .into(imageView, new Callback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                }

                                @Override
                                public void onError()
                                {
                                    // A failed load leaves the avatar showing the contact's
                                    // initials on its color.
                                    imageView.setColor(mColor);
                                    imageView.setText(mInitials);
                                }
                            });

                }
                catch (Exception e)
                {
                    // The same initials fallback is used when getting the loader or starting the
                    // load throws before any callback runs.
                    imageView.setColor(mColor);
                    imageView.setText(mInitials);
                }
            }
            else {
                Picasso.with(mContext).load(mPhotoUri).into(imageView);
            }
        } else {
            imageView.setColor(mColor);
            imageView.setText(mInitials);
        }
    }
}
