package ru.torronor.torronor;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the singletons (AccountManager, ServiceHelper, ...) that are
 * reached through getInstance() without one.
 */
public class TorronorApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
