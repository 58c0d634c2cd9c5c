/*
 * Each start request carries everything the upload needs. onStartCommand drops requests with no
 * file server, with sm_id 0, or for a message already in progress. It registers the rest in the
 * progress map, broadcasts ACTION_STARTED locally and queues the work on a single thread. The
 * worker records the server in the file row and posts a multipart body of text fields followed by
 * the file; on a 200 answer it clears the uploading flag and promotes the message status. Progress
 * entries are removed when the work ends, successful or not, and the service stops itself once the
 * map is empty.
 */
package ru.torronor.torronor.services.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import org.pjsip.pjsua.torronor_message_status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.database.DBProvider;

/**
 * Uploads the file of a sent message to the file server that the SIP server named for it
 * (on_message_sent_torronor), one at a time, then marks the message sent; the SIP server delivers
 * it once the file is there. Chat rows poll the progress through the binder.
 */
public class UploadFileService extends Service {

    public static final String TAG = UploadFileService.class.getSimpleName();

    public static final String ACTION_STARTED = "UploadFileService.ACTIONS.started";
    private static final String EXTRA_FILE_SERVER = "UploadFileService.EXTRAS.file_server";
    private static final String EXTRA_LOCAL_PATH = "UploadFileService.EXTRAS.local_path";
    private static final String EXTRA_SM_ID = "UploadFileService.EXTRAS.sm_id";
    private static final String EXTRA_FROM = "UploadFileService.EXTRAS.from";
    private static final String EXTRA_TO = "UploadFileService.EXTRAS.to";
    private static final String EXTRA_HASH = "UploadFileService.EXTRAS.hash";
    private static final String EXTRA_FILE_ID = "UploadFileService.EXTRAS.file_id";
    private static final String BOUNDARY = "TorronorFileBoundary";

    /**
     * Set to true in onCreate and back to false in onDestroy; it is read through isServiceRunning
     * without binding.
     */
    private static volatile boolean sIsRunning;

    public class UploadFileBinder extends Binder {
        public UploadFileService getService() {
            return UploadFileService.this;
        }
    }

    private final IBinder mBinder = new UploadFileBinder();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** Percent uploaded, by the message's sm_id, while its upload is queued or running. */
    private final Map<Integer, Integer> mUploads = new ConcurrentHashMap<>();
    /**
     * Holds the latest start id for stopSelf, which stops the service only if no newer start has
     * arrived.
     */
    private volatile int mLastStartId;

    public static void start(Context context, String fileServer, String localPath, String smId, String from,
                             String to, String hash, long fileId) {
        Intent intent = new Intent(context, UploadFileService.class);
        intent.putExtra(EXTRA_FILE_SERVER, fileServer);
        intent.putExtra(EXTRA_LOCAL_PATH, localPath);
        intent.putExtra(EXTRA_SM_ID, smId);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_TO, to);
        intent.putExtra(EXTRA_HASH, hash);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        context.startService(intent);
    }

    public static boolean isServiceRunning() {
        return sIsRunning;
    }

    public boolean isUploading(int smId) {
        return mUploads.containsKey(smId);
    }

    public int getUploadedPercent(int smId) {
        Integer percent = mUploads.get(smId);
        return percent == null ? 0 : percent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sIsRunning = true;
    }

    @Override
    public void onDestroy() {
        sIsRunning = false;
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mLastStartId = startId;
        final String smId = intent.getStringExtra(EXTRA_SM_ID);
        // The progress map is keyed by this int, so sm_id "42" gives key 42.
        final int key = (int) Long.parseLong(smId);
        // Before the SIP server answers, the message has neither an sm_id nor a file server; its
        // answer starts the upload.
        if (TextUtils.isEmpty(intent.getStringExtra(EXTRA_FILE_SERVER)) || key == 0 || mUploads.containsKey(key)) {
            // Nothing is queued for this request, so the service stops now if no other upload is
            // registered.
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // Registered on the main thread before queuing, so a second start for the same sm_id is
        // caught by the check above even while the first still waits.
        mUploads.put(key, 0);
        // Sent before the work runs, at a point where isUploading already returns true for this
        // message.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STARTED));
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(intent, smId, key);
                // Removed whether upload succeeded or returned early, so the same message can be
                // started again.
                mUploads.remove(key);
                stopIfIdle();
            }
        });
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (mUploads.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    private void upload(Intent intent, String smId, int key) {
        String fileServer = intent.getStringExtra(EXTRA_FILE_SERVER);
        File file = new File(intent.getStringExtra(EXTRA_LOCAL_PATH));
        long fileId = intent.getLongExtra(EXTRA_FILE_ID, 0);
        // Kept with the file, so that the chat can restart the upload (LOADER_ID_UPLOAD).
        ContentValues fileValues = new ContentValues();
        fileValues.put(MessageFile.FIELD_SERVER_URL, fileServer);
        getContentResolver().update(ContentUris.withAppendedId(DBProvider.MESSAGE_FILE_ID_URI_BASE, fileId),
                fileValues, null, null);
        HttpURLConnection connection = null;
        try {
            // Each text part comes from field; the file part's header ends with a blank line, and
            // the raw bytes follow it.
            byte[] head = (field("sm_id", smId) + field("hash", intent.getStringExtra(EXTRA_HASH))
                    + field("from", intent.getStringExtra(EXTRA_FROM)) + field("to", intent.getStringExtra(EXTRA_TO))
                    + field("file_name", file.getName()) + "--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
            // The closing boundary, whose trailing -- marks the end of the multipart body.
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(fileServer + "/upload").openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Fixed-length streaming needs the exact byte count, which is why head and tail are
            // turned into UTF-8 bytes first: a name in Cyrillic letters is longer in bytes than in
            // characters.
            connection.setFixedLengthStreamingMode((int) (head.length + file.length() + tail.length));
            OutputStream out = connection.getOutputStream();
            out.write(head);
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long sent = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                // Computed in long: 8192 of 16384 bytes sent gives 50. An empty file never enters
                // the loop, so no division by a zero length takes place.
                mUploads.put(key, (int) (sent * 100 / file.length()));
            }
            in.close();
            out.write(tail);
            out.close();
            // The answer is read only after the whole body is written; a non-200 answer leaves the
            // file row flagged as uploading and the message status untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Upload of " + file + " answered " + connection.getResponseCode());
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Upload of " + file + " failed", e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        fileValues = new ContentValues();
        // Reached only after a 200 answer.
        fileValues.put(MessageFile.FIELD_IS_UPLOADING, 0);
        getContentResolver().update(ContentUris.withAppendedId(DBProvider.MESSAGE_FILE_ID_URI_BASE, fileId),
                fileValues, null, null);
        // The SIP server may have reported the message delivered already: only a message still
        // waiting for its file becomes sent.
        ContentValues values = new ContentValues();
        values.put("status", torronor_message_status.MSG_STATUS_SENDED.swigValue());
        getContentResolver().update(DBProvider.MESSAGE_URI, values, "sm_id = ? AND status = ?",
                new String[]{smId, String.valueOf(torronor_message_status.MSG_STATUS_UNKNOWN.swigValue())});
    }

    private static String field(String name, String value) {
        // Builds one text part: field("sm_id", "42") gives the boundary line, a
        // Content-Disposition line naming sm_id, a blank line and then 42, with each line ending
        // in CRLF.
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }
}
