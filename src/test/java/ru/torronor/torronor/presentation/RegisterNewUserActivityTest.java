/*
 * Drives RegisterNewUserActivity as a user would: form fills the text fields, pick answers the
 * gallery request, and the submit button sends the form to the stub registration server. It checks
 * that nothing goes out without a photo and how the fields arrive. It also checks that the button
 * is disabled once the form is sent. When the server processes the form, the activity must open
 * the code screen with the new number. A second form for the same phone, carrying a file that is
 * not an image, must reach that same number.
 */
package ru.torronor.torronor.presentation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.torronor.stubs.server.OperatorServer;
import ru.torronor.stubs.server.RegistrationServer;
import ru.torronor.torronor.AppRuns;
import ru.torronor.torronor.R;
import ru.torronor.torronor.presentation.reg_new_user.RegisterNewUserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.runUntil;

@RunWith(RobolectricTestRunner.class)
public class RegisterNewUserActivityTest {

    private static final String PHONE = "992901112233";

    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();

    /**
     * Sets the text directly on the EditText found by id.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static RegisterNewUserActivity form() {
        RegisterNewUserActivity activity = Robolectric.buildActivity(RegisterNewUserActivity.class).setup().get();
        type(activity, R.id.reg_new_user_fam, "Petrova");
        type(activity, R.id.reg_new_user_name, "Anna");
        type(activity, R.id.reg_new_user_patronymic, "Ivanovna");
        type(activity, R.id.reg_new_user_email, "anna@mail.tj");
        type(activity, R.id.reg_new_user_phone, PHONE);
        type(activity, R.id.reg_new_user_passport_id, "A1234567");
        // The date is typed day first with dots, and the server must receive it as 1990-03-05. The
        // three name fields arrive joined with spaces as fio.
        type(activity, R.id.reg_new_user_date_of_birth, "05.03.1990");
        return activity;
    }

    private static void pick(Activity activity, File picture) {
        // Tapping the photo view must ask for content with ACTION_GET_CONTENT. The result is
        // handed back at once as RESULT_OK with the picture's file URI.
        activity.findViewById(R.id.reg_new_user_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Clearing the queue leaves only what the submit starts, so the later peeks wait for the
        // code screen and not the picker.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void theFormGoesToTheServerAndItsNewNumberToTheCodeScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OperatorServer server = mServer.get();
        RegisterNewUserActivity activity = form();

        // without the passport photo nothing is sent
        activity.findViewById(R.id.reg_new_user_button).performClick();
        // Idling the main looper lets the click run everything it posted before the check that the
        // server has no registration.
        ShadowLooper.idleMainLooper();
        assertNull(server.getRegistrationServer().getRegistration(PHONE));

        File picture = new File(context.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40x30 JPEG, so the picked file decodes as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pick(activity, picture);

        activity.findViewById(R.id.reg_new_user_button).performClick();
        runUntil("the form at the server", () -> server.getRegistrationServer().getRegistration(PHONE) != null);
        RegistrationServer.Registration registration = server.getRegistrationServer().getRegistration(PHONE);
        assertEquals("Petrova Anna Ivanovna", registration.fields.get("fio"));
        assertEquals("1990-03-05", registration.fields.get("birth_date"));
        // No passport type is chosen in form, and the server must receive "0".
        assertEquals("0", registration.fields.get("passport_type"));
        assertTrue(registration.photos.get("photo").length > 0);
        assertFalse(registration.photos.containsKey("photo_propiska"));
        assertFalse(activity.findViewById(R.id.reg_new_user_button).isEnabled());

        String newNumber = server.getRegistrationServer().process(PHONE);
        // The code screen must start only after process has assigned the number, so the wait runs
        // until some activity has been started.
        runUntil("the code screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.torronor.torronor.presentation.registration.RegistrationActivity",
                next.getComponent().getClassName());
        // The extra keys are written here as literals, so they must match the keys the activity
        // uses character for character.
        assertTrue(next.getBooleanExtra("registration.activity.show_code_fragmen", false));
        assertEquals(newNumber, next.getStringExtra("RegistrationActivity.EXTRAS.new_number"));

        // the same form again is answered 461 and goes on to the number; a file that is no image goes as it is
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone
        RegisterNewUserActivity again = form();
        File notes = new File(context.getCacheDir(), "notes.txt");
        // Plain text under a .txt name, which no longer decodes once invalid image data is
        // refused.
        Files.write(notes.toPath(), "no image".getBytes());
        pick(again, notes);
        again.findViewById(R.id.reg_new_user_button).performClick();
        runUntil("the code screen again", () -> shadowOf(again).peekNextStartedActivity() != null);
        // The number handed on must be the one process assigned in the first run.
        assertEquals(newNumber, shadowOf(again).getNextStartedActivity().getStringExtra("RegistrationActivity.EXTRAS.new_number"));
    }
}
