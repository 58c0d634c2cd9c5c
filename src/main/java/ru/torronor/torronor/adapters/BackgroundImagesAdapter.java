/*
 * An ArrayAdapter that shows image URLs as square grid cells loaded through the Picasso instance
 * from AvatarDisplayUtils. Each cell's side is the screen width divided by the gallery column
 * count, and recycled cells keep their size and their ViewHolder tag.
 */
package ru.torronor.torronor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.torronor.torronor.R;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.sip.utils.Log;

public class BackgroundImagesAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private ArrayList<String> imageURLArray;
    private int mImageSize;
    private Context mContext;

    public BackgroundImagesAdapter(Context context, int textViewResourceId, ArrayList<String> imageArray) {
        super(context, textViewResourceId, imageArray);
        // The context must be an Activity, or this cast throws a ClassCastException.
        inflater = ((Activity) context).getLayoutInflater();
        this.imageURLArray = imageArray;
        Resources mResources = context.getResources();
        // Square cell side: with a 1080 px wide screen and a column count of 3, each cell is 360
        // px.
        mImageSize = mResources.getDisplayMetrics().widthPixels / mResources.getInteger(R.integer.gallery_photos_col_count);
        mContext = context;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gallery_photo, parent, false);
            // Size is set only when a cell is first inflated; recycled cells already carry it.
            convertView.getLayoutParams().height = mImageSize;
            convertView.getLayoutParams().width = mImageSize;

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.gallery_image_view);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.galery_checkbox);
            convertView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder)convertView.getTag();

        Picasso picasso = AvatarDisplayUtils.getPicasso(mContext);
        // fit().centerCrop() scales each image to fill the square cell, cropping any overflow;
        // both callbacks only log.
        picasso.load(imageURLArray.get(position)).fit().centerCrop().into(holder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                Log.e("test", "success");
            }

            @Override
            public void onError() {
                Log.e("test", "error");
            }
        });
        return convertView;
    }
    private static class ViewHolder {
        ImageView imageView; CheckBox checkBox;
    }
    /**
     * Returns the URL at the position from the same list that backs the adapter.
     */
    public String getData(int position) {
       return imageURLArray.get(position);
    }
}
