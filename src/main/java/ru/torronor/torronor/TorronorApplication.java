package ru.torronor.torronor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

import io.realm.Realm;
import ru.torronor.torronor.preferences.Preferences;

/**
 * Keeps the application context for the singletons (AccountManager, ServiceHelper, ...) that are
 * reached through getInstance() without one, starts Realm for RealmWriter's debug log and puts the
 * language chosen in LanguageActivity into every screen it creates.
 */
public class TorronorApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Realm.init(this);
        applyLanguage(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                applyLanguage(activity);
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Sets the chosen language (Preferences.getPrefLanguage) as the locale of the context's
     * resources and as the default locale; nothing while the user has chosen none. Called for the
     * application and for each activity as it is created, before it inflates its views.
     */
    public static void applyLanguage(Context context) {
        String language = Preferences.getPrefLanguage(context);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
