/*
 * Drives the app from its launcher activity through each activity it opens, inside Robolectric
 * with native graphics, so that the screens are really drawn. The operator server is started and
 * applied to the application context before any activity exists, and every permission the manifest
 * requests is granted up front. Each activity is built and set up, the main looper is drained, its
 * visible texts are printed, and the next started intent becomes the next step. The last
 * activity's decor view is then drawn into a bitmap and saved as a PNG.
 */
package ru.torronor.torronor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import ru.torronor.stubs.server.OperatorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: launches the manifest's launcher activity in Robolectric, follows
 * the activities that it starts, prints each one's class and the texts that it shows, and writes
 * a PNG of the last screen to target/last-screen.png.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the operator's contact and registration servers
        OperatorServer server = OperatorServer.start();
        server.applyTo(context);
        // Runs the tasks queued on the main looper so far, before permissions are granted and the
        // first activity is built.
        ShadowLooper.idleMainLooper();
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The first step is the manifest's launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        // The chain ends when an activity starts nothing, when it starts an intent with no
        // explicit component, or after 10 steps, so activities that keep starting each other
        // cannot run the loop forever.
        for (int step = 0; intent != null && intent.getComponent() != null && step < 10; step++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible, which attaches
            // its window so that the decor view is laid out and has a size.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Drains work the activity posted while starting up, so texts set and activities
            // started from posted tasks are seen below.
            ShadowLooper.idleMainLooper();
            System.out.println("== " + cls.getSimpleName());
            printTexts(activity.getWindow().getDecorView());
            // Takes the next intent the activity started; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap has the laid-out size of the last screen's decor view, in full 32-bit colour.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path, resolved against the working directory of the test run.
        File png = new File("target/last-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView text, buttons and edit
     * fields included, in layout order; a view that is not VISIBLE is skipped together with all
     * its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
