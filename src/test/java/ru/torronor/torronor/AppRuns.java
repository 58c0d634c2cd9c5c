package ru.torronor.torronor;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device does by itself and Robolectric leaves to the test: running the IntentServices
 * that the app started, and the main looper while answers come from other threads.
 */
public class AppRuns {

    /** Runs each IntentService the app has started so far, then the main looper. */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                run(service.asSubclass(IntentService.class), intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends IntentService> void run(Class<T> service, Intent intent) {
        Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
    }

    /** Creates each bound service as Android does on its first bind, for whoever binds it by its class. */
    @SafeVarargs
    public static void serveBinds(Class<? extends Service>... services) {
        Context context = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> service : services) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(context, service), new ComponentName(context, service),
                    Robolectric.buildService(service).create().get().onBind(new Intent(context, service)));
        }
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
}
