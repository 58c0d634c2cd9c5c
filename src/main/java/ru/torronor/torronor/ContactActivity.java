/*
 * Shows a profile screen for either a phone-book person or a group chat, chosen by the
 * CONTACT_IS_GROUP extra. For a person, a loader reads the joined local-contact and buddy rows.
 * fillContact then builds the phone, e-mail, address and recent-call rows from the system contacts
 * and the app provider, and offers calling, chatting and black-listing. For a group, a second
 * loader lists the participants, and the menu and rows support renaming, adding and removing
 * members, and leaving. Remote work goes through the ISipService bound in onCreate, and broadcasts
 * from the service side trigger fresh loads. The number maps, mId and the mTypeMethodGSM flag are
 * shared: the method dialogs set the flag before a number is picked, and makeCall or createChat
 * clear it afterwards.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.torronor_file_type;

import ru.torronor.torronor.api.buddies.Buddy;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.fragments.CreateGroupFragment;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.managers.NetworkManager;
import ru.torronor.torronor.managers.ScreenInfoManager;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.torronor.views.ContactDataLayout;
import ru.torronor.torronor.views.ContactLayout;
import ru.torronor.torronor.views.RecentCallLayout;
import ru.torronor.torronor.widgets.AvatarView;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Handles clicks for every action row registered in linkViews through one switch on the view id,
 * and relies on the inherited isPhonePermissionGranted and isMicPermissionGranted checks before
 * black-listing or calling.
 */
public class ContactActivity extends PermissionActivity implements View.OnClickListener {

    public static final String TAG = ContactActivity.class.getSimpleName();

    /**
     * Intent extra keys: CONTACT_IS_GROUP picks group or person mode in onCreate, and CONTACT_ID
     * gives the row id that linkViews turns into mId.
     */
    public static final String CONTACT_IS_GROUP = "contact_is_group";
    public static final String CONTACT_ID = "contact_id";
    public static final String CONTACT_NUM = "contact_num";

    /**
     * Extras giving the centre of the opening reveal in pixels; both default to 0 in
     * startAnimation, so a caller that omits them starts the circle at the top-left corner.
     */
    public static final String AVATAR_IMAGE_TOP_MARGIN = "avatar_image_top_margin";
    public static final String AVATAR_IMAGE_LEFT_MARGIN = "avatar_image_left_margin";

    /**
     * Kinds handed to each ContactDataLayout and returned through OnDataClickListener.onRootClick,
     * where they choose between the call dialogs, an e-mail intent and a map intent.
     */
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ADDRESS = 3;

    /**
     * Matches any single non-digit, so replaceAll with it keeps only the digits, e.g. "+1 (234)
     * 56" becomes "123456"; used before every buddy lookup and SIP group call.
     */
    public static final String REGEX_FOR_NUMS = "\\D";

    /**
     * Shared by the runtime permission request and the app-settings screen; onActivityResult
     * ignores it, and the permission is checked again in onResume instead.
     */
    public static final int REQUEST_PERMISSIONS = 113;

    /**
     * Durations in milliseconds; the reveal and the fades that follow it use the longer one, and
     * the slide of the scroll view and the row fades use the shorter one.
     */
    private static final int ANIMATION_DURATION = 300;
    private static final int ANIMATION_DURATION_REVEAL = 400;

    /**
     * Each loader needs its own id, because restartLoader replaces whatever loader already holds
     * that id on this activity's LoaderManager.
     */
    private static final int LOADER_ID_CONTACTS = 789;
    private static final int LOADER_ID_LOGS = 2;
    private static final int LOADER_ID_BG = 3;
    private static final int LOADER_ID_GROUP = 790;
    private static final int LOADER_ID_SHARED_FILES = 791;

    /**
     * Request code for the BuddiesActivity picker; a RESULT_OK answer with it is handed to
     * addContactToGroup.
     */
    private static final int REQUEST_CODE_CONTACTS_ACTIVITY = 2003;

    /**
     * Call-log entries whose number text contains this marker are drawn as plain phone calls; all
     * others count as Torronor calls in LogCallsLoaderListener.
     */
    public static final String CALLLOG_NOT_TORRONOR = "user=phone";

    /**
     * Maps a formatted number to an id used for GSM actions. Numbers from loader rows get their
     * buddy _id; numbers that only come from the phone book get their own digits as the value
     * (fillNumbers), until checkBuddyIfNeed or createFakeBuddy replaces that with a real buddy id.
     */
    private HashMap<String, Long> mBuddiesIdsAndNumbers;
    /**
     * Maps a formatted number to its buddy _id, filled only from the ContactLoaderListener rows;
     * Torronor chats, shared files and the Torronor number dialog read from this map.
     */
    private HashMap<String, Long> mTorronorNumsHashMap;

    private TextView freeCallTorronor;
    private TextView mRecentCalls;
    private TextView mInviteTorronor;
    private TextView freeChatTorronor;
    private TextView mShowMore;
    private TextView mContactAmount;
    private TextView mSharedFilesCount;

    private RelativeLayout mLayoutFunctionsTorronor;
    private RelativeLayout mLayoutAddContact;
    private RelativeLayout mRevealContainer;

    private LinearLayout mLayoutContacts;
    private LinearLayout mLayoutMobileInfo;
    private LinearLayout mLayoutEmailInfo;
    private LinearLayout mLayoutAddressInfo;
    private LinearLayout mLayoutRecentCalls;
    private LinearLayout mLayoutLinkTorronor;
    private LinearLayout mLayoutShowInfo;

    private View mLayoutShowMoreDividerAbove;
    private View mLayoutFunctionsTorronorDivider;
    private View mLayoutShowMoreDivider;
    private View mLayoutRecentCallsDivider;
    private View mLayoutRecentCallsDividerInside;
    private View mLayoutMobileInfoDividerInside;
    private View mLayoutEmailInfoDividerInside;

    /**
     * True while the extra phone, e-mail and address rows are shown; onPause resets it to false.
     */
    private boolean mIsExpanded;
    private boolean mIsGroupContact;
    /**
     * Set in fillContact when any loaded row has a buddy id that is not removed; it decides
     * whether the method dialogs offer a Torronor option.
     */
    private boolean mIsTorronorContact;
    /**
     * Set by the method dialogs before a number is chosen. It selects which map the number list
     * comes from and is passed to makeCall and the chat screen; makeCall and createChat reset it.
     */
    private boolean mTypeMethodGSM;
    /**
     * Set by checkBuddyIfNeed when the chosen number has a live buddy row, passed to the chat
     * screen by createChat and reset there.
     */
    private boolean mTorronorChat;

    private String mPhotoUri;
    private String mDisplayName;
    private String mNumberGroupContact;
    /**
     * Row id of the contact or group, as a string. It is set once in linkViews and used as the
     * selection argument of almost every query and service call here.
     */
    private String mId;

    private AppBarLayout mAppBarLayout;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private ImageView mPhotoView;
    private ImageView mPhotoCover;
    private ImageView mBgPreview;
    private ImageView mShowMoreIc;
    private NestedScrollView mNestedScrollView;

    /**
     * Distinct formatted numbers in phone-book order, rebuilt by fillNumbers; the first one
     * becomes the static number used for the black list.
     */
    private ArrayList<String> mFillContactArray;
    /**
     * Group participants other than the current user, rebuilt on each group load; fillContactGroup
     * draws them and addContactToGroup checks it for duplicates.
     */
    private ArrayList<CreateGroupFragment.Contact> mContactArrayList;

    /**
     * Last participant row id and number passed to a group add or remove.
     */
    private Long mContactGroupId;
    /**
     * Chat row of the group, taken from group_chat_id in the group loader; deleteChatAndLeaveGroup
     * deletes that row.
     */
    private Long mChatId;

    private SetGroupAvatarBroadcastReceiver mSetGroupAvatarBroadcastReceiver;
    private SipResultGroupContactsReceiver mSipResultGroupContactsReceiver;

    /**
     * Method-choice dialog. Its option listeners read this field when clicked, by which time
     * createChooseMethodDialog has assigned it, so they can dismiss it.
     */
    AlertDialog alert;
    /**
     * Kept once built, so checkContactPermission shows the denial dialog at most once per activity
     * instance.
     */
    private android.support.v7.app.AlertDialog permissionDialog;

    private ISipService mSipService;
    /**
     * Count of shared picture and video messages from the last shared-files load; 0 makes the
     * shared-files row show a toast instead of opening the list.
     */
    private int mSharedFiles;

    /**
     * Broadcast actions. The first wakes SipResultGroupContactsReceiver, and the extras named by
     * the add and remove keys are read from it; the last wakes SetGroupAvatarBroadcastReceiver.
     */
    public static final String BROADCAST_GROUP_MODIFY_PERMISSION = "broadcast_group_modify_permission";
    public static final String BROADCAST_GROUP_MODIFY_ADD = "broadcast_group_modify_add";
    public static final String BROADCAST_GROUP_MODIFY_REMOVE = "broadcast_group_modify_remove";
    public static final String BROADCAST_GROUP_SET_AVATAR = "broadcast_group_set_avatar_permission";

    private SupportAnimator mAnimator;

    /**
     * Static so that the static MessageReceiver can update the black-list row without an activity
     * reference; each onCreate or linkViews overwrites them with the newest screen's views.
     */
    private static TextView blackListText;
    private static ImageView blackListIc;
    /**
     * Number checked against the black list: the first number of the contact with '+' removed, or
     * "unknown" when the contact has none.
     */
    private static String number;
    /**
     * Black-list state of number, set by the add and remove actions and by MessageReceiver; the
     * black-list row's click reads it to choose add or remove.
     */
    private static boolean isInBlackList = false;
    private static Resources resources;
    /**
     * Set in onCreate and cleared by MessageReceiver after it handles one broadcast, so only the
     * first black-list broadcast after a screen opens updates the row.
     */
    private static Context context;


    /**
     * Length of the hypotenuse, used as the reveal radius. The screen diagonal is the farthest any
     * two points on screen can be apart, so the circle covers the whole screen from any centre.
     * For 1080 by 1920 it is sqrt(1166400 + 3686400), about 2203.
     */
    static float hypo(int a, int b) {
        return (float) Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        context = this;
        // The avatar receiver stays registered from here until onDestroy, while the group-result
        // receiver is registered only between onResume and onPause.
        setResult(RESULT_OK); // the chat that opened this screen stays open, unless black-listing cancels

        // The connection callback keeps mSipService; every remote action below checks it for null,
        // because binding completes later than onCreate.
        Interactions.bindSipService(this, mConnection, getPackageName());

        // Lets the layout draw under the status bar so the reveal and the collapsing header reach
        // the top edge; applied only above Lollipop.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        mSipResultGroupContactsReceiver = new SipResultGroupContactsReceiver();
        mSetGroupAvatarBroadcastReceiver = new SetGroupAvatarBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        // Both actions reach the same receiver, but its switch only acts on
        // BROADCAST_GROUP_SET_AVATAR.
        mIntentFilter.addAction("ru.torronor.torronor.services.action.SetGroupAvatar");
        mIntentFilter.addAction(BROADCAST_GROUP_SET_AVATAR);
        registerReceiver(mSetGroupAvatarBroadcastReceiver, mIntentFilter);

        if (getIntent() != null) {
            mIsGroupContact = getIntent().getBooleanExtra(CONTACT_IS_GROUP, false);

        }

        // Loaders start only on a fresh create; onResume restarts the same loaders on every resume
        // anyway, so a recreated activity is refilled there.
        if (savedInstanceState == null) {
            if (!mIsGroupContact) { //start loader for a buddy contact
                Log.w(TAG, "FILL DATA");
                // Without READ_CONTACTS no contact loader starts, and checkContactPermission shows
                // the denial dialog and disables the action rows instead.
                if (checkContactPermission()) {
                    getLoaderManager().initLoader(LOADER_ID_CONTACTS, null, new ContactLoaderListener());
                }
            } else { //start loader for a group contact
                getLoaderManager().initLoader(LOADER_ID_GROUP, null, new GroupLoaderListener());
            }

        }

        // Must follow reading mIsGroupContact, because linkViews hides the black-list row for
        // groups and needs the intent to resolve mId.
        linkViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs last so that mRevealContainer, mNestedScrollView and mAppBarLayout are already
        // linked when the posted reveal starts.
        startAnimation();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font attributes of the inflated views take effect.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void linkViews() {
        mLayoutLinkTorronor = (LinearLayout) findViewById(R.id.layout_link_torronor);
        mLayoutEmailInfo = (LinearLayout) findViewById(R.id.layout_email_info);
        mLayoutMobileInfo = (LinearLayout) findViewById(R.id.layout_phone_mobile_info);
        mLayoutAddressInfo = (LinearLayout) findViewById(R.id.layout_address_info);
        mLayoutRecentCalls = (LinearLayout) findViewById(R.id.recent_calls_layout);
        mLayoutFunctionsTorronor = (RelativeLayout) findViewById(R.id.layout_functions_torronor);
        mLayoutFunctionsTorronorDivider = findViewById(R.id.functions_torronor_divider);
        mLayoutShowMoreDivider = findViewById(R.id.show_more_divider);
        mLayoutRecentCallsDivider = findViewById(R.id.recent_calls_layout_divider);
        mLayoutRecentCallsDividerInside = findViewById(R.id.recent_calls_divider);
        mLayoutMobileInfoDividerInside = findViewById(R.id.layout_phone_mobile_info_divider_inside);
        mLayoutEmailInfoDividerInside = findViewById(R.id.layout_phone_email_info_divider_inside);
        mLayoutShowMoreDividerAbove = findViewById(R.id.layout_show_more_divider_above);
        mLayoutContacts = (LinearLayout) findViewById(R.id.layout_contact_list);
        mLayoutAddContact = (RelativeLayout) findViewById(R.id.layout_add_contact_to_group);
        blackListIc = (ImageView) findViewById(R.id.blacklist_ic);
        blackListText = (TextView) findViewById(R.id.blacklist_text);
        mShowMoreIc = (ImageView) findViewById(R.id.show_more_ic);
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mPhotoCover = (ImageView) findViewById(R.id.photo_cover);

        // A plain launch gives the id as a long extra, defaulting to 0, so mId becomes "0". A
        // launch with a data URI instead reads the first row with the app's mime type and takes
        // its DATA1 column. If that row is missing, mId stays null.
        if (getIntent().getData() == null) {
            mId = String.valueOf(getIntent().getLongExtra(CONTACT_ID, 0));
            Log.w(TAG, "mId = " + mId);
        } else {
            Uri uri = getIntent().getData();
            Log.d(TAG, getIntent().getData().toString());
            String mSelection = Data.MIMETYPE + " = ?";
            String[] mSelectionArgs = {getString(R.string.mime_type)};
            Cursor c = getContentResolver().query(uri, null, mSelection, mSelectionArgs, null);

            // Reads only the first matching row, and the cursor is closed on both paths.
            if (c != null && c.moveToFirst()) {
                Log.d(TAG, c.getString(c.getColumnIndex(Data.DATA1)));
                Log.d(TAG, c.getString(c.getColumnIndex(Data.DATA4)));
                mId = c.getString(c.getColumnIndex(Data.DATA1));
            }
            if (c != null) {
                c.close();
            }
        }

        mShowMore = (TextView) findViewById(R.id.show_more_textview);

        mCollapsingToolbarLayout = (CollapsingToolbarLayout)
                findViewById(R.id.collapsing_toolbar);

        mSharedFilesCount = (TextView) findViewById(R.id.count);
        mRecentCalls = (TextView) findViewById(R.id.recent_calls);
        mBgPreview = (ImageView) findViewById(R.id.chat_bg_preview);

        mLayoutShowInfo = (LinearLayout) findViewById(R.id.layout_show_more);
        mLayoutShowInfo.setOnClickListener(this);
        mInviteTorronor = (TextView) findViewById(R.id.invite_torronor);
        freeCallTorronor = (TextView) findViewById(R.id.free_call);
        freeChatTorronor = (TextView) findViewById(R.id.free_chat);

        findViewById(R.id.notification_text).setOnClickListener(this);
        findViewById(R.id.shared_files_text).setOnClickListener(this);
        findViewById(R.id.chat_bg_text).setOnClickListener(this);
        findViewById(R.id.blacklist_text).setOnClickListener(this);

        // Groups cannot be black-listed, so the icon, text and stub of that row are removed from
        // layout.
        if (mIsGroupContact) {
            findViewById(R.id.blacklist_text).setVisibility(View.GONE);
            findViewById(R.id.blacklist_ic).setVisibility(View.GONE);
            findViewById(R.id.blacklist_stub).setVisibility(View.GONE);
        }

        mInviteTorronor.setOnClickListener(this);
        freeCallTorronor.setOnClickListener(this);
        freeChatTorronor.setOnClickListener(this);
        mLayoutAddContact.setOnClickListener(this);

        mRevealContainer = (RelativeLayout) findViewById(R.id.reveal_container);
        mNestedScrollView = (NestedScrollView) findViewById(R.id.scroll);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);

        mContactAmount = (TextView) findViewById(R.id.layout_contact_list_amount_people);

        // Reset here because these are read before any loader has delivered: mChatId by leaving a
        // group, mSharedFiles by the shared-files click.
        mChatId = 0L;
        mSharedFiles = 0;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Stored statically for userAddedToBlackList and userRemovedFromBlackList, which run from
        // the static MessageReceiver.
        resources = getResources();
        if (!mIsGroupContact) {
            if (checkContactPermission()) {
                // restartLoader rather than initLoader, so returning from the editor or the
                // settings screen always reloads fresh rows; this is also where a newly granted
                // permission takes effect.
                getLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, new ContactLoaderListener());
            }
        } else {
            getLoaderManager().restartLoader(LOADER_ID_GROUP, null, new GroupLoaderListener());
        }
        // The background preview is reloaded on every resume, so a background changed on another
        // screen shows up on return.
        getLoaderManager().restartLoader(LOADER_ID_BG, null, new BackGroundLoaderListener());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_GROUP_MODIFY_PERMISSION);
        // Paired with the unregisterReceiver in onPause; group change results are only handled
        // while the screen is in front.
        registerReceiver(mSipResultGroupContactsReceiver, intentFilter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkContactPermission() {

        boolean isPermsGranted = false;

        // Returns false and disables the calling, chatting and black-list controls until
        // READ_CONTACTS is granted. On the first denial in this activity it also shows a dialog
        // that either opens the app settings or asks for permission again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            if (permissionDialog == null) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.permissions_was_denied)
                        .setPositiveButton(R.string.slider_dialog_pos_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openApplicationSettings();
                            }
                        })
                        .setNegativeButton(R.string.slider_dialog_neg_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                askForPermissons();
                            }

                        });
                permissionDialog = builder.create();
                permissionDialog.show();
            }

            // setEnableControl tolerates null views, because this can run from onCreate before
            // linkViews has assigned them.
            setEnableControl(false);
        } else {
            setEnableControl(true);
            isPermsGranted = true;
        }
        return isPermsGranted;
    }

    @Override
    public void openApplicationSettings() {
        // Opens this package's system details page; the result code is not handled, and onResume
        // re-checks the permission on return.
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, REQUEST_PERMISSIONS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askForPermissons() {
        // The contacts group is requested together: READ_CONTACTS, WRITE_CONTACTS and
        // GET_ACCOUNTS, only while READ_CONTACTS is still missing.
        ArrayList<String> permissons = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            permissons.add(Manifest.permission.READ_CONTACTS);
            permissons.add(Manifest.permission.WRITE_CONTACTS);
            permissons.add(Manifest.permission.GET_ACCOUNTS);
        }

        String[] items = permissons.toArray(new String[permissons.size()]);
        requestPermissions(items, REQUEST_PERMISSIONS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Collapses the toggle state so the next resume starts with the short list, turning the
        // arrow icon to match.
        mIsExpanded = false;

        mShowMoreIc.animate().rotationXBy(180);

        // Must stay balanced with the register in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mSipResultGroupContactsReceiver);
    }

    @Override
    protected void onDestroy() {
        // The contact loader exists only for person screens.
        if (!mIsGroupContact) {
            getLoaderManager().destroyLoader(LOADER_ID_CONTACTS);
        }

        // Releases the binding made in onCreate; mSipService is cleared so no later callback uses
        // the released binder.
        unbindService(mConnection);
        mSipService = null;

        // Balances the register in onCreate.
        unregisterReceiver(mSetGroupAvatarBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the BuddiesActivity picker result is handled, and only when the user actually chose
        // someone.
        if (requestCode == REQUEST_CODE_CONTACTS_ACTIVITY && resultCode == RESULT_OK) {
            addContactToGroup(data);
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy that every remote call in this activity uses.
            mSipService = ISipService.Stub.asInterface(service);

            // For a group, group info is requested as soon as the service is available; mId must
            // parse as a long here.
            if (mSipService != null && mIsGroupContact) {
                Log.w(TAG, "service not null");
                try {
                    mSipService.getGroupChatInfo(Long.parseLong(mId));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSipService = null;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Person and group screens inflate different menus, so the group-only items (avatar, name,
        // leave) never appear for a person.
        if (mIsGroupContact) {
            inflater.inflate(R.menu.menu_contact_group, menu);
        } else {
            inflater.inflate(R.menu.menu_contact, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_action_edit:
                // Editing writes to the phone book, so it waits for the contact permission; mId
                // must parse as a long.
                if (checkContactPermission()) {
                    EditContactActivity.startEditContactMode(this, Long.valueOf(mId));
                }
                break;

            case R.id.menu_action_change_group_avatar:
                Interactions.openFragmentContainerActivity(this, 3, mId, mIsGroupContact);
                break;

            case R.id.menu_action_change_group_name:
                // Renames both the local group row and the remote group, see changeGroupName.
                changeGroupName();
                break;

            case R.id.menu_action_leave_group:
                // Deletes the chat remotely and locally, removes the current user from the group
                // and closes the screen.
                deleteChatAndLeaveGroup();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_torronor:
                // Invite and free chat both open the chat-mode method dialog with no preset
                // number, so the user chooses among all of the contact's numbers.
                createChooseMethodDialog(true, null);
                break;
            case R.id.free_call:
                createChooseMethodDialog(false, null);
                break;
            case R.id.free_chat:
                createChooseMethodDialog(true, null);
                break;
            case R.id.layout_show_more:
                // Fades every row after the first of the phone, e-mail and address lists in or
                // out; the first row of each list always stays visible.
                if (mIsExpanded) {
                    Log.w(TAG, "rollup");
                    animateRollUp(1, mLayoutMobileInfo);
                    animateRollUp(1, mLayoutEmailInfo);
                    animateRollUp(1, mLayoutAddressInfo);
                    mIsExpanded = false;
                    mShowMore.setText(getText(R.string.activity_contact_layout_show_more));
                    mShowMoreIc.animate().rotationXBy(180);
                    mShowMoreIc.animate().rotationXBy(180);
                } else {
                    Log.w(TAG, "expand");
                    animateExpand(1, mLayoutMobileInfo);
                    animateExpand(1, mLayoutEmailInfo);
                    animateExpand(1, mLayoutAddressInfo);
                    mIsExpanded = true;
                    mShowMore.setText(getText(R.string.activity_contact_layout_show_less));
                    mShowMoreIc.animate().rotationXBy(-180);
                }
                break;
            case R.id.notification_text:
                Interactions.openNotificationsActivity(this, mId, mIsGroupContact);
                break;
            case R.id.shared_files_text:
                // An empty shared-files count only shows a toast. Otherwise a person's list is
                // keyed by the first buddy id in mTorronorNumsHashMap, and a group's list by mId.
                if (mSharedFiles == 0) {
                    ToastUtils.showToast(this, R.string.activity_contact_torronor_shared_empty, Toast.LENGTH_SHORT);
                } else {
                    if (!mIsGroupContact) {
                        Interactions.openFragmentContainerActivity(this, 1, String.valueOf(mTorronorNumsHashMap.values().toArray()[0]), mIsGroupContact);
                    } else {
                        Interactions.openFragmentContainerActivity(this, 1, String.valueOf(mId), mIsGroupContact);
                    }
                }
                break;
            case R.id.chat_bg_text:
                Interactions.openFragmentContainerActivity(this, 2, mId, mIsGroupContact);
                break;
            case R.id.blacklist_text:
                // The row toggles: it adds when isInBlackList is false and removes otherwise; it
                // is hidden for groups, and the group check guards it as well.
                if (!mIsGroupContact) {
                    if (!isInBlackList)
                        addUserToBlackList();
                    else
                        removeUserFromBlackList();
                }
                break;
            case R.id.layout_add_contact_to_group:
                // The chosen buddy comes back through onActivityResult and addContactToGroup.
                startActivityForResult(new Intent(this, BuddiesActivity.class), REQUEST_CODE_CONTACTS_ACTIVITY);
                break;
            default:
                break;
        }
    }

    private void removeUserFromBlackList() {
        // Does nothing without a bound service. The local flag and the row appearance change only
        // after the remote call returns without a RemoteException.
        if (mSipService != null) {
            try {
                mSipService.removeUserFromBlackList(number);
                ToastUtils.showToast(this, R.string.activity_contact_remove_from_black_list, Toast.LENGTH_LONG);
                isInBlackList = false;
                userRemovedFromBlackList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void addUserToBlackList() {
        // Set before the permission and service checks, so the caller sees a cancelled result even
        // when nothing could be black-listed.
        setResult(RESULT_CANCELED);
        if (isPhonePermissionGranted() && mSipService != null) {
            try {
                mSipService.addUserToBlackList(number);
                // Black-listing also removes the one-to-one chat with this number, both remotely
                // and from the local provider.
                deleteChat();
                ToastUtils.showToast(this, R.string.activity_contact_added_to_black_list, Toast.LENGTH_LONG);
                isInBlackList = true;
                userAddedToBlackList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, because MessageReceiver calls it; it uses the views and resources stored in the
     * static fields by the newest screen.
     */
    private static void userAddedToBlackList() {
        blackListIc.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_unblock, null));
        blackListText.setText(R.string.action_profile_remove_blacklist);
        blackListText.setTextColor(ResourcesCompat.getColor(resources, R.color.remove_from_black_list_color, null));
    }

    private static void userRemovedFromBlackList() {
        blackListIc.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_block, null));
        blackListText.setText(R.string.action_profile_add_blacklist);
        blackListText.setTextColor(ResourcesCompat.getColor(resources, R.color.not_sent_text_color, null));
    }

    private void deleteChat() {
        String mNumber = number;

        // Stays 0 when no undeleted one-to-one message from this sender exists, and the remote
        // delete is then skipped.
        long smid = 0L;

        // Only undeleted, non-group messages sent by this number count; sorting by sm_id
        // descending makes the first row the newest one.
        String mSelection = "sender=? AND (DELETED=? ) AND (group_id IS NULL)";

        String[] mSelectionArgs = {mNumber, "0"};

        Cursor cursor = getContentResolver()
                .query(DBProvider.MESSAGE_URI, new String[]{"sm_id"}, mSelection, mSelectionArgs, "sm_id DESC");

        if (cursor != null && cursor.moveToFirst()) {
            smid = cursor.getLong(cursor.getColumnIndex("sm_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // Delete the chat through the SIP service
        if (mSipService != null && smid != 0 && NetworkManager.getInstance().isConnected()) {
            try {
                // The service receives "0" in place of an empty number; the local queries below
                // keep using this substituted value too.
                mNumber = TextUtils.isEmpty(mNumber) ? "0" : mNumber;
                mSipService.deleteChat(smid, 0L, mNumber);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // The buddy is matched by the exact stored phone_number. moveToLast takes the last
        // matching row when several exist.
        mSelection = "phone_number = ?";
        String[] mSelectionArgs1 = {mNumber};

        cursor = getContentResolver()
                .query(DBProvider.BUDDY_URI, new String[]{"_id", "phone_number"}, mSelection, mSelectionArgs1, null);
        long buddyId = 0L;
        if (cursor != null && cursor.moveToLast()) {
            buddyId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // Without a buddy row the number has no chat or messages here (0 is no buddy's id)
        if (buddyId != 0) {
            getContentResolver().delete(DBProvider.CHAT_URI, "chat_buddy_id = ?", new String[]{String.valueOf(buddyId)});
            mSelection = "(buddy_from = ? OR buddy_to = ?) AND group_id IS NULL";
            String[] mSelectionArgs2 = {String.valueOf(buddyId), String.valueOf(buddyId)};
            getContentResolver().delete(DBProvider.MESSAGE_URI, mSelection, mSelectionArgs2);
        }
    }

    private void createChat(Chat chat, boolean isTorronorChat) {
        // The provider returns the new row's URI; its last path segment is the chat id, e.g.
        // .../chats/42 gives 42.
        ContentValues cv = chat.getContentValues();
        Uri uri = getContentResolver().insert(DBProvider.CHAT_URI, cv);
        long id = Long.parseLong(uri.getLastPathSegment());
        Interactions.openChatActivity(this, id, mTypeMethodGSM, isTorronorChat, null);
        // Both flags are cleared after each chat so the next action starts from the Torronor
        // default with no stale state.
        mTypeMethodGSM = false;
        mTorronorChat = false;
        Log.w(TAG, "chat id = " + id + " started with buddyId = " + chat.getBuddyId());
    }

    private void changeGroupName() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setSingleLine();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Margins and padding are raw pixel values, not density-scaled.
        lp.setMargins(64, 64, 64, 64);
        input.setPadding(64, 64, 64, 64);
        input.setLayoutParams(lp);

        // Pre-fills the current title and places the cursor at its end so the user can edit
        // instead of retyping.
        if (mCollapsingToolbarLayout != null && mCollapsingToolbarLayout.getTitle() != null) {
            input.setText(mCollapsingToolbarLayout.getTitle().toString());
            input.setSelection(mCollapsingToolbarLayout.getTitle().toString().length());
        }

        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.activity_apply_group_dialog_edit_name_postitive_var), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty names are refused with a toast. A valid name is written to the local group
                // row first and then sent to the service; if the service call fails, only the
                // local row holds the new name.
                if (!TextUtils.isEmpty(input.getText().toString())) {

                    String selection = "_id " + "= ?";
                    String id[] = {mId};
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("group_title", input.getText().toString());
                    Uri uri = DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI;
                    getContentResolver().update(uri, contentValues, selection, id);

                    dialog.cancel();
                    changeGroupNameSip(Long.valueOf(mId), input.getText().toString());
                } else {
                    ToastUtils.showToast(ContactActivity.this, R.string.activity_apply_group_dialog_edit_name_empty, Toast.LENGTH_SHORT);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.activity_apply_group_dialog_edit_name_negative_var), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();

        // Posted so focus and the soft keyboard are requested after the EditText is attached and
        // laid out in the dialog.
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        builder.show();
    }

    private void deleteChatAndLeaveGroup() {
        long smid = 0L;

        // Finds the newest undeleted message of this group, whose sm_id is passed to the remote
        // chat delete; 0 when there is none.
        String mSelection = "(group_id=? ) AND (DELETED=? )";

        String[] mSelectionArgs = {mId, "0"};

        Cursor cursor = getContentResolver()
                .query(DBProvider.MESSAGE_URI, new String[]{"sm_id"}, mSelection, mSelectionArgs, "sm_id DESC");

        if (cursor != null && cursor.moveToFirst()) {
            smid = cursor.getLong(cursor.getColumnIndex("sm_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // The current user's SIP username is the member removed from the group.
        SipProfile account = AccountManager.getInstance().getAccount();
        String num = account.getUsername();

        // Delete the chat and leave the group through the SIP service
        if (mSipService != null) {
            try {
                // The last argument of modifyAbonentsGroupChat is 0 here and in
                // deleteContactFromGroup, and 1 in addContactToGroup.
                mSipService.deleteChat(smid, Long.valueOf(mId), "0");
                mSipService.modifyAbonentsGroupChat(Long.valueOf(mId), num, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Delete the group, its participants and its chat
        String selection = "_id = ?";
        String[] selectionArgs = {mId};
        Uri uri = DBProvider.GROUP_URI;

        // The local rows are deleted even when the service is not bound, so the group disappears
        // here regardless of the remote outcome.
        getContentResolver().delete(uri, selection, selectionArgs);
        selection = "participant_group_id = ?";
        uri = DBProvider.PARTICIPANTS_URI;
        getContentResolver().delete(uri, selection, selectionArgs);

        selection = "_id = ?";
        uri = DBProvider.CHAT_URI;
        // The same one-element argument array is reused, now holding the group's chat id, which
        // the group loader supplied.
        selectionArgs[0] = String.valueOf(mChatId);
        getContentResolver().delete(uri, selection, selectionArgs);

        finish();
    }

    private void sendEmail(String data) {
        // Hands the address to any app that accepts mailto links; resolveActivity avoids starting
        // an intent nothing can handle, and a toast is shown instead.
        Uri uri = Uri.parse("mailto:" + data);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.activity_contact_no_app_to_handle_intent), Toast.LENGTH_SHORT);
        }
    }

    private void openMap(String data) {
        // Spaces become '+' for the geo query, e.g. "1 Main St" gives "geo:0,0?q=1+Main+St".
        data = data.replaceAll(" ", "+");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + data));
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.activity_contact_no_app_to_handle_intent), Toast.LENGTH_SHORT);
        }
    }

    private void createChooseNumberDialog(final boolean isChat, String num) {
        String[] arrayNums;
        // A preset number from a tapped row wins. Otherwise all numbers come from the GSM map or
        // the Torronor map, according to the method just picked.
        if (!TextUtils.isEmpty(num)) {
            arrayNums = new String[]{num};
        } else {
            if (mTypeMethodGSM) {
                arrayNums = mBuddiesIdsAndNumbers.keySet().toArray(new String[mBuddiesIdsAndNumbers.size()]);
            } else {
                arrayNums = mTorronorNumsHashMap.keySet().toArray(new String[mTorronorNumsHashMap.size()]);
            }
        }

        // With exactly one number the action runs at once with no list dialog. A chat first makes
        // sure a buddy row exists, then takes its id from the map that matches the chosen method.
        if (arrayNums.length == 1) {
            if (!isChat) {
                makeCall(arrayNums[0]);
            } else {
                checkBuddyIfNeed(String.valueOf(arrayNums[0]));
                Chat chat;
                if (mTypeMethodGSM) {
                    chat = new Chat(false, mBuddiesIdsAndNumbers.get(arrayNums[0]));
                } else {
                    chat = new Chat(false, mTorronorNumsHashMap.get(arrayNums[0]));
                }
                createChat(chat, mTorronorChat);
            }
        } else {
            // With several numbers, a list dialog is shown; DialogVarsClickListener keeps the same
            // array so the clicked index maps back to the right number.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.create();
            if (isChat) {
                builder.setItems(arrayNums, new DialogVarsClickListener(arrayNums, true));
            } else {
                builder.setItems(arrayNums, new DialogVarsClickListener(arrayNums, false));
            }
            builder.setTitle(getResources().getString(R.string.activity_contact_dialog_choose_number));

            builder.show();
        }
    }

    private void createChooseMethodDialog(final boolean isChat, final String num) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-Torronor contacts get a single GSM option; Torronor contacts also get a Torronor
        // option. Each option sets mTypeMethodGSM first, because createChooseNumberDialog reads it
        // to choose the number map.
        if (!isChat) {
            if (mIsTorronorContact) {
                View view = View.inflate(this, R.layout.choose_variants_2, null);
                TextView tv = (TextView) view.findViewById(R.id.choose_textView1);
                tv.setText(getResources().getString(R.string.activity_contact_call_via_torronor));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Torronor call: the Torronor number map is used and the service gets
                        // mTypeMethodGSM false.
                        mTypeMethodGSM = false;
                        createChooseNumberDialog(isChat, num);

                        if (alert != null)
                            alert.dismiss();
                    }
                });
                TextView tv2 = (TextView) view.findViewById(R.id.choose_textView2);
                tv2.setText(getResources().getString(R.string.activity_contact_call_via_gsm));
                tv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTypeMethodGSM = true;

                        createChooseNumberDialog(isChat, num);
                        if (alert != null)
                            alert.dismiss();
                    }
                });

                builder.setView(view);
            } else {
                View view = View.inflate(this, R.layout.choose_variants_1, null);
                TextView tv = (TextView) view.findViewById(R.id.choose_textView1);
                tv.setText(getResources().getString(R.string.activity_contact_call_via_gsm));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTypeMethodGSM = true;

                        createChooseNumberDialog(isChat, num);
                        if (alert != null)
                            alert.dismiss();
                    }
                });
                builder.setView(view);
            }
        } else {
            if (mIsTorronorContact) {
                View view = View.inflate(this, R.layout.choose_variants_2, null);
                TextView tv = (TextView) view.findViewById(R.id.choose_textView1);
                tv.setText(getResources().getString(R.string.activity_contact_message_via_torronor));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTypeMethodGSM = false;
                        createChooseNumberDialog(isChat, num);
                        if (alert != null)
                            alert.dismiss();
                    }
                });
                TextView tv2 = (TextView) view.findViewById(R.id.choose_textView2);
                tv2.setText(getResources().getString(R.string.activity_contact_message_via_gsm));
                tv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTypeMethodGSM = true;

                        createChooseNumberDialog(isChat, num);
                        if (alert != null)
                            alert.dismiss();
                    }
                });

                builder.setView(view);
            } else {
                View view = View.inflate(this, R.layout.choose_variants_1, null);
                TextView tv = (TextView) view.findViewById(R.id.choose_textView1);
                tv.setText(getResources().getString(R.string.activity_contact_message_via_gsm));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTypeMethodGSM = true;

                        createChooseNumberDialog(isChat, num);
                        if (alert != null)
                            alert.dismiss();
                    }
                });
                builder.setView(view);
            }
        }
        // Assigned before show; the option listeners read this field when clicked so they can
        // dismiss the dialog.
        alert = builder.create();
        alert.show();
    }

    private void makeCall(String num) {
        ru.torronor.sip.utils.Log.d(TAG, "makeCall");
        // Silently does nothing without a service, a number or an account.
        if (mSipService == null || num == null)
            return;

        SipProfile acc = AccountManager.getInstance().getAccount();
        if (acc == null)
            return;

        // The account id must be non-negative, and both the phone and microphone permissions must
        // be held; otherwise no call is placed, but the GSM flag is still cleared.
        Long accountToUse = acc.id;
        if (accountToUse >= 0 && isPhonePermissionGranted()) {
            try {
                if (isMicPermissionGranted()) {
                    // '+' is stripped before dialling, e.g. "+1234" is dialled as "1234".
                    mSipService.makeCall(num.replaceAll("\\+", ""), accountToUse.intValue(), mTypeMethodGSM);
                }
            } catch (RemoteException e) {
                ru.torronor.sip.utils.Log.e(TAG, "Service can't be called to make the call");
            }
        }
        mTypeMethodGSM = false;

    }

    private void createGSMMethodDialog(final boolean isChat, final String number) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] chooseVariants;

        if (isChat) {
            chooseVariants = new String[]{getResources().getString(R.string.activity_contact_message_via_gsm)};
        } else {
            chooseVariants = new String[]{getResources().getString(R.string.activity_contact_call_via_gsm)};
        }

        // The only option always means GSM. A chat ensures a buddy row and uses the id from
        // mBuddiesIdsAndNumbers, always as a non-Torronor chat.
        builder.setItems(chooseVariants, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTypeMethodGSM = true;
                if (isChat) {
                    checkBuddyIfNeed(number);
                    Chat chat = new Chat(false, mBuddiesIdsAndNumbers.get(number));

                    createChat(chat, false);
                } else {
                    makeCall(number);
                }
            }
        });
        if (isChat) {
            builder.setTitle(getResources().getString(R.string.activity_contact_choose_message_type));
        } else {
            builder.setTitle(getResources().getString(R.string.activity_contact_choose_call_type));
        }
        builder.create().show();
    }

    private void checkBuddyIfNeed(String number) {
        ContentResolver contentResolver = getContentResolver();
        String selection = "phone_number = ?";
        // Buddy rows store the number as digits only, so the lookup strips formatting from the
        // displayed number.
        String[] selectionArgs = {number.replaceAll(REGEX_FOR_NUMS, "")};

        Cursor cursor = contentResolver.query(DBProvider.BUDDY_URI, null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The found buddy id replaces any digits-only placeholder for this number, so the chat
            // is created against the real buddy row.
            mBuddiesIdsAndNumbers.put(number, cursor.getLong(cursor.getColumnIndex("_id")));
            int removed = cursor.getInt(cursor.getColumnIndex("is_removed"));
            // A removed buddy is refreshed from the matching local contact and stays marked
            // removed. The digits are concatenated straight into the selection, which is safe only
            // because they are all digits.
            if (removed == 1) {
                selection = "local_contact_number = " + number.replaceAll(REGEX_FOR_NUMS, "");
                cursor.close();
                cursor = getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, null, selection, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    Buddy buddy = Buddy.fromLocalContacts(cursor);
                    ContentValues contentValues = buddy.getContentValues();
                    contentValues.put("is_removed", true);
                    selection = "phone_number = " + number.replaceAll(REGEX_FOR_NUMS, "");
                    int count = getContentResolver().update(DBProvider.BUDDY_URI, contentValues, selection, null);
                    Log.w(TAG, "count = " + count);
                }
            } else {
                // A live buddy makes the coming chat a Torronor chat.
                mTorronorChat = true;
            }
            if (cursor != null)
                cursor.close();
        } else {
            // Without a buddy row, one is created from the local contact and marked removed, so
            // chats always have a buddy id to point at.
            createFakeBuddy(number);
        }
    }

    private void createFakeBuddy(String number) {
        ContentResolver contentResolver = getContentResolver();
        String selection = "local_contact_number = ?";
        String[] selectionArgs = {number.replaceAll(REGEX_FOR_NUMS, "")};

        // Nothing is created when no local contact has this number; the map then keeps its
        // previous value.
        Cursor cursor = contentResolver.query(DBProvider.LOCAL_CONTACT_URI, null, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {

            Buddy buddy = Buddy.fromLocalContacts(cursor);
            ContentValues contentValues = buddy.getContentValues();

            // Marked removed so that isTorronorContact and fillFunctions, which both filter on
            // is_removed = 0, do not treat this number as a Torronor user.
            contentValues.put("is_removed", true);
            Uri uri = contentResolver.insert(DBProvider.BUDDY_URI, contentValues);
            long buddyId = Long.parseLong(uri.getLastPathSegment());

            mBuddiesIdsAndNumbers.put(number, buddyId);

            cursor.close();
        }
    }

    private void fillContact(Cursor data) {
        // Both maps are rebuilt from scratch on each load, so numbers deleted elsewhere do not
        // linger.
        mBuddiesIdsAndNumbers = new HashMap<>();
        mTorronorNumsHashMap = new HashMap<>();
        while (data.moveToNext()) {

            String photoUriLocal = data.getString(data.getColumnIndex("local_contact_photo_uri"));
            String photoUriFromBuddy = data.getString(data.getColumnIndex("photo_uri"));
            // The buddy's own photo wins over the phone-book photo, e.g. an empty photo_uri falls
            // back to local_contact_photo_uri.
            mPhotoUri = TextUtils.isEmpty(photoUriFromBuddy) ? photoUriLocal : photoUriFromBuddy;

            final int color = data.getInt(data.getColumnIndex("local_contact_color"));

            if (!TextUtils.isEmpty(mPhotoUri)) {
                // URIs containing "http" are loaded through the shared Picasso from
                // AvatarDisplayUtils. A failed load or a thrown exception falls back to the
                // contact colour and stub avatar with the cover hidden.
                if (mPhotoUri.contains("http")) { // remote avatar
                    try {
                        Picasso picasso = AvatarDisplayUtils.getPicasso(this);
                        picasso.load(mPhotoUri).into(mPhotoView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // Runs asynchronously after a failed download, so it still writes
                                // to these views if the screen has been closed in the meantime.
                                mPhotoView.setBackgroundColor(color);
                                mPhotoCover.setVisibility(View.GONE);
                                mPhotoView.setImageDrawable(ContextCompat.getDrawable(ContactActivity.this, R.drawable.stub_avatar));
                            }
                        });
                    } catch (Exception e) {
                        mPhotoView.setBackgroundColor(color);
                        mPhotoCover.setVisibility(View.GONE);
                        mPhotoView.setImageDrawable(ContextCompat.getDrawable(ContactActivity.this, R.drawable.stub_avatar));
                    }
                } else {
                    // Local URIs use the default Picasso instance, fitted and cropped to the view.
                    Picasso.with(this).load(mPhotoUri).fit().centerCrop().into(mPhotoView);
                }
            } else {
                mPhotoView.setBackgroundColor(color);
                mPhotoCover.setVisibility(View.GONE);
            }
            mPhotoView.setVisibility(View.VISIBLE);

            long buddyId = data.getLong(data.getColumnIndex("_id"));
            int removed = data.getInt(data.getColumnIndex("is_removed"));
            // A row counts as Torronor only with a real buddy id and is_removed not equal to 1.
            // The flag is never reset in this method, so one qualifying load keeps it true.
            if (buddyId != 0 && removed != 1) {
                mIsTorronorContact = true;
            }

            String number = data.getString(data.getColumnIndex("phone_number"));
            if (!TextUtils.isEmpty(number)) {
                // Both maps share the formatted key, so the same number looks the same in either
                // dialog.
                mBuddiesIdsAndNumbers.put(FormatPhoneNumberUtil.getFormattedNumber(number), buddyId);
                mTorronorNumsHashMap.put(FormatPhoneNumberUtil.getFormattedNumber(number), buddyId);
            }

            // Requests buddy info for every number collected so far; because this sits inside the
            // row loop, earlier numbers are requested again on later rows.
            if (!mIsGroupContact) {
                for (String num : mBuddiesIdsAndNumbers.keySet()) {
                    ServiceHelper.getInstance().getBuddyInfo(num.replaceAll(REGEX_FOR_NUMS, ""));
                }
            }


            String nickNameLocal = data.getString(data.getColumnIndex("local_contact_nickname"));
            String nameFromBuddy = data.getString(data.getColumnIndex("nickname"));

            // The local nickname wins when non-empty; if both are null the previous mDisplayName
            // is kept.
            if (nickNameLocal != null || nameFromBuddy != null) {
                mDisplayName = TextUtils.isEmpty(nickNameLocal) ? nameFromBuddy : nickNameLocal;
            }

            mCollapsingToolbarLayout.setTitle(mDisplayName);
            mCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ActivityContactsTitleTextAppearance);
            // The two string literals are the same, so the condition always holds and both title
            // states always get the serif asset font.
            if ("beelineTadj".equals("beelineTadj")) {
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/OfficinaSerifBookC.ttf");
                mCollapsingToolbarLayout.setCollapsedTitleTypeface(tf);
                mCollapsingToolbarLayout.setExpandedTitleTypeface(tf);
            }

            // Cleared on each row so the data lists are drawn only once, by the fill calls after
            // the loop.
            mLayoutMobileInfo.removeAllViews();
            mLayoutAddressInfo.removeAllViews();
            mLayoutEmailInfo.removeAllViews();
            mLayoutShowInfo.setVisibility(View.GONE);
        }

        // Must run after the loop: fillNumbers reads mBuddiesIdsAndNumbers. fillNumbers, fillEmail
        // and fillAddress run in that order because each adjusts the shared show-more row and
        // dividers, and fillAddress makes the final correction.
        fillNumbers();
        fillRecentCalls();
        fillEmail();
        fillAddress();
        fillFunctions();

        // Depends on fillNumbers having just rebuilt mFillContactArray.
        if (mFillContactArray.size() > 0) {
            number = mFillContactArray.get(0).replaceAll("\\+", "");
        } else {
            number = "unknown";
        }

        // Asks the service for the black list; MessageReceiver reads a black_list extra and
        // updates the row for this number.
        if (isPhonePermissionGranted() && mSipService != null) {
            try {
                mSipService.getBlackList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void fillNumbers() {
        mFillContactArray = new ArrayList<>();

        String[] projection = new String[]{
                Phone.TYPE,
                Phone.NUMBER
        };

        // Reads this contact's phone numbers straight from the system contacts provider, so
        // numbers with no buddy row appear too.
        Cursor numbersCursor = getContentResolver()
                .query(Phone.CONTENT_URI, projection, Data.CONTACT_ID + " = ?", new String[]{mId}, null);

        if (numbersCursor != null) {
            while (numbersCursor.moveToNext()) {
                String mSubTypeName = getString(Phone.getTypeLabelResource(numbersCursor.getInt(numbersCursor.getColumnIndex(Phone.TYPE))));
                String number = numbersCursor.getString(numbersCursor.getColumnIndex(Phone.NUMBER));

                number = FormatPhoneNumberUtil.getFormattedNumber(number);

                // A phone-book number without a buddy keeps its own digits as the map value, e.g.
                // "+1 234" maps to 1234.
                if (!mBuddiesIdsAndNumbers.containsKey(number) && !TextUtils.isEmpty(number)) {
                    mBuddiesIdsAndNumbers.put(number, Long.valueOf(number.replaceAll(REGEX_FOR_NUMS, "")));
                }
                // Duplicates after formatting are drawn once, e.g. two entries that format to the
                // same string make one row.
                if (!mFillContactArray.contains(number)) {
                    mLayoutMobileInfo.addView(new ContactDataLayout(this, number, mSubTypeName, numbersCursor.getPosition(), TYPE_PHONE, new OnDataClickListener(), isTorronorContact(number)));
                    mFillContactArray.add(number);
                }

                Log.w(TAG, "@@@@@ = " + number);
                mLayoutMobileInfo.setVisibility(View.VISIBLE);
            }

            // The toggle appears only with more than one distinct number. The list's own
            // visibility uses the raw cursor count, so two identical numbers still show the list
            // but no toggle.
            if (mFillContactArray.size() > 1) {
                mLayoutShowInfo.setVisibility(View.VISIBLE);
                mLayoutShowMoreDividerAbove.setVisibility(View.VISIBLE);
            } else {
                mLayoutShowInfo.setVisibility(View.GONE);
                mLayoutShowMoreDividerAbove.setVisibility(View.GONE);
            }
            if (numbersCursor.getCount() == 0) {
                mLayoutMobileInfo.setVisibility(View.GONE);
            } else {
                mLayoutMobileInfo.setVisibility(View.VISIBLE);
                mLayoutShowMoreDivider.setVisibility(View.VISIBLE);
            }

            numbersCursor.close();
        }
    }

    private boolean isTorronorContact(String num) {
        String number;

        // Stored buddy numbers carry no leading '+', so "+1234" is looked up as "1234".
        if (num.startsWith("+")) {
            number = num.substring(1, num.length());
        } else {
            number = num;
        }

        // Only live buddies count: rows with is_removed other than 0 do not make a number
        // Torronor.
        String selection = "phone_number = ? AND is_removed = ?";
        String[] selectionArgs = {number, "0"};

        Cursor cursor = getContentResolver().query(DBProvider.BUDDY_URI, null, selection, selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }


    }

    private void fillEmail() {
        String[] emailProjection = new String[]{
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.DATA
        };

        Cursor emailCursor = getContentResolver()
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, Data.CONTACT_ID + " = ?", new String[]{mId}, null);
        if (emailCursor != null) {

            while (emailCursor.moveToNext()) {

                String mSubTypeName = getString(ContactsContract.CommonDataKinds.Email.getTypeLabelResource(emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))));
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                mLayoutEmailInfo.addView(new ContactDataLayout(this, email, mSubTypeName, emailCursor.getPosition(), TYPE_EMAIL, new OnDataClickListener(), false));
            }

            // More than one e-mail also needs the toggle, but a single e-mail leaves the toggle as
            // fillNumbers set it and only hides the divider above it.
            if (emailCursor.getCount() > 1) {
                mLayoutShowInfo.setVisibility(View.VISIBLE);
                mLayoutShowMoreDividerAbove.setVisibility(View.VISIBLE);

            } else {
                mLayoutShowMoreDividerAbove.setVisibility(View.GONE);

            }
            if (emailCursor.getCount() == 0) {
                mLayoutEmailInfo.setVisibility(View.GONE);
            } else {
                mLayoutShowMoreDivider.setVisibility(View.VISIBLE);
                mLayoutEmailInfo.setVisibility(View.VISIBLE);
            }

            // The divider inside the phone block separates it from the e-mail block only when both
            // are shown.
            if (emailCursor.getCount() > 0 && mLayoutMobileInfo.getVisibility() == View.VISIBLE) {
                mLayoutMobileInfoDividerInside.setVisibility(View.VISIBLE);
            }
            emailCursor.close();
        }
    }

    private void fillAddress() {
        String[] emailProjection = new String[]{
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
        };

        Cursor addressCursor = getContentResolver()
                .query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, emailProjection, Data.CONTACT_ID + " = ?", new String[]{mId}, ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        if (addressCursor != null) {
            while (addressCursor.moveToNext()) {
                int type = addressCursor.getInt(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                String mSubTypeName = getString(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabelResource(type));
                String address = addressCursor.getString(addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                mLayoutAddressInfo.addView(new ContactDataLayout(this, address, mSubTypeName, addressCursor.getPosition(), TYPE_ADDRESS, new OnDataClickListener(), false));
            }

            if (addressCursor.getCount() > 1) {
                mLayoutShowInfo.setVisibility(View.VISIBLE);
                mLayoutShowMoreDividerAbove.setVisibility(View.VISIBLE);
            } else {
                mLayoutShowMoreDividerAbove.setVisibility(View.GONE);
            }
            if (addressCursor.getCount() == 0) {
                mLayoutAddressInfo.setVisibility(View.GONE);
            } else {
                mLayoutShowMoreDivider.setVisibility(View.VISIBLE);
                mLayoutAddressInfo.setVisibility(View.VISIBLE);
            }

            if (addressCursor.getCount() > 0 && mLayoutEmailInfo.getVisibility() == View.VISIBLE) {
                mLayoutEmailInfoDividerInside.setVisibility(View.VISIBLE);
            }
            addressCursor.close();
        }

        // Earlier branches may have hidden this divider even though some list still needs the
        // toggle; the visible toggle restores it.
        if (mLayoutShowInfo.getVisibility() == View.VISIBLE) {
            mLayoutShowMoreDividerAbove.setVisibility(View.VISIBLE);
        }
    }

    private void fillFunctions() {
        String selection = "contact_id = ? AND is_removed = ?";
        String[] selectionArgs = {mId, "0"};

        Cursor cursor = getContentResolver().query(DBProvider.BUDDY_URI, null, selection, selectionArgs, null);
        // Any live buddy linked to this contact enables the Torronor functions and triggers a
        // shared-files count; with several rows the loader is simply restarted again.
        if (cursor != null && cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                Log.w(TAG, "# = " + cursor.getString(cursor.getColumnIndex("contact_id")));

                mLayoutFunctionsTorronor.setVisibility(View.VISIBLE);
                mLayoutLinkTorronor.setVisibility(View.VISIBLE);
                mLayoutFunctionsTorronorDivider.setVisibility(View.VISIBLE);

                getLoaderManager().restartLoader(LOADER_ID_SHARED_FILES, null, new SharedFilesLoaderListener());
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            mLayoutFunctionsTorronor.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the link area's space in the layout.
            mLayoutLinkTorronor.setVisibility(View.INVISIBLE);
            mLayoutFunctionsTorronorDivider.setVisibility(View.GONE);
        }
    }

    private void fillRecentCalls() {
        // Recent calls load asynchronously and fill their own rows in LogCallsLoaderListener.
        getLoaderManager().restartLoader(LOADER_ID_LOGS, null, new LogCallsLoaderListener());
    }

    private void fillContactGroup(String title, String img) {
        // Groups always show the Torronor functions block; the link and invite rows are hidden
        // again further down.
        mLayoutFunctionsTorronor.setVisibility(View.VISIBLE);
        mLayoutLinkTorronor.setVisibility(View.VISIBLE);
        mLayoutFunctionsTorronorDivider.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(img)) {
            if (img.contains("http")) { // remote avatar
                try {
                    Picasso picasso = AvatarDisplayUtils.getPicasso(this);
                    picasso.load(img).fit().centerCrop().into(mPhotoView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            mPhotoView.setBackgroundColor(ContextCompat.getColor(ContactActivity.this, R.color.primary));
                            mPhotoCover.setVisibility(View.GONE);
                            mPhotoView.setImageDrawable(ContextCompat.getDrawable(ContactActivity.this, R.drawable.stub_avatar));
                        }
                    });
                } catch (Exception e) {
                    mPhotoView.setBackgroundColor(ContextCompat.getColor(ContactActivity.this, R.color.primary));
                    mPhotoCover.setVisibility(View.GONE);
                    mPhotoView.setImageDrawable(ContextCompat.getDrawable(ContactActivity.this, R.drawable.stub_avatar));
                }
            } else {
                Picasso.with(this).load(img).fit().centerCrop().into(mPhotoView);
            }
        } else {
            mPhotoView.setBackgroundColor(ContextCompat.getColor(ContactActivity.this, R.color.primary));
            mPhotoCover.setVisibility(View.GONE);
        }
        mPhotoView.setVisibility(View.VISIBLE);

        mCollapsingToolbarLayout.setTitle(title);
        mCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ActivityContactsTitleTextAppearance);
        mLayoutContacts.setVisibility(View.VISIBLE);

        mContactAmount.setVisibility(View.VISIBLE);
        // The list excludes the current user, so one is added for the count, e.g. three other
        // members show "4" followed by the participants label.
        String amountParticipants = (mContactArrayList.size() + 1) + " " + getResources().getString(R.string.activity_apply_group_edit_text_participants);
        mContactAmount.setText(amountParticipants);

        // Rebuilt on every load, so members added or removed remotely appear after the next group
        // reload.
        mLayoutContacts.removeAllViews();
        for (CreateGroupFragment.Contact contact : mContactArrayList) {
            mLayoutContacts.addView(new ContactLayout(this, contact, new OnContactClickListener()));
        }

        mLayoutLinkTorronor.setVisibility(View.GONE);
        mInviteTorronor.setVisibility(View.GONE);

        // The group's shared-files query filters on group_id, so the Torronor number map is not
        // needed for groups.
        getLoaderManager().restartLoader(LOADER_ID_SHARED_FILES, null, new SharedFilesLoaderListener());

        final AvatarView addContactImage = (AvatarView) findViewById(R.id.item_add_contact_to_group);
        addContactImage.setColor(ContextCompat.getColor(this, R.color.activity_contact_ic_tint));

    }

    private void changeGroupNameSip(long id, String groupName) {
        if (mSipService != null) {
            try {
                mSipService.setGroupChatName(id, groupName);
            } catch (RemoteException e) {
                ToastUtils.showToast(this, getResources().getString(R.string.activity_contact_change_group_name_error_toast), Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    private void deleteContactFromGroup(long id, String number) {
        // Kept in fields. The local list is not changed here; the member disappears after the
        // service's broadcast triggers a new group info request and reload.
        mContactGroupId = id;
        mNumberGroupContact = number;
        if (mSipService != null) {
            try {
                // The service takes digits only, e.g. "+1 (234)" is sent as "1234".
                mSipService.modifyAbonentsGroupChat(Long.valueOf(mId), mNumberGroupContact.replaceAll(REGEX_FOR_NUMS, ""), 0);
            } catch (RemoteException e) {
                ToastUtils.showToast(this, getResources().getString(R.string.activity_contact_change_group_name_error_toast), Toast.LENGTH_SHORT);
                e.printStackTrace();
            }
        }
    }

    private void setEnableControl(boolean state) {
        if (mInviteTorronor != null) {
            mInviteTorronor.setEnabled(state);
        }
        if (freeCallTorronor != null) {
            freeCallTorronor.setEnabled(state);
        }
        if (freeChatTorronor != null) {
            freeChatTorronor.setEnabled(state);
        }
        if (blackListText != null) {
            blackListText.setEnabled(state);
        }
    }

    private void addContactToGroup(Intent data) {
        // Extras set by BuddiesActivity; the number must be present, because it is stripped of
        // non-digits at once.
        mContactGroupId = data.getLongExtra("BuddiesActivity.EXTRAS.contact_id", 0);
        mNumberGroupContact = data.getStringExtra("BuddiesActivity.EXTRAS.contact_number");
        mNumberGroupContact = mNumberGroupContact.replaceAll(REGEX_FOR_NUMS, "");

        Log.w(TAG, "num = " + mNumberGroupContact);

        CreateGroupFragment.Contact contact = new CreateGroupFragment.Contact(mContactGroupId, null, null, null, 0, mNumberGroupContact);

        int count = 0;
        // A duplicate is an existing participant with an equal number string; only a new number is
        // sent to the service.
        for (CreateGroupFragment.Contact contactInstance : mContactArrayList) {
            if (contactInstance.getNumber().equals(contact.getNumber())) {
                count++;
            }
        }
        if (count == 0) {
            if (mSipService != null) {
                try {
                    // The last argument 1 adds the member; a RemoteException is reported with a
                    // toast.
                    mSipService.modifyAbonentsGroupChat(Long.valueOf(mId), mNumberGroupContact, 1);
                } catch (RemoteException e) {
                    ToastUtils.showToast(this, getResources().getString(R.string.activity_contact_add_abonent_error_toast), Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
            }
        } else {
            ToastUtils.showToast(this, R.string.activity_apply_group_add_participant_already_added, Toast.LENGTH_SHORT);
        }
    }

    private void createDialogForRemoveContactFromGroup(final long id, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setNegativeButton(getResources().getString(R.string.activity_contact_dialog_delete_contact_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.activity_contact_dialog_delete_contact_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteContactFromGroup(id, number);
                dialog.cancel();
            }
        });
        builder.setMessage(getResources().getString(R.string.activity_contact_dialog_delete_contact));
        builder.show();
    }

    private void startAnimation() {

        // The centre comes from the caller's extras and the radius is the screen diagonal, so the
        // circle ends up covering the whole screen.
        final int topMargin = getIntent().getIntExtra(AVATAR_IMAGE_TOP_MARGIN, 0);
        final int leftMargin = getIntent().getIntExtra(AVATAR_IMAGE_LEFT_MARGIN, 0);
        final float finalRadius = hypo(ScreenInfoManager.getInstance().getScreenWidth(), ScreenInfoManager.getInstance().getScreenHeight());
        mRevealContainer.setVisibility(View.VISIBLE);
        // Posted so that the container has been attached and laid out before the circular reveal
        // is created on it.
        mRevealContainer.post(new Runnable() {
            @Override
            public void run() {
                mAnimator = ViewAnimationUtils.createCircularReveal(mRevealContainer, leftMargin, topMargin, 0, finalRadius);
                mAnimator.setDuration(ANIMATION_DURATION_REVEAL);
                mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                mAnimator.addListener(new SupportAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart() {
                        // The content starts one screen height below its place and slides up only
                        // after the reveal ends.
                        mNestedScrollView.setTranslationY(ScreenInfoManager.getInstance().getScreenHeight());

                    }

                    @Override
                    public void onAnimationEnd() {
                        // After the reveal, the app bar fades in and the reveal layer fades out
                        // while the content slides up to just under the photo.
                        mAppBarLayout.animate()
                                .alpha(1)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(ANIMATION_DURATION_REVEAL)
                                .start();

                        mRevealContainer.animate()
                                .alpha(0)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(ANIMATION_DURATION_REVEAL)
                                .start();

                        // The photo's height is read at the end of the reveal, when layout has
                        // given it a size.
                        int height = mPhotoView.getHeight();
                        mNestedScrollView.animate()
                                .y(height)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setDuration(ANIMATION_DURATION)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }).start();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        }
                    }

                    @Override
                    public void onAnimationCancel() {

                    }

                    @Override
                    public void onAnimationRepeat() {

                    }
                });
                mAnimator.start();
            }
        });
    }

    /**
     * Static, so it runs without an activity reference. It works only through the static fields,
     * and only while context is set, which is once per onCreate.
     */
    public static class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (context != null) {
                // The black_list extra is a ", "-separated list of numbers, and exact membership
                // of number decides the state; a missing extra would fail at split.
                isInBlackList = Arrays.asList(intent
                        .getStringExtra("black_list")
                        .split(", "))
                        .contains(number);

                if (isInBlackList) {
                    ContactActivity.userAddedToBlackList();
                } else {
                    ContactActivity.userRemovedFromBlackList();
                }
                // Cleared after one update, so later broadcasts leave the row alone until another
                // screen sets context in onCreate.
                context = null;
            }
        }
    }

    /**
     * Keeps the exact array shown in the list dialog, so the clicked index selects the number that
     * was displayed.
     */
    private class DialogVarsClickListener implements DialogInterface.OnClickListener {

        private String[] mNumList;

        private boolean mIsChat;

        private DialogVarsClickListener(String[] numList, boolean isChat) {
            mNumList = numList;
            mIsChat = isChat;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (mIsChat) {
                checkBuddyIfNeed(String.valueOf(mNumList[i]));
                Chat chat;

                if (mTypeMethodGSM) {
                    chat = new Chat(false, mBuddiesIdsAndNumbers.get(mNumList[i]));
                } else {
                    chat = new Chat(false, mTorronorNumsHashMap.get(mNumList[i]));
                }
                createChat(chat, mTorronorChat);
            } else {
                makeCall(mNumList[i]);
            }
            dialogInterface.dismiss();
        }
    }

    private class LogCallsLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            Uri uri = DBProvider.CALLLOG_URI;
            String[] projection = {
                    "number",
                    "date",
                    "type",
                    "numbertype"
            };
            // Rows for this contact come newest first; onLoadFinished shows at most five.
            String sortOrder = "date DESC";
            String selection = "contact_id = ?";
            String[] selectionArgs = {mId};

            return new CursorLoader(ContactActivity.this, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int count = 0;
            mLayoutRecentCalls.removeAllViews();
            // Stops after five rows; older calls are not shown here.
            while (data.moveToNext() && count < 5) {

                String number = data.getString(data.getColumnIndex("number"));
                // Decided from the raw text before it is reduced to digits, because the marker is
                // lost afterwards.
                boolean isTorronor = !(number.contains(CALLLOG_NOT_TORRONOR));

                // Matches SIP forms such as "\"Name\" <sip:100@host>"; group 2 is "100@host", and
                // the part before '@' leaves "100". Text that does not match is kept whole.
                Pattern p = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*@[^>]*)(?:>)?",
                        Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(number);
                if (m.matches()) {

                    number = m.group(2);
                    int indexOfDog = number.indexOf("@");
                    number = number.substring(0, indexOfDog);
                }

                // Every shown number gets a '+' and only digits, e.g. "100" becomes "+100" and "1
                // (23) 4" becomes "+1234".
                number = "+" + number.replaceAll("\\D", "");
                String time = data.getString(data.getColumnIndex("date"));
                int type = data.getInt(data.getColumnIndex("type"));
                String mSubTypeName = getString(Phone.getTypeLabelResource(data.getInt(data.getColumnIndex("numbertype"))));
                mLayoutRecentCalls.addView(new RecentCallLayout(ContactActivity.this, time, type, number, mSubTypeName, new OnDataClickListener(), isTorronor));

                count++;
            }

            // The recent-calls block is only ever made visible here, never hidden again on a later
            // empty load.
            if (count != 0) {
                mLayoutRecentCalls.setVisibility(View.VISIBLE);
                mLayoutRecentCallsDividerInside.setVisibility(View.VISIBLE);
                mRecentCalls.setVisibility(View.VISIBLE);
                mLayoutRecentCallsDivider.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    private class ContactLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            //For contact screen we need LocalContacts fields and Buddies fields
            Uri uri = DBProvider.LOCAL_PLUS_BUDDY_CONTACT_URI;
            // MAX and MIN turn the joined buddy rows into one value per group: any photo, and
            // is_removed 0 when any linked buddy is still live.
            String projection[] = {"_id",
                    "local_contact_nickname",
                    "local_contact_color",
                    "local_contact_initials",
                    "local_contact_id",
                    "local_contact_photo_uri",
                    "nickname",
                    " MAX (photo_uri) AS photo_uri",
                    " MIN (is_removed) AS is_removed",
                    "phone_number"};
            // mId is concatenated unquoted into the selection; it is a numeric row id from
            // linkViews.
            String selection = "local_contacts.local_contact_id=" + mId;

            return new CursorLoader(
                    ContactActivity.this,
                    uri,
                    projection,
                    selection,
                    null,
                    null
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            fillContact(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    private class BackGroundLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

            Uri uri;
            String selection;
            String[] projection;

            // A person's background comes from the buddy profile by contact_id, and a group's from
            // its own row.
            if (!mIsGroupContact) {
                uri = DBProvider.BUDDY_PROFILE_URI;
                selection = "contact_id = ?";
                projection = new String[]{"background"};
            } else {
                uri = DBProvider.GROUP_URI;
                selection = "_id = ?";
                projection = new String[]{"group_background"};
            }

            String[] selectionArgs = {mId};

            return new CursorLoader(
                    ContactActivity.this,
                    uri,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null && data.getCount() != 0) {
                String img = null;
                // With several rows, the last one's image wins; a null or empty value leaves the
                // preview as it was.
                while (data.moveToNext()) {
                    if (!mIsGroupContact) {
                        img = data.getString(data.getColumnIndex("background"));
                    } else {
                        img = data.getString(data.getColumnIndex("group_background"));
                    }
                }

                if (!TextUtils.isEmpty(img)) {
                    Picasso.with(ContactActivity.this).load(img).fit().centerCrop().into(mBgPreview);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    private class OnDataClickListener implements ContactDataLayout.OnDataClickListener {

        @Override
        public void onRootClick(String data, String mSubTypeName, int type, boolean isTorronor) {
            // Phone rows offer the Torronor option only for Torronor numbers; e-mail opens a mail
            // app; any other type opens a map search.
            if (type == TYPE_PHONE) {
                if (isTorronor) {
                    createChooseMethodDialog(false, data);
                } else {
                    createGSMMethodDialog(false, data);
                }
            } else if (type == TYPE_EMAIL) {
                sendEmail(data);
            } else {
                openMap(data);
            }
        }

        @Override
        public void onChatClick(String data, boolean isTorronor) {
            if (isTorronor) {
                createChooseMethodDialog(true, data);

            } else {
                createGSMMethodDialog(true, data);
            }
        }
    }

    /**
     * Hides the child at index k once its fade-out ends, so collapsed rows take no space.
     */
    private class AlphaListener implements Animator.AnimatorListener {
        private LinearLayout layout;
        private int k;

        AlphaListener(LinearLayout layout, int k) {
            this.layout = layout;
            this.k = k;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            Log.w(TAG, "k = " + k);
            layout.getChildAt(k).setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Starts at index i, so with 1 the first row stays shown; each later row is made visible at
     * alpha 0 and faded to 1, and any hide listener from a collapse is dropped.
     */
    private void animateExpand(int i, LinearLayout layout) {
        for (int k = i; k < layout.getChildCount(); k++) {
            layout.getChildAt(k).setVisibility(View.VISIBLE);
            layout.getChildAt(k).setAlpha(0);
            layout.getChildAt(k).animate()
                    .alpha(1)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null);
        }
    }

    /**
     * Fades rows from index i onwards to transparent; each fade's AlphaListener then sets that row
     * to GONE.
     */
    private void animateRollUp(int i, LinearLayout layout) {
        for (int k = i; k < layout.getChildCount(); k++) {
            layout.getChildAt(k).animate().alpha(0)
                    .setDuration(ANIMATION_DURATION)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AlphaListener(layout, k));
        }
    }

    private class OnContactClickListener implements ContactLayout.OnContactClickListener {

        @Override
        public void onContactClick(long id, String number) {
            createDialogForRemoveContactFromGroup(id, number);
        }
    }

    private class GroupLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            Uri uri = DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI;
            String[] projection = {
                    "group_photo",
                    "group_title",
                    "group_chat_id",
                    "photo_uri",
                    "nickname",
                    "phone_number",
                    "participant_buddy_number",
                    "local_contact_nickname",
                    "local_contact_number",
                    "local_contact_photo_uri",
                    "local_contact_initials",
                    "local_contact_color",
                    "participant_buddy_number"
            };

            // mId and the GROUP BY clause are concatenated into the selection, so the provider
            // returns one row per participant number for this group.
            String selection = "_id = " + mId + " GROUP BY participant_buddy_number";

            return new CursorLoader(
                    ContactActivity.this,
                    uri,
                    projection,
                    selection,
                    null,
                    null
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            String imgUri = null;
            String groupTitle = null;
            boolean isContactInGroup = false;

            // The current user's number is compared with each participant to find membership and
            // to leave the user out of the list.
            SipProfile account = AccountManager.getInstance().getAccount();
            String num = account.getUsername();

            mContactArrayList = new ArrayList<>();

            if (data != null && data.getCount() != 0) {

                Log.w(TAG, "CONTACT COUNT = " + data.getCount());
                while (data.moveToNext()) {

                    imgUri = data.getString(data.getColumnIndex("group_photo"));
                    groupTitle = data.getString(data.getColumnIndex("group_title"));
                    // The group fields repeat on every row; the values from the last row are the
                    // ones used.
                    mChatId = data.getLong(data.getColumnIndex("group_chat_id"));

                    String nicknameLocal = data.getString(data.getColumnIndex("local_contact_nickname"));
                    String avaImgUriLocal = data.getString(data.getColumnIndex("local_contact_photo_uri"));
                    String avaInitialsLocal = data.getString(data.getColumnIndex("local_contact_initials"));
                    final int avaColorLocal = data.getInt(data.getColumnIndex("local_contact_color"));
                    String buddyNumInGroup = data.getString(data.getColumnIndex("participant_buddy_number"));

                    // Numbers are compared as digits only, so "+1 234" and "1234" count as the
                    // same member.
                    if (!TextUtils.isEmpty(buddyNumInGroup) && num.replaceAll(REGEX_FOR_NUMS, "")
                            .equals(buddyNumInGroup.replaceAll(REGEX_FOR_NUMS, ""))) {
                        isContactInGroup = true;
                    }

                    String numFromBuddy = data.getString(data.getColumnIndex("phone_number"));
                    String nicknameFromBuddy = data.getString(data.getColumnIndex("nickname"));
                    String avatarImgUriFromBuddy = data.getString(data.getColumnIndex("photo_uri"));

                    // Name falls back from the local nickname to the buddy nickname to the raw
                    // participant number, and a digits-only result is shown formatted.
                    String name = TextUtils.isEmpty(nicknameLocal) ? nicknameFromBuddy : nicknameLocal;
                    String avaImgUri = TextUtils.isEmpty(avaImgUriLocal) ? avatarImgUriFromBuddy : avaImgUriLocal;
                    name = TextUtils.isEmpty(name) ? buddyNumInGroup : name;

                    String avaInitialsFinal = TextUtils.isEmpty(avaInitialsLocal) ? AvatarDisplayUtils.getInitials(name) : avaInitialsLocal;
                    name = (!TextUtils.isEmpty(name) && TextUtils.isDigitsOnly(name)) ?
                            FormatPhoneNumberUtil.getFormattedNumber(name) : name;

                    // A local colour of 0 means none was stored, so the app's primary colour is
                    // used.
                    int avatarColor = (avaColorLocal == 0) ? ContextCompat.getColor(ContactActivity.this, R.color.primary) : avaColorLocal;
                    String contactNumber = TextUtils.isEmpty(numFromBuddy) ? buddyNumInGroup : numFromBuddy;

                    CreateGroupFragment.Contact contact = new CreateGroupFragment.Contact(
                            0L,
                            name,
                            avaImgUri,
                            avaInitialsFinal,
                            avatarColor,
                            contactNumber);

                    // The list keeps only other members with a non-empty name; the current user is
                    // counted separately in fillContactGroup.
                    if (!TextUtils.isEmpty(buddyNumInGroup)
                            && !num.replaceAll(REGEX_FOR_NUMS, "")
                            .equals(buddyNumInGroup.replaceAll(REGEX_FOR_NUMS, ""))
                            && !TextUtils.isEmpty(contact.getName())) {
                        mContactArrayList.add(contact);
                    }
                }
                Log.w(TAG, "CONTACT LIST = " + mContactArrayList.size());
                fillContactGroup(groupTitle, imgUri);
            }

            // Only members may add participants, so the add row appears only when the current user
            // was found among the rows.
            if (isContactInGroup) {
                mLayoutAddContact.setVisibility(View.VISIBLE);
            } else {
                mLayoutAddContact.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    private class SetGroupAvatarBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The action name selects the handling; the SetGroupAvatar service action falls to
                // the default and is ignored.
                switch (intent.getAction()) {
                    case BROADCAST_GROUP_SET_AVATAR:

                        ServiceHelper.getInstance().setGroupAvatar(Long.parseLong(mId),
                                intent.getStringExtra("CreateGroupActivity.group_photo_uri"));

                        String selection = "_id = ?";
                        String[] selectionArgs = {mId};
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("group_photo", "file://" +
                                intent.getStringExtra("CreateGroupActivity.group_photo_uri"));
                        getContentResolver().update(DBProvider.GROUP_URI, contentValues, selection, selectionArgs);

                        getLoaderManager().restartLoader(LOADER_ID_GROUP, null, new GroupLoaderListener());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class SharedFilesLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            String[] projection = {
                    "_id",
                    "local_path",
                    "file_type",
                    "file_id"
            };

            String selection;
            if (!mIsGroupContact) {
                // The first key of the Torronor map supplies the buddy id, so the map must hold at
                // least one entry. Only picture and video messages with a local file are counted,
                // newest first.
                selection = "(buddy_to = "
                        + mTorronorNumsHashMap.get(mTorronorNumsHashMap.keySet().toArray()[0]) + " OR "
                        + "buddy_from = "
                        + mTorronorNumsHashMap.get(mTorronorNumsHashMap.keySet().toArray()[0]) + ") AND ("
                        + "file_type = "
                        + torronor_file_type.FILE_TYPE_PICTURE.swigValue() + " OR "
                        + "file_type = "
                        + torronor_file_type.FILE_TYPE_VIDEO.swigValue() + ") AND "
                        + "local_path NOT NULL";

            } else {
                selection = "group_id = " + mId + " AND ("
                        + "file_type = "
                        + torronor_file_type.FILE_TYPE_PICTURE.swigValue() + " OR "
                        + "file_type = "
                        + torronor_file_type.FILE_TYPE_VIDEO.swigValue() + ") AND "
                        + "local_path NOT NULL";
            }

            return new CursorLoader(
                    ContactActivity.this,
                    DBProvider.SHARED_MESSAGES_URI,
                    projection,
                    selection,
                    null,
                    "date DESC"
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // The count label shows "0" for a null cursor, and mSharedFiles then keeps its
            // previous value.
            mSharedFilesCount.setText((data != null) ? String.valueOf(data.getCount()) : "0");

            if (data != null) {
                mSharedFiles = data.getCount();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    private class SipResultGroupContactsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The add and remove results are only logged. Either way, group info is requested
                // again so the member list can refresh.
                long resultAdd = intent.getLongExtra(BROADCAST_GROUP_MODIFY_ADD, 0);
                if (resultAdd != 0) {
                    Log.w(TAG, "asfert result Add != 0");
                }

                long resultRemove = intent.getLongExtra(BROADCAST_GROUP_MODIFY_REMOVE, 0);
                if (resultRemove != 0) {
                    Log.w(TAG, "asfert result remove != 0");
                }

                if (mSipService != null) {
                    try {
                        mSipService.getGroupChatInfo(Long.parseLong(mId));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

}
