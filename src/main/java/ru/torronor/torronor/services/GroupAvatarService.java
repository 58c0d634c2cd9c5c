package ru.torronor.torronor.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.Interactions;

/**
 * Makes a picture the avatar of a group: through the SIP service the group's photo on the server
 * becomes the picture's file URI (the URI the contact screen keeps for it), and the server reports
 * it with the group's info from then on.
 */
public class GroupAvatarService extends Service {

    private static final String TAG = GroupAvatarService.class.getSimpleName();

    private static final String EXTRA_GROUP_ID = "GroupAvatarService.EXTRAS.group_id";
    private static final String EXTRA_PATH = "GroupAvatarService.EXTRAS.path";

    public static void start(Context context, long groupId, String path) {
        Intent intent = new Intent(context, GroupAvatarService.class);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final long groupId = intent.getLongExtra(EXTRA_GROUP_ID, 0);
        final String url = "file://" + intent.getStringExtra(EXTRA_PATH);
        Interactions.bindSipService(this, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    ISipService.Stub.asInterface(service).setGroupChatPhoto(groupId, url);
                } catch (RemoteException e) {
                    Log.e(TAG, "The avatar of group " + groupId + " was not set", e);
                }
                unbindService(this);
                stopSelf(startId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, getPackageName());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
