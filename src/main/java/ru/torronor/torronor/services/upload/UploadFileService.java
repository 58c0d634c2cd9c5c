package ru.torronor.torronor.services.upload;

/* SCAFFOLD: compile-only placeholder, replaced by its issue before landing. */
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class UploadFileService extends Service {

    public class UploadFileBinder extends Binder {
        public UploadFileService getService() {
            return UploadFileService.this;
        }
    }

    public static void start(Context context, String fileServer, String localPath, String smId, String from,
                             String to, String hash, long fileId) {
    }

    public static boolean isServiceRunning() {
        return false;
    }

    public boolean isUploading(int fileId) {
        return false;
    }

    public int getUploadedPercent(int fileId) {
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UploadFileBinder();
    }
}
