/*
 * Base for screens with an action bar. onCreate builds a Picasso instance with an extra request
 * handler that renders coloured initials avatars. The helpers set the title and subtitle or hide
 * and show the bar, and each does nothing when the activity has no support action bar. Subclasses
 * supply the four ways to set the avatar.
 */
package ru.torronor.torronor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * An activity with the app's action bar: title, subtitle and an avatar. mPicassoInstance also
 * draws the coloured initials avatars ("my_collored_avatar" URIs with query_key_letter and
 * query_key_color).
 */
public abstract class BaseActivity extends PermissionActivity {

    private static final String AVATAR_SCHEME = "my_collored_avatar";
    private static final int AVATAR_SIZE = 128;

    protected Context baseActivityContext;
    protected Picasso mPicassoInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivityContext = this;
        // Each activity builds its own Picasso instance, so the custom handler is registered
        // without changing the global singleton.
        mPicassoInstance = new Picasso.Builder(this)
                .addRequestHandler(new ColoredAvatarRequestHandler())
                .build();
    }

    protected void setActionBarTitle(String title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    protected void setActionBarSubtitle(String subtitle) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(subtitle);
        }
    }

    protected abstract void setActionBarAvatar(String path);

    protected abstract void setActionBarAvatar(int drawableId);

    protected abstract void setActionBarAvatar(int color, String initials);

    protected abstract void setActionBarAvatar(Uri uri);

    protected void hideActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    protected void showActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
        }
    }

    /**
     * Draws a circle in the colour with the initials on it.
     */
    private static class ColoredAvatarRequestHandler extends RequestHandler {

        @Override
        public boolean canHandleRequest(Request data) {
            // Only URIs whose scheme is exactly my_collored_avatar are claimed; other requests go
            // to Picasso's built-in handlers.
            return data.uri != null && AVATAR_SCHEME.equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) {
            String letters = request.uri.getQueryParameter("query_key_letter");
            String color = request.uri.getQueryParameter("query_key_color");
            Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The colour parameter is a decimal int. For example, -16776961 is 0xFF0000FF, opaque
            // blue. Without the parameter the circle is grey 0xFF9E9E9E, and a non-numeric value
            // makes parseInt throw.
            paint.setColor(color == null ? 0xFF9E9E9E : Integer.parseInt(color));
            // A circle of radius 64 centred at (64, 64) fills the 128-pixel square.
            canvas.drawCircle(AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, AVATAR_SIZE / 2f, paint);
            if (letters != null) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(AVATAR_SIZE * 0.4f);
                paint.setTextAlign(Paint.Align.CENTER);
                // The text size is 51.2 px. The baseline sits at 81.92 px, below the centre, so
                // the glyphs appear vertically centred.
                canvas.drawText(letters, AVATAR_SIZE / 2f, AVATAR_SIZE * 0.64f, paint);
            }
            // Reported as loaded from disk, though the bitmap is drawn in memory.
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }
}
