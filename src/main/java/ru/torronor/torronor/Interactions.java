package ru.torronor.torronor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import ru.torronor.sip.service.SipService;

/**
 * Starts the app's screens and binds its services.
 */
public class Interactions {

    public static void bindSipService(Context context, ServiceConnection connection, String packageName) {
        Intent intent = new Intent(context, SipService.class);
        intent.setPackage(packageName);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static void openUrlIntent(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void openMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }
}
