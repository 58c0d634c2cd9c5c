package ru.torronor.torronor;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Executor;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.sip.service.SipService;
import ru.torronor.torronor.database.DBProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part around the SIP service: Android creates the service on the first bind and
 * hands its binder to whoever binds it; the stand-in server and the service's threads answer
 * from threads of their own, which settle() waits for.
 */
public class SipRuns {

    private static SipService sService;

    /**
     * Creates SipService as Android does for the first bind, and hands its binder to binders. The
     * clock starts a minute after boot, as on a phone that has been on for a while. The app's
     * AsyncTasks (the loaders' queries) run on the thread that starts them from now on, so
     * settle() finds their results waiting on the main looper.
     */
    public static ISipService startSipService() {
        SipServer.reset();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                task.run();
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        sService = Robolectric.buildService(SipService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, SipService.class), sService.onBind(new Intent(context, SipService.class)));
        settle();
        return ISipService.Stub.asInterface(sService.onBind(new Intent(context, SipService.class)));
    }

    /** Hands a request the app started SipService with to the running service, as Android does. */
    public static void startCommand(Intent intent) {
        sService.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Lets the server, the service's threads and the main looper do all they were asked. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            SipServer.awaitIdle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The app as registration leaves it, with the permissions granted: SipService running and the
     * number's account registered; the service.
     */
    public static ISipService signedIn(String number, String... permissions) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        ISipService service = startSipService();
        registeredAccount(service, number);
        return service;
    }

    /**
     * An account for the number, confirmed with the code the server sent and registered on the
     * contact server, as registration leaves it.
     */
    public static SipProfile registeredAccount(ISipService service, String number) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SipProfile account = new SipProfile(number, "secret-" + number);
        Uri uri = context.getContentResolver().insert(DBProvider.ACCOUNT_URI, account.getDbContentValues());
        settle();
        long id = ContentUris.parseId(uri);
        service.setRegistrationCodec(SipServer.confirmationCode(number), "device", (int) id);
        settle();
        ContentValues cv = new ContentValues();
        cv.put("register_contact", 1);
        context.getContentResolver().update(ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, id), cv, null, null);
        settle();
        account.id = id;
        return account;
    }
}
