/*
 * Drives the registration screens end to end under Robolectric, from the launcher to either the
 * main screen or the new-user form. Each test starts from the preloader and types a number. It
 * then types a confirmation code handed out by the SIP test server. It pumps SIP events and
 * started services until the outcome can be checked. The checks read shared app state: the
 * AccountManager singleton, the local-contacts table and the activities queued to start. setUp
 * must grant the manifest's permissions and start the SIP service before any activity is built.
 */
package ru.torronor.torronor.presentation.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.torronor.torronor.AppRuns;
import ru.torronor.torronor.MainActivity;
import ru.torronor.torronor.PreloaderActivity;
import ru.torronor.torronor.R;
import ru.torronor.torronor.SipRuns;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.presentation.reg_new_user.RegisterNewUserActivity;
import ru.torronor.torronor.presentation.registration.regCodec.RegCodecFragment;
import ru.torronor.torronor.services.ServiceHelperTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

    /**
     * The full number the account is expected to end up with; the tests type only "900000055", so
     * the stored username must carry the leading "992" as well.
     */
    private static final String NUMBER = "992900000055";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Rule that supplies the test server; mServer.get() gives its register URL and its contact
     * server.
     */
    @Rule
    public final AppRuns.Servers mServer = new AppRuns.Servers();

    @Before
    public void setUp() throws Exception {
        // Grants every permission the manifest requests, read through GET_PERMISSIONS, so no
        // runtime prompt stands between the tests and the registration screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        SipRuns.startSipService();
    }

    /** The launcher leads a phone without an account to registration. */
    private RegistrationActivity start() {
        // A fresh install has no account, so setting up the preloader is expected to queue
        // RegistrationActivity rather than the main screen.
        Activity preloader = Robolectric.buildActivity(PreloaderActivity.class).setup().get();
        Intent next = shadowOf(preloader).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The queued intent is reused so that whatever extras the preloader put on it reach the
        // registration screen.
        return Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
    }

    private static void clickMenu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.registration_toolbar);
        // Fires the toolbar action by its id, without the menu having to be shown or tapped.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    private static void enterPhone(RegistrationActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.phone_number_edit_text)).setText(phone);
        ((CheckBox) activity.findViewById(R.id.agreement_checkbox)).setChecked(true);
        clickMenu(activity, R.id.action_set_phone);
        // Lets the SIP request for the number and its reply run before the caller checks the
        // screen.
        SipRuns.settle();
    }

    @Test
    public void aNewNumberIsConfirmedRegisteredSyncedAndLeadsToTheMainScreen() throws Exception {
        RegistrationActivity activity = start();
        enterPhone(activity, "900000055");
        // A served number moves on to the code step, shown as the RegCodecFragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(RegCodecFragment.TAG));

        // The address book is installed before the code so the sync that follows registration has
        // contacts to copy.
        ServiceHelperTest.installAddressBook();
        ((EditText) activity.findViewById(R.id.edit_code_text)).setText(SipServer.confirmationCode(NUMBER));
        // SIP events and started services are pumped twice so that work queued during the first
        // round also runs before the checks.
        SipRuns.settle();
        AppRuns.runStartedServices();
        SipRuns.settle();
        AppRuns.runStartedServices();

        assertTrue(AccountManager.getInstance().hasActiveAccount());
        assertEquals(NUMBER, AccountManager.getInstance().getAccount().getUsername());
        Cursor c = mContext.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, null, null, null, null);
        // Two rows come from the installed book: Anna's two spellings of one number merge, and the
        // contact with an empty number is dropped.
        assertEquals(2, c.getCount());
        c.close();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNumberTheOperatorDoesNotServeIsSentToNewUserRegistration() throws Exception {
        // Registration is answered with a redirect to the test register server, and the app's own
        // register URL is cleared, so any stored value afterwards can only come from that
        // redirect.
        SipServer.setRegisterRedirect(mServer.get().getRegisterServerUrl());
        Preferences.setRegisterServerUrl(mContext, null);
        RegistrationActivity activity = start();
        enterPhone(activity, "900000055");
        AppRuns.runUntil("the new-user form", () -> {
            SipRuns.settle();
            // peek leaves the intent queued, so each pass of the loop can look again without using
            // it up.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && RegisterNewUserActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The app keeps the redirect target as its register URL.
        assertEquals(mServer.get().getRegisterServerUrl(), Preferences.getRegisterServerUrl(mContext, null));
        // No confirmation code was issued, so the number never reached the code step.
        assertNull(SipServer.confirmationCode(NUMBER));
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongCodeIsToldAndAWrongNumberGoesBack() throws Exception {
        RegistrationActivity activity = start();
        // An empty number must be refused with a toast and leave no account.
        enterPhone(activity, "");
        assertNull(AccountManager.getInstance().getAccount());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        enterPhone(activity, "900000055");
        activity.findViewById(R.id.resend_code).performClick(); // a wrong code after a resend is told too
        SipRuns.settle();
        String code = SipServer.confirmationCode(NUMBER);
        ((EditText) activity.findViewById(R.id.edit_code_text)).setText(code.equals("1234") ? "4321" : "1234");
        SipRuns.settle();
        assertEquals(activity.getString(R.string.error_registration_codec_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(!AccountManager.getInstance().hasActiveAccount());

        // Going back from the code step must drop the code fragment and still leave no account.
        activity.onWrongPhoneEnter();
        SipRuns.settle();
        assertNull(AccountManager.getInstance().getAccount());
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(RegCodecFragment.TAG));
    }

    @Test
    public void aGivenNumberIsEnteredOnceHoweverOftenTheScreenResumes() throws Exception {
        // Opens the code step straight away for NUMBER, as when the screen is started with a
        // number already given.
        Intent intent = new Intent(mContext, RegistrationActivity.class)
                .putExtra(RegistrationActivity.SHOW_CODE_FRAGMENT, true).putExtra(RegistrationActivity.EXTRA_NEW_NUMBER, NUMBER);
        // Paused right after setup, so the success broadcast below arrives while the screen is not
        // resumed.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().pause();
        mContext.sendBroadcast(new Intent("ru.torronor.sip.registration.action.SUCCESS")); // none stored yet: let be
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(AccountManager.getInstance().getAccount());
        controller.resume();
        // Resuming is what is expected to create the account from the given number.
        AppRuns.runUntil("the account", () -> AccountManager.getInstance().getAccount() != null);
        long id = AccountManager.getInstance().getAccount().id;
        // A second pause and resume must not create the account again; its id stays the same.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(id, (long) AccountManager.getInstance().getAccount().id); // not made again
    }
}
