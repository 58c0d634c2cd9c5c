/*
 * Two kinds of start request share one single-thread executor, so downloads and file-info lookups
 * run one at a time in the order they arrive. A download start registers the file id in the
 * progress map. The worker then streams the body into the shared directory chosen by file type,
 * records the path in the file row, notifies message observers and hands the path to the main
 * thread, where completeListeners resumes shares or forwards held in ChatActivity's static fields.
 * A counter of queued and running tasks stops the service once it falls to zero, and bound clients
 * read the same progress map.
 */
package ru.torronor.torronor.services.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.sip.api.SipMessage;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.ChatActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.utils.FileUtils;

/**
 * Downloads the files of received messages from the file server into the shared storage and
 * keeps their local path in message_content; chat rows poll the progress through the binder. A
 * finished download completes the share or forward that ChatActivity left waiting for it. It also
 * asks the file server for the name and size of a received file.
 */
public class DownloadFileService extends Service {

    public static final String TAG = DownloadFileService.class.getSimpleName();

    private static final String ACTION_FILE_INFO = "DownloadFileService.ACTIONS.file_info";
    private static final String EXTRA_FILE_SERVER = "DownloadFileService.EXTRAS.file_server";
    private static final String EXTRA_SM_ID = "DownloadFileService.EXTRAS.sm_id";
    private static final String EXTRA_HASH = "DownloadFileService.EXTRAS.hash";
    private static final String EXTRA_FILE_ID = "DownloadFileService.EXTRAS.file_id";
    private static final String EXTRA_FILE_TYPE = "DownloadFileService.EXTRAS.file_type";
    /** The shared directory of each torronor_file_type: none, picture, video, audio, file. */
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_DOWNLOADS, Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS};

    public class DownloadFileBinder extends Binder {
        public DownloadFileService getService() {
            return DownloadFileService.this;
        }
    }

    private final IBinder mBinder = new DownloadFileBinder();
    /**
     * There is only one worker, so a second download waits until the first finishes, and its
     * progress stays 0 until then.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts completion back to the main thread, where the ChatActivity listeners and observers are
     * read and cleared.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Percent downloaded, by file id, while its download is queued or running. */
    private final Map<Long, Integer> mDownloads = new ConcurrentHashMap<>();
    /**
     * Counts tasks handed to execute and not yet finished; the task that brings it back to 0 stops
     * the service.
     */
    private final AtomicInteger mPending = new AtomicInteger();
    /**
     * Holds the latest start id, which is passed to stopSelf; Android stops the service only if no
     * newer start request has arrived since.
     */
    private volatile int mLastStartId;

    public static void start(Context context, String fileServer, String smId, String hash, long fileId,
                             int fileType) {
        Intent intent = new Intent(context, DownloadFileService.class);
        intent.putExtra(EXTRA_FILE_SERVER, fileServer);
        intent.putExtra(EXTRA_SM_ID, smId);
        intent.putExtra(EXTRA_HASH, hash);
        intent.putExtra(EXTRA_FILE_ID, fileId);
        intent.putExtra(EXTRA_FILE_TYPE, fileType);
        context.startService(intent);
    }

    public static void requestFileInfo(Context context, long smId, int hash) {
        Intent intent = new Intent(context, DownloadFileService.class).setAction(ACTION_FILE_INFO);
        // The sm_id travels as decimal text and the hash as lowercase hex, so hash 255 is sent as
        // "ff" and -1 as "ffffffff".
        intent.putExtra(EXTRA_SM_ID, Long.toString(smId));
        intent.putExtra(EXTRA_HASH, Integer.toHexString(hash));
        context.startService(intent);
    }

    public boolean isFileDownloading(long fileId) {
        return mDownloads.containsKey(fileId);
    }

    public int getDownloadedPercent(long fileId) {
        Integer percent = mDownloads.get(fileId);
        return percent == null ? 0 : percent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Drops queued tasks and interrupts the running one.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        mLastStartId = startId;
        // File-info requests skip the progress map and the duplicate check below, so two requests
        // for the same message both query the server.
        if (ACTION_FILE_INFO.equals(intent.getAction())) {
            execute(new Runnable() {
                @Override
                public void run() {
                    requestFileInfo(intent.getStringExtra(EXTRA_SM_ID), intent.getStringExtra(EXTRA_HASH));
                }
            });
            return START_NOT_STICKY;
        }
        // A missing file id extra reads as 0.
        final long fileId = intent.getLongExtra(EXTRA_FILE_ID, 0);
        // A file that is already queued or running is not queued again, and its existing entry
        // goes on reporting progress.
        if (mDownloads.containsKey(fileId)) {
            return START_NOT_STICKY;
        }
        // Registered before the task is queued, so isFileDownloading returns true at once, even
        // while another download holds the worker.
        mDownloads.put(fileId, 0);
        execute(new Runnable() {
            @Override
            public void run() {
                final String path = download(intent, fileId);
                // Removed before completion is posted, whether download returned a path or null,
                // so a failed file can be started again.
                mDownloads.remove(fileId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completeListeners(fileId, path);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    private void execute(final Runnable task) {
        mPending.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                task.run();
                // Counting tasks here, rather than comparing start ids, keeps the service alive
                // while any earlier task is still queued.
                if (mPending.decrementAndGet() == 0) {
                    stopSelf(mLastStartId);
                }
            }
        });
    }

    /**
     * Returns the local path, null when the download failed.
     */
    private String download(Intent intent, long fileId) {
        String smId = intent.getStringExtra(EXTRA_SM_ID);
        String hash = intent.getStringExtra(EXTRA_HASH);
        // The default name joins sm_id and hash, as in "42_ff"; when the file row has a name it
        // becomes "42_photo.jpg" instead, and the sm_id prefix keeps same-named files of different
        // messages apart.
        String name = smId + "_" + hash;
        Cursor c = getContentResolver().query(DBProvider.MESSAGE_FILE_URI, new String[]{MessageFile.FIELD_NAME},
                "_id = ?", new String[]{Long.toString(fileId)}, null);
        if (c != null) {
            if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                name = smId + "_" + c.getString(0);
            }
            c.close();
        }
        // When the type extra is missing, the index is 0.
        File file = new File(FileUtils.getDirectory(DIRECTORIES[intent.getIntExtra(EXTRA_FILE_TYPE, 0)]), name);
        // The server_url string resource is formatted with the file server, sm_id and hash, in
        // that order.
        String url = getString(R.string.server_url, intent.getStringExtra(EXTRA_FILE_SERVER), smId, hash);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer returns null before the local file is opened, so no file is
            // created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download of " + url + " answered " + connection.getResponseCode());
                return null;
            }
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // Progress is a percent of the announced length: 50000 of 200000 bytes gives 25.
                // Without a length header getContentLength is -1 and the value stays 0 to the end.
                mDownloads.put(fileId, length > 0 ? (int) (done * 100 / length) : 0);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a full copy, so the row gets a local path only for a completed file.
        ContentValues values = new ContentValues();
        values.put(MessageFile.FIELD_LOCAL_PATH, file.getAbsolutePath());
        getContentResolver().update(ContentUris.withAppendedId(DBProvider.MESSAGE_FILE_ID_URI_BASE, fileId),
                values, null, null);
        // The chat's rows read the file through the messages query.
        getContentResolver().notifyChange(DBProvider.MESSAGE_URI, null);
        return file.getAbsolutePath();
    }

    /**
     * A share or forward of this file that waited for the download goes on, with the local path
     * (null after a failure, which they report).
     */
    private void completeListeners(long fileId, String path) {
        // Only when the pending share was waiting for this very file does its observer fire and
        // the observers get cleared; a share waiting for another file is left alone.
        boolean waited = false;
        if (ChatActivity.fileDownloaderListener != null) {
            waited = setPath(ChatActivity.fileDownloaderListener.getMessage(), fileId, path);
        }
        if (waited && ChatActivity.downloadFileObserver != null) {
            ChatActivity.downloadFileObserver.fileDownloaded();
            ChatActivity.setObserversToNull();
        }
        // Each forward whose message carries this file gets the path and is removed through the
        // iterator, which lets the walk go on; forwards of other files stay for their own
        // downloads.
        Iterator<ChatActivity.FileForwardDownloaderListener> forwards = ChatActivity.fileForwardDownloaderListeners.iterator();
        while (forwards.hasNext()) {
            ChatActivity.FileForwardDownloaderListener forward = forwards.next();
            if (setPath(forward.getCurrentMessage(), fileId, path)) {
                forwards.remove();
                forward.getObservable().fileDownloaded();
            }
        }
    }

    /**
     * Sets the path on the message's in-memory file object, null included, and reports whether
     * that message was the one holding fileId.
     */
    private static boolean setPath(SipMessage message, long fileId, String path) {
        if (message == null || message.getFileId() != fileId) {
            return false;
        }
        message.getFile().setLocalPath(path);
        return true;
    }

    private void requestFileInfo(String smId, String hash) {
        String[] args = {smId};
        // The server comes from the first message_file row returned for this sm_id.
        String server = null;
        Cursor c = getContentResolver().query(DBProvider.MESSAGE_FILE_URI, new String[]{MessageFile.FIELD_SERVER_URL},
                MessageFile.FIELD_SMID + " = ?", args, null);
        if (c != null) {
            if (c.moveToFirst()) {
                server = c.getString(0);
            }
            c.close();
        }
        HttpURLConnection connection = null;
        try {
            // The request goes to the server plus /info/<sm_id>/<hash>, as in /info/42/ff.
            connection = (HttpURLConnection) new URL(server + "/info/" + smId + "/" + hash).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "File info of " + smId + " answered " + connection.getResponseCode());
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body must be a JSON object with the name and size keys; a missing key throws
            // JSONException, which is logged, and the rows stay unchanged.
            JSONObject info = new JSONObject(body.toString("UTF-8"));
            ContentValues values = new ContentValues();
            values.put(MessageFile.FIELD_NAME, info.getString(MessageFile.FIELD_NAME));
            values.put(MessageFile.FIELD_SIZE, info.getLong(MessageFile.FIELD_SIZE));
            // Updates every message_file row with this sm_id, not a single file id.
            getContentResolver().update(DBProvider.MESSAGE_FILE_URI, values, MessageFile.FIELD_SMID + " = ?", args);
            getContentResolver().notifyChange(DBProvider.MESSAGE_URI, null);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "File info of " + smId + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
