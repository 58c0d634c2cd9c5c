package ru.torronor.torronor.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales an image down, keeping its proportions, so that its longer side is at most maxSize
 * pixels. Smaller images are left as they are.
 */
public class ImageSizeTransformer implements Transformation {

    private final int mMaxSize;

    public ImageSizeTransformer(int maxSize) {
        mMaxSize = maxSize;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int longer = Math.max(source.getWidth(), source.getHeight());
        if (longer <= mMaxSize) {
            return source;
        }
        float scale = (float) mMaxSize / longer;
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "ImageSizeTransformer(" + mMaxSize + ")";
    }
}
