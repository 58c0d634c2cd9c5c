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

    private static final String APP_DIRECTORY = "Torronor";

    /**
     * A new empty file for a recorded video in Movies/Torronor, or null when the directory cannot
     * be made.
     */
    public static File createVideoFile() throws IOException {
        return createFile(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
    }

    /**
     * A new empty file for a recorded voice message in Music/Torronor, or null when the directory
     * cannot be made.
     */
    public static File createAudioFile() throws IOException {
        return createFile(Environment.DIRECTORY_MUSIC, "AUD_", ".m4a");
    }

    /**
     * The app's directory in a shared one (Environment.DIRECTORY_*), made when missing; null when
     * it cannot be made.
     */
    public static File getDirectory(String type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), APP_DIRECTORY);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create " + dir);
            return null;
        }
        return dir;
    }

    private static File createFile(String type, String prefix, String suffix) throws IOException {
        File dir = getDirectory(type);
        if (dir == null) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile(prefix + timeStamp + "_", suffix, dir);
    }
}
