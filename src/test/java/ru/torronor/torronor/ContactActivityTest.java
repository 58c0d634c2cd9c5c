package ru.torronor.torronor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.SipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import retrofit.mime.TypedByteArray;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;
import ru.torronor.stubs.server.OperatorServer;
import ru.torronor.sip.utils.CallLogHelper;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.services.ServiceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private static final String ME = "992900000001";
    private static final String ANNA = "992901112233";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private OperatorServer mServer;
    private AddressBook mBook;
    private ISipService mService;
    private SipProfile mAccount;
    private long mAnna;

    @Before
    public void setUp() throws Exception {
        mServer = OperatorServer.start();
        mServer.applyTo(mContext);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.USE_SIP,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        mBook = AddressBook.install();
        mAnna = mBook.add("Anna Petrova", Phone.CONTENT_ITEM_TYPE, "+992 93 555 44 33",
                Phone.CONTENT_ITEM_TYPE, "+992 90 111-22-33", Email.CONTENT_ITEM_TYPE, "anna@mail.tj",
                StructuredPostal.CONTENT_ITEM_TYPE, "Rudaki 10, Dushanbe");
        ServiceHelper.getInstance().syncBook(true);
        AppRuns.runStartedServices();
        mService = SipRuns.startSipService();
        mAccount = SipRuns.registeredAccount(mService, ME);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private ActivityController<ContactActivity> openContact(long id) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        Interactions.openContact(list, id, 100, 50, false);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ContactActivity.class, intent).setup();
    }

    @Test
    public void aSyncedContactShowsItsDataRecentCallsAndTheAppBlock() throws Exception {
        RetrofitInterfaceManager.getInstance().getContactInterface()
                .registerMe(ANNA, "Anna", new TypedByteArray("image/jpeg", new byte[]{1, 2}));
        SipServer.sendMessage(ANNA, "hi");
        SipRuns.settle();
        mContext.getContentResolver().insert(DBProvider.CALLLOG_URI,
                CallLogHelper.logValuesForMissedCall(mContext, "<sip:" + ANNA + "@sip.torronor.ru>"));

        ActivityController<ContactActivity> controller = openContact(mAnna);
        ContactActivity activity = controller.get();
        LinearLayout calls = activity.findViewById(R.id.recent_calls_layout);
        AppRuns.runUntil("recent calls", () -> calls.getChildCount() > 0);
        AppRuns.runStartedServices();
        controller.pause().resume();
        AppRuns.runUntil("app block", () -> activity.findViewById(R.id.layout_functions_torronor).isShown());

        assertEquals("Anna Petrova", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertEquals("992935554433 992901112233", texts(activity, R.id.layout_phone_mobile_info, R.id.layout_data_data));
        assertEquals("anna@mail.tj", texts(activity, R.id.layout_email_info, R.id.layout_data_data));
        assertEquals("Rudaki 10, Dushanbe", texts(activity, R.id.layout_address_info, R.id.layout_data_data));
        assertEquals("+992901112233", texts(activity, R.id.recent_calls_layout, R.id.recent_phone_number));
        assertEquals("Missed", texts(activity, R.id.recent_calls_layout, R.id.recent_call_type));
        assertTrue(activity.findViewById(R.id.free_call).isShown());
        assertEquals(0f, activity.findViewById(R.id.reveal_container).getAlpha(), 0f);
    }

    private static String texts(Activity activity, int list, int text) {
        LinearLayout layout = activity.findViewById(list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.append(i > 0 ? " " : "").append(((TextView) layout.getChildAt(i).findViewById(text)).getText());
        }
        return texts.toString();
    }
}
