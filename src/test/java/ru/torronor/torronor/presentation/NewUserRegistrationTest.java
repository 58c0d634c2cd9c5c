/*
 * Talks to the stub registration server through the app's Retrofit interface, then drives the
 * redirect stub screen. The first test walks one phone number through the statuses the server
 * gives in turn. It gets 463 before any form, 200 for the form, and 464 while the form awaits
 * processing. It then gets 200 with the new number once processed, and 461 for a second form. The
 * AppRuns.Servers rule supplies the server whose recorded registrations the assertions read.
 */
package ru.torronor.torronor.presentation;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import ru.torronor.stubs.server.RegistrationServer;
import ru.torronor.torronor.AppRuns;
import ru.torronor.torronor.R;
import ru.torronor.torronor.api.ApiResponse;
import ru.torronor.torronor.api.GetNumberResponse;
import ru.torronor.torronor.api.RegisterNewUserInterface;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.presentation.registration_redirect.RegisterRedirectStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.runUntil;

@RunWith(RobolectricTestRunner.class)
public class NewUserRegistrationTest {

    private static final String PHONE = "992901112233";

    private final Context mContext = RuntimeEnvironment.getApplication();
    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();

    /** The answer to an asynchronous call: its value and HTTP status. */
    private static class Answer<T> implements Callback<T> {
        /**
         * Written last in both callbacks and volatile. Once await sees it true, the value and
         * status written before it are visible to the test thread as well.
         */
        volatile boolean mDone;
        T mValue;
        int mStatus;

        @Override
        public void success(T value, Response response) {
            mValue = value;
            mStatus = response.getStatus();
            mDone = true;
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure without an HTTP response, such as a network error, records -1 in place of
            // a status.
            mStatus = error.getResponse() != null ? error.getResponse().getStatus() : -1;
            mDone = true;
        }

        Answer<T> await() throws InterruptedException {
            // Waits through AppRuns.runUntil until either callback has run.
            runUntil("the server's answer", () -> mDone);
            return this;
        }
    }

    private Answer<GetNumberResponse> getNewNumber(RegisterNewUserInterface api) throws InterruptedException {
        Answer<GetNumberResponse> answer = new Answer<>();
        api.getNewNumber(PHONE, answer);
        return answer.await();
    }

    private Answer<ApiResponse> registerNewUser(RegisterNewUserInterface api, File photo) throws InterruptedException {
        Answer<ApiResponse> answer = new Answer<>();
        api.registerNewUser("anna@mail.tj", PHONE, "0", "Petrova Anna Ivanovna", "1990-03-05", "A1234567",
                new TypedFile("image/*", photo), null, answer);
        return answer.await();
    }

    @Test
    public void theNewUsersFormGetsItsNumberOnceTheOperatorProcessedIt() throws Exception {
        byte[] photoBytes = {(byte) 0xFF, (byte) 0xD8, 7, 7, 7};
        File photo = new File(mContext.getCacheDir(), "passport.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(photoBytes);
        }
        RegisterNewUserInterface api = RetrofitInterfaceManager.getInstance().getRegisterInterface(PHONE);

        assertEquals(463, getNewNumber(api).mStatus);

        assertEquals(200, registerNewUser(api, photo).mStatus);
        RegistrationServer.Registration registration = mServer.get().getRegistrationServer().getRegistration(PHONE);
        assertEquals("Petrova Anna Ivanovna", registration.fields.get("fio"));
        assertEquals("1990-03-05", registration.fields.get("birth_date"));
        assertEquals("A1234567", registration.fields.get("passport_id"));
        assertEquals("anna@mail.tj", registration.fields.get("email"));
        // The exact bytes written to the file must reach the server under the part named photo.
        assertArrayEquals(photoBytes, registration.photos.get("photo"));
        assertFalse(registration.photos.containsKey("photo_propiska"));

        assertEquals(464, getNewNumber(api).mStatus);
        // process assigns the new number, which the next getNewNumber must return with status 200.
        String newNumber = mServer.get().getRegistrationServer().process(PHONE);
        Answer<GetNumberResponse> number = getNewNumber(api);
        assertEquals(200, number.mStatus);
        assertEquals(newNumber, number.mValue.getNewNumber());

        // Sending the form again for an already processed number is refused with 461.
        assertEquals(461, registerNewUser(api, photo).mStatus);
    }

    @Test
    public void redirectStubOpensTheRegistrationSiteAndCallsTheSupport() {
        RegisterRedirectStub activity = Robolectric.buildActivity(RegisterRedirectStub.class).setup().get();

        activity.findViewById(R.id.redirect_stub_button).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The button opens the registration server's URL through an ACTION_VIEW intent.
        assertEquals(mServer.get().getRegisterServerUrl(), site.getDataString());

        ShadowLooper.idleMainLooper(); // ButterKnife takes one click a frame
        activity.findViewById(R.id.redirect_stub_text_support).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The support text starts a dial intent, not a direct call, to the tech_number string.
        assertEquals("tel:" + activity.getString(R.string.tech_number), call.getDataString());
    }
}
