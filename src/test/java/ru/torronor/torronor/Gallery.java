/*
 * A ContentProvider registered under the MediaStore authority that lets tests fake the phone's
 * photo gallery. install() registers it. Each add() call writes a single-colour JPEG to a
 * temporary file in the app's external cache directory and puts its path at the front of mPhotos.
 * query() returns those paths, newest first, whatever URI, selection or sort order it is given.
 * Insert, update, delete and getType do nothing, so add() is the only way to put photos into the
 * gallery.
 */
package ru.torronor.torronor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photos (MediaStore) for tests: JPEG files the test takes, newest first.
 */
public class Gallery extends ContentProvider {

    /**
     * File paths of the added photos; index 0 holds the newest because add() inserts at the front,
     * and query() reads the list in that order.
     */
    private final List<String> mPhotos = new ArrayList<>();

    public static Gallery install() {
        // The ContentResolver sends MediaStore queries to the instance returned here, so tests
        // must call add() on this same instance.
        return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** A JPEG picture of the size, in one colour. */
    public static byte[] jpeg(int width, int height, int color) {
        // ARGB_8888 holds the colour's alpha and RGB exactly before eraseColor fills every pixel
        // with it.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality 90 yields real JPEG bytes that a decoder can read back as a width by height
        // picture.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A photo taken with the phone's camera app: its file. */
    public File add(int width, int height, int color) throws IOException {
        // createTempFile adds a unique part between "DCIM_" and ".jpg", so repeated calls with the
        // same size and colour still give distinct files.
        File photo = File.createTempFile("DCIM_", ".jpg", RuntimeEnvironment.getApplication().getExternalCacheDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(width, height, color));
        }
        // Prepending keeps the newest photo first: after adding A, B and C, query() returns rows
        // C, B, A.
        mPhotos.add(0, photo.getPath());
        return photo;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor has only the DATA column whatever projection is asked for, so getColumnIndex
        // on any other column returns -1.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (String path : mPhotos) {
            cursor.addRow(new Object[]{path});
        }
        return cursor;
    }

    /**
     * Returning true tells Android that the provider loaded, so Robolectric can hand it queries.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
