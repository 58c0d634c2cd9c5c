/*
 * Drives SettingsActivity and the screens it opens: sort order, language, chat download networks,
 * terms, the support call, and the two ways of leaving the account. Activities started from any
 * screen are read from the application's shadow. started checks each one's target, and open builds
 * that screen from its intent as Android would. Choices are checked in shared preferences and
 * through Preferences. The account tests start SipService and count database rows through
 * AppRuns.rows.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.torronor.torronor.AppRuns.rows;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static final String ME = "992900000011";

    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh settings screen on each call, taken through to resumed.
     */
    private ActivityController<SettingsActivity> settings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(mApp, SettingsActivity.class)).setup();
    }

    /**
     * Consumes the next started intent and fails unless it targets the given screen.
     */
    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen that was started last, as Android creates it from its intent. */
    private <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void theSortOrderIsSavedAndTheSettingsOpenAgain() {
        settings().get().findViewById(R.id.settings_sort).performClick();
        SortActivity sort = open(SortActivity.class);
        assertEquals("Sort order", title(sort));
        // Each choice saves its order at once under prefs.sort_order. The English choice stores en
        // and the Tajik one stores ru.
        sort.findViewById(R.id.language_english).performClick();
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(mApp).getString("prefs.sort_order", null));
        // The English choice also starts SettingsActivity again, which is consumed here before the
        // next tap.
        started(SettingsActivity.class);
        sort.findViewById(R.id.language_tajik).performClick();
        assertEquals("ru", PreferenceManager.getDefaultSharedPreferences(mApp).getString("prefs.sort_order", null));
    }

    @Test
    public void aChosenLanguageChangesTheTextsOfTheScreensOpenedAfter() {
        // Two passes, Russian then English, each with the expected settings title and language-row
        // label. mApp.getString checks that the application's own resources switched too, not only
        // the newly opened screen.
        for (String[] choice : new String[][] {{"ru", "Настройки", "Язык"}, {"en", "Settings", "Language"}}) {
            settings().get().findViewById(R.id.settings_language_block).performClick();
            LanguageActivity language = open(LanguageActivity.class);
            // The choice finishes LanguageActivity and starts SettingsActivity, which is opened
            // from that intent.
            language.findViewById(choice[0].equals("ru") ? R.id.language_russian : R.id.language_english).performClick();
            assertTrue(language.isFinishing());
            SettingsActivity settings = open(SettingsActivity.class);
            assertEquals(choice[1], title(settings));
            // The language row's first child holds its label.
            ViewGroup row = (ViewGroup) settings.findViewById(R.id.settings_language_block);
            assertEquals(choice[2], ((TextView) row.getChildAt(0)).getText().toString());
            assertEquals(choice[0], Preferences.getPrefLanguage(mApp));
            assertEquals(choice[1], mApp.getString(R.string.activity_profile_settings));
        }
    }

    @Test
    public void chatSettingsChooseTheNetworksFilesDownloadOn() {
        settings().get().findViewById(R.id.settings_chat).performClick();
        ChatSettingsActivity chat = open(ChatSettingsActivity.class);
        CheckBox wifi = (CheckBox) chat.findViewById(R.id.chat_settings_wifi);
        CheckBox mobile = (CheckBox) chat.findViewById(R.id.chat_settings_mobile);
        // Both networks start out checked.
        assertTrue(wifi.isChecked() && mobile.isChecked());
        // Unchecking mobile leaves {wifi}, then unchecking wifi leaves an empty set, then checking
        // mobile gives {mobile}.
        mobile.performClick();
        assertEquals(Collections.singleton("wifi"), Preferences.getPrefNetworkType(mApp));
        wifi.performClick();
        assertTrue(Preferences.getPrefNetworkType(mApp).isEmpty());
        mobile.performClick();
        assertEquals(Collections.singleton("mobile"), Preferences.getPrefNetworkType(mApp));

        // A new screen reads the stored set and shows wifi unchecked. Checking wifi with mobile
        // already on stores the single value all, not both names.
        chat = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        assertFalse(((CheckBox) chat.findViewById(R.id.chat_settings_wifi)).isChecked());
        ((CheckBox) chat.findViewById(R.id.chat_settings_wifi)).performClick();
        assertEquals(Collections.singleton("all"), Preferences.getPrefNetworkType(mApp));
    }

    @Test
    public void termsOfUseOpenAndTheSupportNumberIsDialledOnceTheMicIsAllowed() {
        SettingsActivity settings = settings().get();
        // The terms row starts a VIEW intent for an external page.
        settings.findViewById(R.id.settings_term_of_use_block).performClick();
        Intent terms = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://en.wikipedia.org/wiki/Terms_of_service", terms.getDataString());

        // Without RECORD_AUDIO the support row asks for that permission with request code 222 and
        // dials nothing. Once it is granted, a second tap starts ACTION_DIAL with the tech_number
        // resource.
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        settings.findViewById(R.id.settings_tech_call).performClick();
        assertEquals(222, shadowOf(settings).getLastRequestedPermission().requestCode);
        assertFalse(Intent.ACTION_DIAL.equals(shadowOf(mApp).getNextStartedActivity().getAction()));
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        settings.findViewById(R.id.settings_tech_call).performClick();
        Intent dial = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + mApp.getString(R.string.tech_number), dial.getDataString());
    }

    @Test
    public void removeAccountAndLogOutEachEndOnRegistrationWithTheDatabaseEmpty() throws Exception {
        ISipService service = SipRuns.startSipService();
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        // Runs once with remove-account and once with log-out, registering ME again each time. The
        // counts of 1 on the second pass show that the first pass left no message or chat behind.
        for (int block : new int[] {R.id.settings_remove_account_block, R.id.settings_logout_block}) {
            SipRuns.registeredAccount(service, ME);
            SipServer.sendMessage("992900000012", "hi");
            SipRuns.settle();
            assertEquals(1, rows(DBProvider.MESSAGE_URI, null));
            assertEquals(1, rows(DBProvider.CHAT_URI, null)); // one chat, also after signing in again
            ActivityController<SettingsActivity> settings = settings();
            SipRuns.settle();
            settings.get().findViewById(block).performClick();
            SipRuns.settle();
            // The settings screen is torn down, and then PreloaderActivity must route to
            // RegistrationActivity.
            settings.pause().stop().destroy();

            open(PreloaderActivity.class);
            started(RegistrationActivity.class);
            // The account, message, chat and buddy tables must all be empty, and the uri string
            // names any table that is not.
            for (Uri uri : new Uri[] {DBProvider.ACCOUNT_URI, DBProvider.MESSAGE_URI, DBProvider.CHAT_URI, DBProvider.BUDDY_URI}) {
                assertEquals(uri.toString(), 0, rows(uri, null));
            }
        }
    }

    @Test
    public void aLogOutTheServerRefusesShowsTheErrorAndKeepsTheAccount() {
        SipRuns.startSipService();
        shadowOf(mApp).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.READ_PHONE_STATE);
        // a number the server has not confirmed yet
        mApp.getContentResolver().insert(DBProvider.ACCOUNT_URI, new SipProfile(ME, "pass").getDbContentValues());
        SipRuns.settle();
        SettingsActivity settings = settings().get();
        SipRuns.settle();
        // The server refuses to log out the unconfirmed account, so the error toast shows, no
        // screen starts and the account row stays.
        settings.findViewById(R.id.settings_logout_block).performClick();
        SipRuns.settle();
        assertEquals(mApp.getString(R.string.settings_remove_account_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        assertEquals(1, rows(DBProvider.ACCOUNT_URI, null));
    }
}
