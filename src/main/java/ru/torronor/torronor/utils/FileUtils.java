package ru.torronor.torronor.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.torronor.sip.utils.Log;

/**
 * Files the app makes on the shared storage.
 */
public class FileUtils {

    public static final String TAG = FileUtils.class.getSimpleName();

    private static final String VIDEO_DIRECTORY = "Torronor";

    /**
     * A new empty file for a recorded video in Movies/Torronor, or null when the directory cannot
     * be made.
     */
    public static File createVideoFile() throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), VIDEO_DIRECTORY);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create " + dir);
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("VID_" + timeStamp + "_", ".mp4", dir);
    }
}
