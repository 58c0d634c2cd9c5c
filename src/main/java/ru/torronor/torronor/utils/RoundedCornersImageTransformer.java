/*
 * Copies the image into a new transparent ARGB_8888 bitmap of the same size and paints only a
 * rounded rectangle filled by the source through a clamped shader, so the corners stay
 * transparent.
 */
package ru.torronor.torronor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Draws an image with its corners rounded to radius pixels.
 */
public class RoundedCornersImageTransformer implements Transformation {

    private final int mRadius;

    public RoundedCornersImageTransformer(int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), mRadius, mRadius, paint);
        // The result is always a new bitmap, so the input is recycled, as Picasso expects of a
        // transformation that replaces it.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The radius is part of the key, so copies rounded differently are cached apart.
        return "RoundedCornersImageTransformer(" + mRadius + ")";
    }
}
