package ru.torronor.torronor;

import android.app.Application;
import android.content.Context;

/**
 * The application; its context serves the singletons that have none of their own.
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
