/*
 * Draws a scaled circular copy of each bitmap Picasso hands it and recycles the original; key
 * includes the size, so results for different sizes are cached apart.
 */
package ru.torronor.torronor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the middle square of an image, scales it to size pixels and cuts it to a circle, as the
 * toolbar avatars show it.
 */
public class CircleImageTransformer implements Transformation {

    private final int mSize;

    public CircleImageTransformer(int size) {
        mSize = size;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        float scale = (float) mSize / side;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // preTranslate shifts before scaling, so a 300x200 source at size 100 maps x = 50..250
        // onto 0..100, and the middle 200x200 square fills the output.
        matrix.preTranslate(-(source.getWidth() - side) / 2f, -(source.getHeight() - side) / 2f);

        // CLAMP repeats the edge pixels outside the source, but the circle stays inside the square
        // mapped above.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap result = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawCircle(mSize / 2f, mSize / 2f, mSize / 2f, paint);
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "CircleImageTransformer(" + mSize + ")";
    }
}
