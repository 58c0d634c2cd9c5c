/*
 * Reports external storage state and derives extensions, file names and MIME types from path
 * strings. getMimeType builds on getFileExtensionFromUrl and falls back to "application/binary"
 * when no type is known.
 */
package com.lanberel.filepicker.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

public class StorageUtils {
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static String getMimeType(String url) {
        String extension = StorageUtils.getFileExtensionFromUrl(url);
        String type = null;
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        if (type == null) {
            // Covers every case where no MIME type was found for the extension.
            type = "application/binary";
        }
        return type;
    }

    public static String getFileExtensionFromUrl(String url) {
        String extension = "";
        if (!TextUtils.isEmpty(url)) {
            int i = url.lastIndexOf('.');
            int p = Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\'));
            // A dot counts only if it comes after the last slash or backslash. So "a/b.mp4" gives
            // "mp4" and "dir.v1/file" gives "". A name with no dot also gives "", since -1 is
            // never greater than p.
            if (i > p) {
                extension = url.substring(i + 1);
            }
        }
        return extension;
    }

    public static String getFileExtensionFromName(String fileName) {
        String extension = "";
        if (!TextUtils.isEmpty(fileName)) {
            // There is no separator check here: with no dot, i is -1 and the whole name comes
            // back, so "README" gives "README".
            int i = fileName.lastIndexOf('.');
            extension = fileName.substring(i + 1);
        }
        return extension;
    }

    public static String getFileNameFromUrl(String url) {
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            int i = url.lastIndexOf('/');
            fileName = url.substring(i + 1);
        }
        return fileName;
    }
}
