package ru.torronor.torronor.services.download;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DownloadFileService extends Service {

    public class DownloadFileBinder extends Binder {
        public DownloadFileService getService() {
            return DownloadFileService.this;
        }
    }

    public static void start(Context context, String fileServer, String smId, String hash, long fileId,
                             int fileType) {
    }

    public static void requestFileInfo(Context context, long smId, int hash) {
    }

    public boolean isFileDownloading(long fileId) {
        return false;
    }

    public int getDownloadedPercent(long fileId) {
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadFileBinder();
    }
}
