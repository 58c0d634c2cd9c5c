package ru.torronor.torronor.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.HashSet;
import java.util.Set;

import ru.torronor.torronor.TorronorApplication;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;
import ru.torronor.sip.utils.Log;

/**
 * Starts the app's background services. A request gets an id; the service answers through the
 * ResultReceiver "service_callback" with the "request_id", and the answer goes on as a broadcast.
 */
public class ServiceHelper {
    private static final String TAG = ServiceHelper.class.getSimpleName();

    public static final String ACTION_REGISTER_ME = "ru.torronor.torronor.services.action.RegisterMe";
    public static final String EXTRA_RESULT_CODE = "result_code";

    private static ServiceHelper sInstance;

    private final Set<Long> mPendingRequests = new HashSet<>();
    private long mLastRequestId;

    public static synchronized ServiceHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceHelper();
        }
        return sInstance;
    }

    private Context getContext() {
        return TorronorApplication.getContext();
    }

    public boolean isRequestPending(long requestId) {
        return mPendingRequests.contains(requestId);
    }

    /**
     * Registers the user on the contact server; the result comes as the broadcast
     * ACTION_REGISTER_ME with EXTRA_RESULT_CODE 0 (success), 1 (failure) or 3 (retrofit error).
     */
    public long registerMe(String username, String displayName, String photoUrl) {
        Log.i(TAG, "registerMe " + username);
        final long requestId = ++mLastRequestId;
        Intent intent = createIntent(RegisterMeService.class, requestId, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mPendingRequests.remove(requestId);
                Log.d(TAG, "registerMe result " + resultCode);
                Intent result = new Intent(ACTION_REGISTER_ME);
                result.putExtras(resultData);
                result.putExtra(EXTRA_RESULT_CODE, resultCode);
                getContext().sendBroadcast(result);
            }
        });
        intent.putExtra(RegisterMeService.EXTRA_USERNAME, username);
        intent.putExtra(RegisterMeService.EXTRA_DISPLAY_NAME, displayName);
        intent.putExtra(RegisterMeService.EXTRA_PHOTO_URL, photoUrl);
        mPendingRequests.add(requestId);
        getContext().startService(intent);
        return requestId;
    }

    /**
     * Asks the contact server about the number; BuddyInfoService writes the answer into the
     * buddies row of that number.
     */
    public void getBuddyInfo(String number) {
        final long requestId = ++mLastRequestId;
        Intent intent = createIntent(BuddyInfoService.class, requestId, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                mPendingRequests.remove(requestId);
                Log.d(TAG, "getBuddyInfo result " + resultCode);
            }
        });
        intent.putExtra(BuddyInfoService.EXTRA_NUMBER, number);
        mPendingRequests.add(requestId);
        getContext().startService(intent);
    }

    /**
     * Copies the phone numbers of the address book into local_contacts (SyncBookService). The
     * only caller passes true; no caller shows what false would mean.
     */
    public void syncBook(boolean force) {
        Log.i(TAG, "syncBook " + force);
        getContext().startService(new Intent(getContext(), SyncBookService.class));
    }

    /**
     * Asks the file server for the name and size of a received file (DownloadFileService).
     */
    public void getFileInfo(long smId, int hash) {
        DownloadFileService.requestFileInfo(getContext(), smId, hash);
    }

    public void startUploadFileService(String fileServer, String localPath, String smId, String from, String to,
                                       String hash, long fileId) {
        UploadFileService.start(getContext(), fileServer, localPath, smId, from, to, hash, fileId);
    }

    public void startDownloadFileService(String fileServer, String smId, String hash, long fileId, int fileType) {
        DownloadFileService.start(getContext(), fileServer, smId, hash, fileId, fileType);
    }

    /**
     * Plays a voice message: the local file when it is there, else from the file server.
     */
    public void startAudioService(long fileId, String uri, String remoteUrl, String localPath) {
        Intent intent = new Intent(getContext(), AudioPlayService.class);
        intent.setAction(AudioPlayService.ACTION_TRACK);
        intent.putExtra(AudioPlayService.EXTRA_TRACK_ID, fileId);
        intent.putExtra(AudioPlayService.EXTRA_TRACK_URI, uri);
        intent.putExtra(AudioPlayService.EXTRA_TRACK_REMOTE_URL, remoteUrl);
        intent.putExtra(AudioPlayService.EXTRA_TRACK_LOCAL_PATH, localPath);
        getContext().startService(intent);
    }

    public void toggleAudioService() {
        getContext().startService(new Intent(getContext(), AudioPlayService.class)
                .setAction(AudioPlayService.ACTION_TOGGLE));
    }

    public void stopAudioService() {
        getContext().startService(new Intent(getContext(), AudioPlayService.class)
                .setAction(AudioPlayService.ACTION_STOP));
    }

    /**
     * Refreshes the home-screen widgets (WidgetUpdateRepeater).
     */
    public void updateWidget() {
        getContext().sendBroadcast(new Intent(getContext(), WidgetUpdateRepeater.class));
    }

    /**
     * Uploads the picture and makes it the group's avatar on the server (GroupAvatarService).
     */
    public void setGroupAvatar(long groupId, String path) {
        GroupAvatarService.start(getContext(), groupId, path);
    }

    private Intent createIntent(Class<?> service, long requestId, ResultReceiver callback) {
        Intent intent = new Intent(getContext(), service);
        intent.putExtra("request_id", requestId);
        intent.putExtra("service_callback", callback);
        return intent;
    }
}
