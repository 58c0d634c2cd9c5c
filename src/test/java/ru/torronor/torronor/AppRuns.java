package ru.torronor.torronor;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.torronor.stubs.server.OperatorServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device does by itself and Robolectric leaves to the test: running the IntentServices
 * that the app started, and the main looper while answers come from other threads; and what the
 * tests look at: the rows of a table or a list.
 */
public class AppRuns {

    private static final Map<Class<?>, Service> sServices = new HashMap<>();
    private static Application sApplication;

    /**
     * Runs each IntentService the app has started so far, and hands the starts of the services
     * made with service() to them; then the main looper.
     */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                run(service.asSubclass(IntentService.class), intent);
            } else if (sServices.containsKey(service) && sApplication == RuntimeEnvironment.getApplication()
                    && (intent.getAction() != null || intent.getExtras() != null)) {
                // Robolectric lists the bare intents of bindService among the started ones.
                sServices.get(service).onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one instance of a plain service, as Android keeps it, made on the first call: binding
     * it gives its binder, runStartedServices hands it its starts.
     */
    public static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (sApplication != app) {
            sServices.clear();
            sApplication = app;
        }
        if (!sServices.containsKey(type)) {
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service.onBind(intent));
            sServices.put(type, service);
        }
        return type.cast(sServices.get(type));
    }

    /**
     * Services the app binds without BIND_AUTO_CREATE and does not start: Android connects none of
     * them.
     */
    public static void unbindable(Class<?>... services) {
        for (Class<?> service : services) {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), service));
        }
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    /** Runs the main looper (its clock too, a second a turn) until done, for at most 10 s. */
    public static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
    }

    /** The rows of the app's table that the selection picks. */
    public static int rows(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** The screen's list once it holds count rows, laid out as the screen shows it. */
    public static RecyclerView list(Activity activity, int id, int count) throws InterruptedException {
        final RecyclerView list = activity.findViewById(id);
        runUntil(count + " rows", () -> list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** A rule: the operator's servers on 127.0.0.1 for each test, the app pointed at them. */
    public static class Servers extends ExternalResource {
        private OperatorServer mServer;

        public OperatorServer get() {
            return mServer;
        }

        @Override
        protected void before() throws Throwable {
            mServer = OperatorServer.start();
            mServer.applyTo(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        protected void after() {
            mServer.stop();
        }
    }
}
