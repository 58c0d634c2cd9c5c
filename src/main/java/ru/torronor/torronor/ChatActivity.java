/*
 * Runs one chat screen, for either a one-to-one conversation or a group, on top of a content
 * provider (DBProvider) and a bound ISipService. Data arrives through chained loaders: the chat
 * row starts the chat-info and participant loaders, and the participant loader then starts the
 * message, upload, not-sent and background loaders. The message loader cannot be built before
 * mParticipants holds its first entry, so this order matters. Text and files go out through the
 * SIP service. The audio, download and upload services are bound so that ChatAdapter can play,
 * fetch and show progress for attachments. Broadcast receivers feed the online status and typing
 * dots in the toolbar subtitle. Forwarding, sharing, multiselect deletion and the context menu all
 * work on SipMessage objects built from the adapter's cursor.
 */
package ru.torronor.torronor;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.torronor_file_type;
import org.pjsip.pjsua.torronor_message_status;

import ru.torronor.torronor.adapters.ChatAdapter;
import ru.torronor.torronor.adapters.decorators.ChatItemDecorator;
import ru.torronor.torronor.api.buddies.Buddy;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.forward_activity.ForwardActivityPresenterImpl;
import ru.torronor.torronor.fragments.AttachmentFragment;
import ru.torronor.torronor.fragments.AudioRecordFragment;
import ru.torronor.torronor.fragments.MessageInfoFragment;
import ru.torronor.torronor.fragments.StickersFragment;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.managers.NetworkManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.services.AudioPlayService;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.services.download.DownloadFileService;
import ru.torronor.torronor.services.upload.UploadFileService;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.CircleImageTransformer;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.MyAnimationUtils;
import ru.torronor.torronor.utils.PermissionUtils;
import ru.torronor.torronor.utils.PlatformVersionUtils;
import ru.torronor.torronor.utils.TimeUtils;
import ru.torronor.torronor.utils.ToastUtils;
import ru.torronor.torronor.utils.UIUtils;
import ru.torronor.torronor.views.LeftSwipingRecyclerView;
import ru.torronor.sip.api.MessageFile;
import ru.torronor.sip.api.SipMessage;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.ISipService;

/**
 * The implemented callbacks connect the helper fragments and the adapter back to this screen.
 * AudioRecordFragment hands finished recordings to onAudioRecordingDone. The attachment picker
 * delivers media, location, file and contact results through the onXxxLoaded methods. ChatAdapter
 * calls resendMessage, resendMessageWithFile and downloadFile. StickersFragment reports the tapped
 * sticker position. Every one of these paths ends in sendMessage or sendMessageWithFile.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener,
        AudioRecordFragment.AudioRecorderCallbacks,
        AttachmentFragment.OnContentLoaderListener,
        ChatAdapter.ResendMessageInterface,
        ChatAdapter.FileDownloader,
        StickersFragment.OnStickerClick {

    public static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Key in mBundle (not an intent extra read here). The participant loader stores the contact id
     * of the last participant row under it, and BackGroundLoaderListener reads it to pick the
     * buddy profile background.
     */
    public static final String EXTRA_BUDDY_ID = "ChatActivity.EXTRAS.buddy_id";
    /**
     * Read once in onCreate into mId, with a default of 0. That id builds the chat-row URI, marks
     * the active chat in Preferences and serves as the notification id cancelled in onResume.
     */
    public static final String EXTRA_CHAT_ID = "ChatActivity.EXTRAS.chat_id";
    /**
     * Boolean extra read into mChatTypeTorronor. When true it enables the long-press GSM dialog on
     * the send button and offers both call routes in createChooseMethodDialog.
     */
    public static final String EXTRA_TYPE = "ChatActivity.EXTRAS.type";
    /**
     * Long extra on the status broadcast holding a last-seen time in milliseconds. The value 0 is
     * shown as online, and any other value is formatted through TimeUtils into the offline text.
     */
    public static final String EXTRA_STATUS = "ChatActivity.EXTRAS.status";
    /**
     * Int extra on the typing broadcast. The value 1 starts the dot animation, and any other value
     * stops it and restores statusBarText.
     */
    public static final String EXTRA_TYPING = "ChatActivity.EXTRAS.typing";
    /**
     * String extra naming the typist. The number is taken from between the first ':' and the first
     * '@', so "a:123@b" yields "123". That number is then matched against participant phone
     * numbers.
     */
    public static final String EXTRA_CONTACT_TYPING = "ChatActivity.EXTRAS.contact_typing";
    /**
     * These status strings match the status column. The not-sent loader selects by them.
     */
    public static final String EXTRA_MESSAGE_STATUS_UNKNOWN = "0";
    public static final String EXTRA_MESSAGE_STATUS_NOT_DELIVERED = "3";
    public static final String EXTRA_MESSAGE_STATUS_NOT_SENDED = "5";
    /**
     * String extra kept in forwardMessage until the chat-info load finishes and canSend() holds.
     * forwardMessage(String) then sends it as plain text or as a file, depending on how it parses.
     */
    public static final String EXTRA_FORWARD_MESSAGE = "ChatActivity.EXTRAS.forward_message";
    /**
     * Boolean extra that seeds mFirstMessageViaGSM and switches the input hint to the GSM hint.
     * The first one-to-one send then passes true as the GSM flag.
     */
    public static final String EXTRA_FIRST_MESSAGE_VIA_GSM = "ChatActivity.EXTRAS.first_message_via_gsm";
    /**
     * Loader ids for one ChatContentLoaderListener and one BackGroundLoaderListener. Only
     * LOADER_ID_CHAT is started directly. The others are started from onLoadFinished as their
     * inputs become available.
     */
    private static final int LOADER_ID_CHAT = 1;
    private static final int LOADER_ID_MESSAGES = 2;
    private static final int LOADER_ID_PARTICIPANTS = 3;
    private static final int LOADER_ID_BACKGROUND = 4;
    private static final int LOADER_ID_CHAT_INFO = 5;
    private static final int LOADER_ID_UPLOAD = 6;
    private static final int LOADER_ID_NOT_SEND_MESSAGES = 7;
    /**
     * Used only as the intent action that registerStatusReceiver filters on for mReceiver.
     */
    public static final String STATUS_BROADCAST_PERMISSION = "ChatActivity.broadcast.permission";
    /**
     * Used only as the intent action that registerTypingReceiver filters on for typingReceiver.
     */
    public static final String TYPING_BROADCAST_PERMISSION = "ChatActivity.broadcast.typing";
    /**
     * Static, and reassigned on every share that must wait for a download. Only the most recent
     * observer and listener pair is held. setObserversToNull clears only downloadFileObserver.
     * Each forward that waits for a download keeps its own listener, with an observer of its own,
     * in fileForwardDownloaderListeners until its file is downloaded.
     */
    public static FileDownloaderListener fileDownloaderListener;
    public static final List<FileForwardDownloaderListener> fileForwardDownloaderListeners = new ArrayList<>();

    /**
     * Set in sendContent together with fileDownloaderListener, which registers itself on it.
     * Calling fileDownloaded() on it makes that listener start the share chooser.
     * setObserversToNull clears it.
     */
    public static DownloadFileObserver downloadFileObserver;
    private View mAttach;
    private View mSmileIcon;
    private EditText mMessageEditText;
    private ImageView mBackgroundView;
    private BroadcastReceiver mReceiver;
    /**
     * Becomes true on the first text change after an idle period and goes back to false when the
     * debounce timer fires or in onPause. As a result, only one typing=1 notification goes out per
     * burst of keystrokes.
     */
    private boolean isTypingNow = false;
    /**
     * Last status or member-count text shown in the subtitle. The typing receivers restore it when
     * typing stops, and onPause blanks it.
     */
    private String statusBarText = "";
    private BroadcastReceiver typingReceiver;
    /**
     * Created with the activity on the main thread, so the dot-animation runnables posted to it
     * update the toolbar on the UI thread.
     */
    private Handler typingHandler = new Handler();
    /**
     * One reused runnable for group chats. typingReceiver swaps the shown name in with setStr
     * before each post, so only one name is ever displayed at a time.
     */
    private TypingTask namedTypingTask = new TypingTask("");
    /**
     * Cycles the subtitle dots ".", "..", "..." once a second and reposts itself indefinitely.
     * Only removeCallbacks in typingReceiver and onDestroy stop it. dotCount goes 1, 2, 3, then
     * back to 0, so the fourth run shows "." again.
     */
    private Runnable dotAnimTask = new Runnable() {

        int dotCount = 0;
        String dots = ".";

        @Override
        public void run() {

            dotCount++;

            switch (dotCount) {
                case 1:
                    dots = ".";
                    break;
                case 2:
                    dots = "..";
                    break;
                case 3:
                    dots = "...";
                    dotCount = 0;
                    break;
            }

            // The two leading spaces match the other subtitle calls, which pad the text away from
            // the toolbar logo.
            setActionBarSubtitle("  " + getResources().getString(R.string.activity_chat_typing) + dots);
            typingHandler.postDelayed(this, 1000);
        }

    };
    /**
     * Replaced on every text change because a java.util.Timer cannot schedule again once
     * cancelled. Its task runs on the timer's own thread, not the UI thread.
     */
    private Timer typingTimer = new Timer();
    private ServiceConnection mServiceConnection;
    /**
     * Set when mConnection connects and cleared on disconnect or in onDestroy. Every send, delete,
     * typing and subscribe path checks it for null first and otherwise does nothing, except
     * leaveChat, which also returns early.
     */
    private ISipService mSipService;
    /**
     * Passed as the GSM flag only on one-to-one text sends. When mChatTypeTorronor is true it is
     * switched back off after one such send or after a file attempt.
     */
    private boolean mFirstMessageViaGSM;
    private boolean mChatTypeTorronor;
    /**
     * Chat row id from EXTRA_CHAT_ID. It is also cast to int as the notification id cancelled in
     * onResume.
     */
    private long mId;
    /**
     * Stays null until LOADER_ID_CHAT delivers a row. Several menu, delete and loader paths
     * dereference it, so they only make sense after that load.
     */
    private Chat mChat;
    private ChatAdapter mChatAdapter;
    private LeftSwipingRecyclerView mRecyclerView;
    private View mEditPanel;
    private Menu mMenu;
    private ServiceConnection mDownloadServiceConnection;
    /**
     * Argument bundle for LOADER_ID_BACKGROUND. It holds only EXTRA_BUDDY_ID, filled during the
     * participant load.
     */
    private Bundle mBundle;
    private Handler mHandler = new Handler();
    /**
     * Rebuilt on each participant load. For one-to-one chats entry 0 is the other party, and its
     * phone number and id drive sends, typing, read receipts and the message query. Many paths
     * call get(0), so they assume this list has been filled.
     */
    private ArrayList<Buddy> mParticipants = new ArrayList<>();
    private ChatContentLoaderListener mChatContentLoaderListener;
    private AlertDialog alertDialog;
    private LinearLayout mDeleteChatPlugContainer;
    /**
     * Background URI last applied to mBackgroundView. BackGroundLoaderListener compares new
     * results against it so an unchanged background is not reloaded.
     */
    private String mImageUri;
    /**
     * Phone number of the other party, read from the chat-info load (one-to-one only). Calls, the
     * presence subscribe and unsubscribe, and deleteChat use it. deleteChat turns an empty value
     * into "0".
     */
    private String mNumber;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    /**
     * The single message picked through the context-menu forward. onActivityResult always clears
     * it after the chat picker returns, whether or not a target was chosen.
     */
    private SipMessage mCurrentMessage;
    private ActionMode mActionMode;
    private MyActionModeCallback mActionModeCallback = new MyActionModeCallback();
    private View mActionItems;
    private View mSendMessage;
    private ChatAdapter.OnSelectionChangeListener mSelectionChangeListener = new ChatAdapter.OnSelectionChangeListener() {
        @Override
        public void onSelectionChanged(int count) {
            if (mActionMode != null) {
                mActionMode.setTitle(getString(R.string.selected_count, count));
            }
        }
    };
    private ServiceConnection mUploadServiceConnection;
    /**
     * The upload service announces its start on a local broadcast. Binding on that signal connects
     * the adapter to a service that has only just started.
     */
    private BroadcastReceiver mUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bindUploadFileService();
        }
    };
    /**
     * Connection to the SIP service, bound in onResume and unbound in onPause, so mSipService is
     * only usable between those two calls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSipService = ISipService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSipService = null;
        }
    };
    /**
     * A field rather than an inline object so a strong reference stays alive, because Picasso
     * holds Targets only weakly. When the bitmap arrives it becomes the toolbar logo, and the logo
     * view is then made to open the profile.
     */
    private Target mAvatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Toolbar ab = (Toolbar) findViewById(R.id.main_toolbar);
            if (ab != null) {
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                ab.setLogo(bd);
                // The logo view only exists after setLogo, so it is looked up after the drawable
                // is set.
                View logoView = getToolbarLogoIcon(ab);
                logoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToProfile();
                    }
                });
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.e("Picasso", "Bitmap load failed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    private IBinder mUploadBinder;
    /**
     * True when the current account's username appears among the group's participant numbers. It
     * drives the leave-chat menu item and the delete-chat banner.
     */
    private boolean mInGroup;
    /**
     * Pending text, URI or path from EXTRA_FORWARD_MESSAGE. It is set back to null right after the
     * first send attempt so a later chat-info reload does not send it again.
     */
    private String forwardMessage;
    /**
     * Built and shown only once per activity instance. Later checkPermission calls while the
     * permission is still missing return false without showing another dialog.
     */
    private android.support.v7.app.AlertDialog permissionDialog;
    /**
     * Messages selected in multiselect mode and waiting for a forward target.
     * forwardMessage(Intent) uses it when mCurrentMessage is null. Only the keys are read.
     */
    private HashMap<SipMessage, Boolean> currentForwardMap;
    public static final int IMAGE_FILE_TYPE = 2;
    public static final int BIN_FILE_TYPE = 1;
    public static final int AUDIO_FILE_TYPE = 3;
    public static final int VIDEO_FILE_TYPE = 4;
    public static final int REQUEST_STORAGE_MICROPHONE = 114;
    public static final int REQUEST_CODE_CHATS_BUDDIES = 305;

    public static final int REQUEST_STORAGE_DOWNLOAD = 115;
    public static final int REQUEST_PROFILE_ACTIONS = 306;
    public static final int REQUEST_SIP_PERMISSIONS = 333;

    /**
     * Toolbar has no getter for its logo view, so this method finds the view by content
     * description. If the toolbar has no logo description, it sets a temporary one, searches for
     * views carrying that text and then resets the description to null. It returns the first
     * match, or null when nothing matches.
     */
    public static View getToolbarLogoIcon(Toolbar toolbar) {
        //check if contentDescription previously was set
        boolean hadNoContentDescription = TextUtils.isEmpty(toolbar.getLogoDescription());
        String contentDescription = String.valueOf(!hadNoContentDescription ? toolbar.getLogoDescription() : "logoContentDescription");
        toolbar.setLogoDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<View>();
        //find the view based on it's content description, set programatically or with android:contentDescription
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View logoIcon = null;
        if (potentialViews.size() > 0) {
            logoIcon = potentialViews.get(0);
        }
        //Restore previous contentDescription
        if (hadNoContentDescription)    toolbar.setLogoDescription(null);
        return logoIcon;
    }

    /**
     * Drops only the static download observer. fileDownloaderListener and the forward listener
     * list keep their references.
     */
    public static void setObserversToNull(){
        downloadFileObserver = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The setup order matters: views and the adapter are ready before the first loader starts
        // at the end. Service connections are created here and bound later, in onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        setupActionBar();
        setActionBarTitle("");

        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // Shows online or last-seen status for one-to-one chats. Group chats keep the member-count
        // subtitle set by the participant load, and so does any broadcast that arrives before
        // mChat is known.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null) {

                    long date = intent.getLongExtra(EXTRA_STATUS, 0);

                    if (mChat == null || mChat.isGroup()) return;

                    String status = "";

                    if (date != 0) {

                        String tmp = TimeUtils.convertMillisToUsableFormat(date, ChatActivity.this);

                        // The offline text is normally the full formatted string. When TimeUtils
                        // returns the "just now" text, everything from the last space onward is
                        // cut off. For example, a formatted "A B C" becomes "A B".
                        if (!tmp.equals(getResources().getString(R.string.item_contact_chats_just_now_received))) {

                            status = getResources().getString(R.string.status_offline, tmp);

                        } else {

                            String title = getResources().getString(R.string.status_offline, tmp);
                            status = title.substring(0, title.lastIndexOf(" "));

                        }

                    } else {

                        status = getResources().getString(R.string.status_online);

                    }

                    if (status == null) {
                        status = "";
                    }

                    setActionBarSubtitle("  " + status);
                    statusBarText = status;


                }
            }
        };

        // Shows who is typing in the subtitle. One-to-one chats show plain dots for the single
        // peer only. Group chats prefix the dots with the typing member's name.
        typingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Broadcasts arriving before the chat and its participants load are dropped.
                if (intent != null && mChat != null && !mParticipants.isEmpty()) {

                    // Every start broadcast posts the task once more. removeCallbacks on stop
                    // drops every pending post of it, so the dots stop either way.
                    long isTyping = intent.getIntExtra(EXTRA_TYPING, 0);
                    String howTyping = intent.getStringExtra(EXTRA_CONTACT_TYPING);
                    String number = howTyping.substring(howTyping.indexOf(":") + 1, howTyping.indexOf("@"));

                    if (!mChat.isGroup()) {
                        if (!number.equals(mParticipants.get(0).getPhoneNumber())) return;

                        if (isTyping == 1) {
                            typingHandler.postDelayed(dotAnimTask, 1000);
                        } else {
                            typingHandler.removeCallbacks(dotAnimTask);
                            setActionBarSubtitle("  " + statusBarText);
                        }

                    } else {

                        String nameWhoTyping = "";

                        // The name comes from the last participant whose number matches: first
                        // name, else nickname, else the number itself. If no one matches, the name
                        // is empty and only the typing text and dots are shown.
                        for (Buddy whoTyping : mParticipants) {
                            if (whoTyping.getPhoneNumber() != null) {
                                if (whoTyping.getPhoneNumber().equals(number)) {
                                    if (whoTyping.getFirstName() != null && whoTyping.getFirstName().length() > 0) {
                                        nameWhoTyping = whoTyping.getFirstName();
                                    } else if (whoTyping.getNickName() != null && whoTyping.getNickName().length() > 0) {
                                        nameWhoTyping = whoTyping.getNickName();
                                    } else {
                                        nameWhoTyping = whoTyping.getPhoneNumber();
                                    }
                                }
                            }
                        }

                        namedTypingTask.setStr(nameWhoTyping);

                        if (isTyping == 1) {
                            typingHandler.postDelayed(namedTypingTask, 1000);
                        } else {
                            typingHandler.removeCallbacks(namedTypingTask);
                            setActionBarSubtitle("  " + statusBarText);
                        }
                    }

                }
            }
        };

        mRecyclerView = (LeftSwipingRecyclerView) findViewById(R.id.chat_recycler_view);
        // The adapter starts with no cursor. The message loader supplies one later through
        // changeCursor. The "id" argument names the cursor column the adapter is built around.
        mChatAdapter = new ChatAdapter(this, null, "id");

        int groupDist = getResources().getDimensionPixelSize(R.dimen.chat_group_dist);
        int itemDist = getResources().getDimensionPixelSize(R.dimen.chat_item_dist);
        mRecyclerView.addItemDecoration(new ChatItemDecorator(groupDist, itemDist));
        // Reverse layout puts adapter position 0 at the bottom of the screen, next to the input
        // panel.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mChatAdapter);

        int swipeWidth = getResources().getDimensionPixelSize(R.dimen.time_view_width);
        // The swipe that reveals message times is capped at the time column's width.
        // MySwipeCallback scales the time views against this maximum.
        mRecyclerView.setMaxSwipeSize(swipeWidth);
        mRecyclerView.setSwipeCallback(new MySwipeCallback());
        // Long presses on rows open the context menu. The list's context-menu info carries the
        // ViewHolder that onCreateContextMenu inspects.
        registerForContextMenu(mRecyclerView);

        mChatAdapter.setAudioServiceStartListener(new AudioServiceStartListener());
        mChatAdapter.setFileServiceStartListener(new FileServiceStartListener());
        mChatAdapter.setResendMessageInterface(this);
        mChatAdapter.setSelectionChangeListener(mSelectionChangeListener);
        mChatAdapter.setFileDownloader(this);

        // Each connection object is created once and reused, because unbindService must receive
        // the same instance that bindService registered.
        mServiceConnection = new AudioServiceConnection();
        mDownloadServiceConnection = new DownloadServiceConnection();
        mUploadServiceConnection = new UploadServiceConnection();

        forwardMessage = getIntent().getStringExtra(EXTRA_FORWARD_MESSAGE);
        mId = getIntent().getLongExtra(EXTRA_CHAT_ID, 0);
        mFirstMessageViaGSM = getIntent().getBooleanExtra(EXTRA_FIRST_MESSAGE_VIA_GSM, false);
        mChatTypeTorronor = getIntent().getBooleanExtra(EXTRA_TYPE, false);
        mMessageEditText = (EditText) findViewById(R.id.message_edit_text);

        if (mFirstMessageViaGSM) {
            mMessageEditText.setHint(getResources().getString(R.string.message_edit_text_hint_GSM));
        }

        // Swaps the send button and the attach, sticker and mic group as the text empties or
        // fills. It also sends typing start and stop to the first participant, debounced by DELAY.
        mMessageEditText.addTextChangedListener(new TextWatcher() {

            private final long DELAY = 1500;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A before count of 0 or 1 covers deleting the last character by hand. The send
                // button clears the whole text (before ≥ 2) and starts the same animation itself,
                // so this check stops a second animation. The getAnimation() checks skip
                // restarting a transition that is already running.
                if (TextUtils.isEmpty(s)) {
                    if (mActionItems.getVisibility() != View.VISIBLE
                            && mActionItems.getAnimation() == null
                            && before < 2) {
                        animateToActionItems();
                    }
                } else {
                    if (mSendMessage.getVisibility() != View.VISIBLE
                            && mSendMessage.getAnimation() == null) {
                        animateToSendItem();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!isTypingNow) {

                    ru.torronor.sip.utils.Log.e(TAG, "started typing");
                    isTypingNow = true;

                    if (isPhonePermissionGranted()) {

                        try {

                            if (mParticipants.size() > 0 && mSipService != null) {

                                // The phone number of the first participant is sent with the
                                // chat's group id, so group chats also pass a member number here.
                                mSipService.typing(mParticipants.get(0).getPhoneNumber(), mChat.getGroupId(), 1);

                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                }

                typingTimer.cancel();
                typingTimer = new Timer();
                // Each change cancels the previous timer and schedules a fresh one, so the stop
                // goes out DELAY after the last keystroke. With changes at 0, 500 and 900 ms,
                // typing=0 is sent at 2400 ms.
                typingTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {

                        isTypingNow = false;
                        ru.torronor.sip.utils.Log.e(TAG, "stopped typing");

                        if (!isPhonePermissionGranted()) {
                            return;
                        }

                        try {

                            if (mParticipants.size() > 0 && mSipService != null) {

                                mSipService.typing(mParticipants.get(0).getPhoneNumber(), mChat.getGroupId(), 0);

                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }


                }, DELAY);

            }
        });

        mEditPanel = findViewById(R.id.edit_panel);

        mBackgroundView = (ImageView) findViewById(R.id.chat_bckg);

        mAttach = findViewById(R.id.attach);
        mAttach.setOnClickListener(this);

        mSmileIcon = findViewById(R.id.stickers);
        mSmileIcon.setOnClickListener(this);

        findViewById(R.id.microphone).setOnClickListener(this);

        mSendMessage = findViewById(R.id.send_message);
        mSendMessage.setOnClickListener(this);

        // Long press to send via GSM exists only for Torronor-type chats.
        if (mChatTypeTorronor) {
            mSendMessage = findViewById(R.id.send_message);
            mSendMessage.setOnLongClickListener(this);
        }

        mActionItems = findViewById(R.id.action_items);

        // The action string has to match the one the upload service broadcasts on
        // LocalBroadcastManager. Nothing here listens to system-wide broadcasts for it.
        IntentFilter filter = new IntentFilter("UploadFileService.ACTIONS.started");
        LocalBroadcastManager.getInstance(this).registerReceiver(mUploadReceiver, filter);

        mBundle = new Bundle();
        mChatContentLoaderListener = new ChatContentLoaderListener();
        mDeleteChatPlugContainer = (LinearLayout) findViewById(R.id.delete_chat_plug_container);

        LoaderManager loaderManager = getLoaderManager();
        // Only the chat-row loader starts here. Its onLoadFinished starts the rest once mChat
        // exists.
        loaderManager.initLoader(LOADER_ID_CHAT, null, mChatContentLoaderListener);

        // If an upload is already running, the adapter connects to it right away instead of
        // waiting for the next start broadcast.
        if (UploadFileService.isServiceRunning()) {
            bindUploadFileService();
        }
    }

    /**
     * Resets the "_count" column of the chat row to 0, matching by group id for groups and by
     * buddy id otherwise. It is called after every message load, so opening the chat clears its
     * counter. With mChat null it does nothing.
     */
    private void setMsgCountToZero() {
        String selection;
        ContentValues contentValues = new ContentValues();
        contentValues.put("_count", 0);

        if (mChat != null) {

            if (mChat.isGroup()) {

                selection = "chat_group_id = ?";
                getContentResolver().update(DBProvider.CHAT_URI, contentValues, selection, new String[]{Long.toString(mChat.getGroupId())});

            } else {

                selection = "chat_buddy_id=?";
                getContentResolver().update(DBProvider.CHAT_URI, contentValues, selection, new String[]{Long.toString(mChat.getBuddyId())});

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard on return to the screen, using the message field's window token.
        imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);

        checkPermission();

        Interactions.bindSipService(this, mConnection, getPackageName());
        bindAudioService();
        bindFileService();
        bindUploadFileService();
        Preferences.setPrefActiveChat(this, mId);
        Preferences.setPrefActiveApp(this, true);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel("missed.message", (int) mId);
        registerReceiver(mNetworkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerStatusReceiver();
        registerTypingReceiver();
        getLoaderManager().restartLoader(LOADER_ID_CHAT, null, mChatContentLoaderListener);

    }

    private void registerStatusReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STATUS_BROADCAST_PERMISSION);

        registerReceiver(mReceiver, intentFilter);

    }

    private void registerTypingReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TYPING_BROADCAST_PERMISSION);

        registerReceiver(typingReceiver, intentFilter);

    }

    @Override
    protected void onPause() {
        super.onPause();

        statusBarText = "";
        // The pending debounce task is dropped because typing=0 is sent directly below.
        // afterTextChanged creates a new timer on the next keystroke.
        typingTimer.cancel();

        if (isPhonePermissionGranted()) {

            if (mSipService != null) {
                if (!TextUtils.isEmpty(mNumber) && NetworkManager.getInstance().isConnected()) {
                    ru.torronor.sip.utils.Log.w(TAG, "Subs123 unsub");

                    try {
                        // The first argument 0 unsubscribes. The chat-info load subscribes with 1
                        // for the same mNumber.
                        mSipService.subscribeToUser(0, mNumber);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mParticipants.size() > 0 && mSipService != null) {

                isTypingNow = false;

                try {
                    mSipService.typing(mParticipants.get(0).getPhoneNumber(), mChat.getGroupId(), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            // The adapter's service references are cleared together with the unbind, so rows do
            // not keep using a service this activity no longer holds.
            mChatAdapter.setAudioService(null);
        }

        if (mConnection != null) {
            unbindService(mConnection);
        }

        if (mDownloadServiceConnection != null) {
            unbindService(mDownloadServiceConnection);
            mChatAdapter.setFileService(null);
        }

        Preferences.setPrefActiveChat(this, -1);
        Preferences.setPrefActiveApp(this, false);
        unregisterReceiver(mNetworkChangeReceiver);
        unregisterReceiver(mReceiver);
        unregisterReceiver(typingReceiver);
    }

    @Override
    protected void onDestroy() {
        // unbindService throws if this connection is not currently registered. Catching the
        // exception lets the loaders and handler below still be cleaned up.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUploadReceiver);
            if (mUploadServiceConnection != null) {
                unbindService(mUploadServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Destroys only these three loaders here. The others belong to the same LoaderManager and
        // end with the activity.
        getLoaderManager().destroyLoader(LOADER_ID_CHAT);
        getLoaderManager().destroyLoader(LOADER_ID_CHAT_INFO);
        getLoaderManager().destroyLoader(LOADER_ID_MESSAGES);
        // The typing dots repost themselves until a stop broadcast, which a closed chat no longer
        // receives.
        typingHandler.removeCallbacksAndMessages(null);
        mSipService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any audio playback started from message rows once the screen is no longer visible.
        ServiceHelper.getInstance().stopAudioService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_MICROPHONE) {

            boolean grantedAll = grantResults.length > 0;
            for (int result : grantResults) {
                grantedAll = grantedAll && (result == PackageManager.PERMISSION_GRANTED);
            }

            if (grantedAll) {
                showAudioRecFragment();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void setActionBarAvatar(String path) {
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_avatar_size);

        if (path.contains("http")) {
            final String newPath = path.replaceAll("GetMobile", "GetThumbnailMobile");

            try {
                Picasso picasso = AvatarDisplayUtils.getPicasso(this);
                picasso
                        .load(newPath)
                        .transform(new CircleImageTransformer(avatarSize) {

                            @Override
                            public String key() {
                                return newPath;
                            }
                        })
                        .into(mAvatarTarget);
            } catch (Exception e) {
                setActionBarAvatar(R.drawable.ab_stub_avatar_layer_list);
            }
        } else {
            mPicassoInstance
                    .load(path)
                    .transform(new CircleImageTransformer(avatarSize) {

                        @Override
                        public String key() {
                            return path;
                        }
                    })
                    .into(mAvatarTarget);
        }

    }

    @Override
    protected void setActionBarAvatar(int drawableId) {
        Log.i("BaseActivity", "setActionBarAvatar");
        Toolbar ab = (Toolbar) findViewById(R.id.main_toolbar);
        if (ab != null) {
            ab.setLogo(ContextCompat.getDrawable(this, drawableId));
            // With a drawable logo the click listener goes on the whole toolbar, unlike the bitmap
            // path, which attaches it to the logo view only.
            ab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProfile();
                }
            });
        }
    }

    @Override
    protected void setActionBarAvatar(int color, String initials) {
        Log.i("BaseActivity", "setActionBarAvatar");

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            int imageSize = getResources().getDimensionPixelSize(R.dimen.ab_avatar_size);

            // Builds a URI with the scheme "my_collored_avatar" whose query parameters carry the
            // initials and the color. mPicassoInstance loads it like any other image source.
            final Uri uri = new Uri.Builder()
                    .scheme("my_collored_avatar")
                    .appendQueryParameter("query_key_letter", initials)
                    .appendQueryParameter("query_key_color", Integer.toString(color))
                    .build();

            mPicassoInstance
                    .load(uri)
                    .transform(new CircleImageTransformer(imageSize) {

                        @Override
                        public String key() {
                            return uri.toString();
                        }
                    }).into(mAvatarTarget);
        }
    }

    @Override
    protected void setActionBarAvatar(final Uri uri) {
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_avatar_size);

        Picasso.with(baseActivityContext)
                .load(uri)
                .transform(new CircleImageTransformer(avatarSize) {
                    @Override
                    public String key() {
                        return uri.toString();
                    }
                })
                .into(mAvatarTarget);
    }

    /**
     * One-to-one chats open the peer's contact, or start a new contact built from the buddy when
     * contact id is 0. Groups open the group view. With mChat not yet loaded it does nothing.
     */
    public void goToProfile() {

        UIUtils.hideKeyboard(this, mMessageEditText);

        if (mChat != null) {
            if (!mChat.isGroup()) {

                if (mParticipants != null && mParticipants.size() > 0) {

                    if (mParticipants.get(0).getContactId() == 0) {
                        EditContactActivity.startNewContactFromBuddyMode(this, mParticipants.get(0).getId());
                    } else {
                        Interactions.openContactForResult(this, mParticipants.get(0).getContactId());
                    }

                }
            } else {
                Interactions.openContact(this, mChat.getGroupId(), 0, 0, true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_profile:
                goToProfile();
                break;
            case R.id.action_edit:
                // Multiselect mode starts here. MyActionModeCallback then makes rows selectable
                // and hides the toolbar.
                mActionMode = startActionMode(mActionModeCallback);
                break;
            case R.id.action_delete_chat:
                deleteChat();
                break;
            case R.id.action_leave_chat:
                leaveChat();
                break;
            case R.id.action_call:
                if (!TextUtils.isEmpty(mNumber)) {
                    // Calling needs a known peer number, so the item does nothing in groups or
                    // before the chat-info load.
                    createChooseMethodDialog();
                }
                break;
            case R.id.action_add_user_to_blacklist:
                addUserToBlacklist();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        mMenu = menu;

        if (mChat != null && mChat.isGroup()) {
            menu.findItem(R.id.action_call).setVisible(false);
            menu.findItem(R.id.action_add_user_to_blacklist).setVisible(false);
        }

        if (mChatAdapter.getItemCount() == 0) {
            menu.findItem(R.id.action_edit).setVisible(false);
        }

        if (mChat != null && mChat.isGroup() && mInGroup) {
            menu.findItem(R.id.action_leave_chat).setVisible(true);
        } else {
            menu.findItem(R.id.action_leave_chat).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHATS_BUDDIES) {
            if (resultCode == RESULT_OK) {
                forwardMessage(data);
            }
            mCurrentMessage = null;
        } else if (requestCode == REQUEST_PROFILE_ACTIONS) {
            if (resultCode != RESULT_OK) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void forwardMessage(String value) {

        if (value != null) {

            boolean isStringMessage = false;
            try {
                URL url = new URL(value);
                ru.torronor.sip.utils.Log.i(TAG, url.toString());
            } catch (MalformedURLException e) {
                isStringMessage = true;
            }

            if (value.contains("content://")) {

                Uri uri = Uri.parse(value);
                value = getRealPathFromURI(uri);
                isStringMessage = false;
            }

            if (value.contains("file://")) {
                value = value.replaceFirst("file://", "");
            }

            value = value.replaceAll("%20"," ");

            // The target is always this screen's chat: one-to-one sends use the number mNumber,
            // and groups use a Chat built from the group id.
            Chat chat = new Chat(false, 0);

            if (mChat.isGroup()) {
                chat = new Chat(true, mChat.getGroupId());
            }

            if (!isStringMessage) {
                sendMessageWithFile(ForwardActivityPresenterImpl.getSharedType(), value, mNumber, chat);
            } else {
                sendMessage(value, mNumber, chat);
            }
        }
    }

    /**
     * Asks the provider for the media DATA column. When that column is null, the content is copied
     * into a local file and that file's URI string is returned. When the cursor is null or
     * anything throws, the URI's own string is returned. The cursor is closed in every case.
     */
    public String getRealPathFromURI(Uri contentUri) {

        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getContentResolver().query(contentUri, proj, null, null, null);

            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                if (path == null) {

                    InputStream inputStream = getContentResolver().openInputStream(contentUri);

                    if (inputStream != null) {
                        final String type = getContentResolver().getType(contentUri);
                        path = downloadFileAndGetURI(inputStream, type);
                    } else {
                        path = contentUri.toString();
                    }

                }
                return path;
            } else {
                return contentUri.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return contentUri.toString();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String downloadFileAndGetURI(InputStream inputStream, String type) {

        Uri uri = null;

        if (Environment.getExternalStorageState() == null) {

            File folder = new File(Environment.getDataDirectory() + "/Poly/" + String.valueOf(System.currentTimeMillis()));

            if (!folder.exists()) {
                folder.mkdir();
            }

            uri = createOutputStream(folder, inputStream);

        } else if (Environment.getExternalStorageState() != null) {

            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + String.valueOf(System.currentTimeMillis()));

            uri = createOutputStream(folder, inputStream);

        }

        return uri.toString();
    }

    /**
     * Copies the input stream into the file at the given path in 1024-byte chunks and closes both
     * streams. The file URI is returned even when the copy failed part way.
     */
    private Uri createOutputStream(File folder, InputStream inputStream) {

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(folder);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return Uri.fromFile(folder);
    }

    /**
     * Resolves the picked target from the chat picker's extras. An existing chat is used as is.
     * Otherwise a chat row and a participant row are inserted for the buddy. It then sends either
     * the multiselect map or the single context-menu message there, opens the target chat and
     * closes this one.
     */
    private void forwardMessage(Intent data) {

        if (mCurrentMessage != null || currentForwardMap != null) {

            long chatId;
            Chat chat;

            String number = data.getStringExtra("ChatBuddyActivity.EXTRAS.buddy_number");

            boolean isChat = data.getBooleanExtra("ChatBuddyActivity.EXTRAS.is_chat", false);

            if (isChat) {

                chatId = data.getLongExtra("ChatBuddyActivity.EXTRAS.chat_id", 0);
                boolean isGroup = data.getBooleanExtra("ChatBuddyActivity.EXTRAS.is_group", false);

                chat = new Chat(false, 0);

                if (isGroup) {
                    long groupId = data.getLongExtra("ChatBuddyActivity.EXTRAS.group_id", 0);
                    chat = new Chat(true, groupId);
                }

            } else {

                long buddyId = data.getLongExtra("ChatBuddyActivity.EXTRAS.buddy_id", 0);

                chat = new Chat(false, buddyId);
                ContentValues cv = chat.getContentValues();
                Uri uri = getContentResolver().insert(DBProvider.CHAT_URI, cv);
                // The new chat's id is the last path segment of the URI returned by insert. It
                // links the participant row and is the id that openChatActivity opens.
                chatId = Long.parseLong(uri.getLastPathSegment());

                ContentValues participantValues = new ContentValues();

                participantValues.put("participant_group_id", chatId);
                participantValues.put("participant_buddy_number", number);

                getContentResolver().insert(DBProvider.PARTICIPANTS_URI, participantValues);

            }

            if (mCurrentMessage == null && currentForwardMap == null) return;

            if (mCurrentMessage == null) {

                // The map's Boolean values play no part here. Each key message is forwarded on its
                // own: text as text, and a file from its local copy when one exists.
                Iterator iterator = currentForwardMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry)iterator.next();
                    SipMessage currentForwardedMessage = (SipMessage)pair.getKey();

                    if (currentForwardedMessage.getFileId() > 0) {

                        boolean isLocalPathCorrect;
                        boolean isNotSent;
                        boolean permissionRead;

                        currentForwardedMessage.getFile();

                        String localpath = currentForwardedMessage.getFile().getLocalPath();
                        isLocalPathCorrect = !TextUtils.isEmpty(localpath) && new File(localpath).exists();
                        // For a message with not-sent status a missing local file is final
                        // (toast). Any other file message is downloaded first, then sent from
                        // FileForwardDownloaderListener.
                        isNotSent = currentForwardedMessage.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue();
                        permissionRead = canReadFromDisc();


                        if (isNotSent) {

                            if (isLocalPathCorrect) {
                                if (permissionRead) {
                                    sendMessageWithFile(currentForwardedMessage.getFile().getType(), currentForwardedMessage.getFile().getLocalPath(), number, chat);
                                } else {
                                    ToastUtils.showToast(this, R.string.no_storage_access, Toast.LENGTH_LONG);
                                }
                            } else {
                                ToastUtils.showToast(this, R.string.cant_find_file, Toast.LENGTH_LONG);
                            }

                        } else {

                            if (isLocalPathCorrect) {
                                if (permissionRead) {

                                    sendMessageWithFile(currentForwardedMessage.getFile().getType(), currentForwardedMessage.getFile().getLocalPath(), number, chat);

                                } else {
                                    ToastUtils.showToast(this, R.string.no_storage_access, Toast.LENGTH_LONG);
                                }
                            } else {
                                downloadFile(currentForwardedMessage);
                                // Every message in the loop that needs a download waits with a
                                // listener and observer of its own.
                                fileForwardDownloaderListeners.add(new FileForwardDownloaderListener(currentForwardedMessage, number, chat, mSipService, new DownloadFileObserver()));
                                ToastUtils.showToast(this, getString(R.string.wait_download), Toast.LENGTH_LONG);
                            }
                        }

                    } else {
                        sendMessage(currentForwardedMessage.getBody(), number, chat);
                    }
                }

                // The target chat opens once for the whole batch, after all sends have been
                // attempted or queued.
                Interactions.openChatActivity(this, chatId);

            } else {

                if (mCurrentMessage.getFileId() > 0) {

                    boolean isLocalPathCorrect;
                    boolean isNotSent;
                    boolean permissionRead;

                    mCurrentMessage.getFile();

                    String localpath = mCurrentMessage.getFile().getLocalPath();
                    // A file counts as present only when its local path is non-empty and exists on
                    // disk. Otherwise a sent message's file is downloaded first.
                    isLocalPathCorrect = !TextUtils.isEmpty(localpath) && new File(localpath).exists();
                    isNotSent = mCurrentMessage.getStatus() == torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue();
                    permissionRead = canReadFromDisc();

                    if (isNotSent) {

                        if (isLocalPathCorrect) {
                            if (permissionRead) {
                                sendMessageWithFile(mCurrentMessage.getFile().getType(), mCurrentMessage.getFile().getLocalPath(), number, chat);
                            } else {
                                ToastUtils.showToast(this, R.string.no_storage_access, Toast.LENGTH_LONG);
                            }
                        } else {
                            ToastUtils.showToast(this, R.string.cant_find_file, Toast.LENGTH_LONG);
                        }

                    } else {

                        if (isLocalPathCorrect) {
                            if (permissionRead) {

                                sendMessageWithFile(mCurrentMessage.getFile().getType(), mCurrentMessage.getFile().getLocalPath(), number, chat);

                            } else {
                                ToastUtils.showToast(this, R.string.no_storage_access, Toast.LENGTH_LONG);
                            }
                        } else {
                            downloadFile(mCurrentMessage);
                            fileForwardDownloaderListeners.add(new FileForwardDownloaderListener(mCurrentMessage, number, chat, mSipService, new DownloadFileObserver()));
                            ToastUtils.showToast(this, getString(R.string.wait_download), Toast.LENGTH_LONG);
                        }
                    }

                } else {
                    sendMessage(mCurrentMessage.getBody(), number, chat);
                }

                // Cleared before the target chat opens, so this instance is not left holding the
                // message.
                mCurrentMessage = null;

                Interactions.openChatActivity(this, chatId);
            }

            finish();
        }
    }

    private boolean canReadFromDisc() {
        // Before Marshmallow, storage access is granted at install, so only newer platforms check
        // READ_EXTERNAL_STORAGE at runtime.
        return !PlatformVersionUtils.hasMarshmallow()
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each transition animates one view in from the left and the other out to the right. The text
     * watcher checks getAnimation() so it does not start a second transition on top of this one.
     */
    private void animateToSendItem() {
        MyAnimationUtils.animateInLeft(this, mSendMessage);
        MyAnimationUtils.animateOutRight(this, mActionItems);
    }

    private void animateToActionItems() {
        MyAnimationUtils.animateInLeft(this, mActionItems);
        MyAnimationUtils.animateOutRight(this, mSendMessage);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            // The home and logo display options are needed so the toolbar logo slot can show the
            // avatar that the setActionBarAvatar variants load.
            supportActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME);
            supportActionBar.setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Sets the padded title and picks an avatar source in order: an http URL, then any other
     * non-empty URI parsed as a Uri, then a colored-initials avatar, then the stub drawable. It
     * does nothing until mChat is loaded.
     */
    private void updateInfo(String title, String uri, int color, String letters) {
        if (mChat != null) {
            ru.torronor.sip.utils.Log.w(TAG, "title = " + title + " uri = " + uri);

            ActionBar supportActionBar = getSupportActionBar();

            if (supportActionBar != null) {
                setActionBarTitle("  " + title);

                if (!TextUtils.isEmpty(uri)) {
                    if (uri.contains("http")) {
                        setActionBarAvatar(uri);
                    } else {
                        setActionBarAvatar(Uri.parse(uri));
                    }
                } else {
                    if (!TextUtils.isEmpty(letters)) {
                        setActionBarAvatar(color, letters);
                    } else {
                        setActionBarAvatar(R.drawable.ab_stub_avatar_layer_list);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stickers:
                showStickerFragment();
                break;
            case R.id.attach:
                showAttachFragment();
                break;
            case R.id.microphone:
                showAudioRecFragment();
                break;
            case R.id.send_message:
                // Empty text is ignored. After a send the field is cleared and the panel animates
                // back to the action items explicitly, because the text watcher skips that
                // animation when many characters vanish at once.
                String msg = mMessageEditText.getText().toString();
                if (!TextUtils.isEmpty(msg)) {
                    sendMessage(msg);
                    mMessageEditText.getText().clear();
                    mMessageEditText.setText("");

                    animateToActionItems();
                }

                break;

            case R.id.delete_chat_plug_container:
                deleteChat();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean result;

        switch (v.getId()) {
            case R.id.send_message:
                createSendToGSMDialog();
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onAudioRecordingDone(File file) {
        removeAudioRecFragment();
        mEditPanel.setVisibility(View.VISIBLE);
        MyAnimationUtils.animateInBottom(this, mEditPanel);
        sendMessageWithFile(torronor_file_type.FILE_TYPE_AUDIO.swigValue(), file.getAbsolutePath());
    }

    @Override
    public void onAudioRecordingCanceled() {
        removeAudioRecFragment();
        mEditPanel.setVisibility(View.VISIBLE);
        MyAnimationUtils.animateInRight(this, mEditPanel);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open recorder first, then an open message-info panel, and only then
        // leaves the screen.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = null;

        fragment = fm.findFragmentByTag(AudioRecordFragment.TAG);

        if (fragment != null && fragment.isVisible()) {
            removeAudioRecFragment();
            mEditPanel.setVisibility(View.VISIBLE);
            MyAnimationUtils.animateInBottom(this, mEditPanel);
        } else {

            fragment = fm.findFragmentByTag(MessageInfoFragment.TAG);

            if (fragment != null && fragment.isVisible()) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void createSendToGSMDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setItems(new String[]{getResources().getString(R.string.message_edit_text_hint_GSM)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String msg = mMessageEditText.getText().toString();
                if (!TextUtils.isEmpty(msg)) {
                    // The flag is set just before sending. sendMessage resets it only for
                    // Torronor chats after a one-to-one send.
                    mFirstMessageViaGSM = true;
                    sendMessage(msg);
                    mMessageEditText.getText().clear();
                }

            }
        });

        builder.create().show();
    }

    /**
     * Anchors the sticker popup at the icon's center. When less than 200 dp of screen lies below
     * the edit panel, the popup's top moves up by the attachment panel height. For example, at
     * density 2 with a 1920 px screen and a panel bottom at 1600, the 320 px left is under 400, so
     * the popup shifts up.
     */
    private void showStickerFragment() {

        Point p = UIUtils.getAbsoluteCenter(mSmileIcon);
        int top = UIUtils.getAbsoluteTop(mEditPanel);
        int bottom = UIUtils.getAbsoluteBottom(mEditPanel);
        final float SIZE_LIMIT_IN_DP = 200f;
        if (getResources().getDisplayMetrics().heightPixels - bottom < SIZE_LIMIT_IN_DP*getResources().getDisplayMetrics().density) {
            top -= getResources().getDimensionPixelSize(R.dimen.attachment_panel_height);
        }
        FragmentManager fm = getSupportFragmentManager();
        StickersFragment fragment = (StickersFragment) fm.findFragmentByTag(StickersFragment.TAG);
        if (fragment == null) {
            fragment = StickersFragment.getInstance(p, top);
        }
        // The fragment looked up by tag is reused, so a repeated tap does not show a second copy.
        if (!fragment.isVisible()) {
            fragment.show(fm, StickersFragment.TAG);
        }
    }

    /**
     * Uses the same placement rule as showStickerFragment, anchored at the attach icon instead.
     */
    private void showAttachFragment() {

        Point p = UIUtils.getAbsoluteCenter(mAttach);
        int top = UIUtils.getAbsoluteTop(mEditPanel);
        int bottom = UIUtils.getAbsoluteBottom(mEditPanel);
        final float SIZE_LIMIT_IN_DP = 200f;
        if (getResources().getDisplayMetrics().heightPixels - bottom < SIZE_LIMIT_IN_DP*getResources().getDisplayMetrics().density) {
            top -= getResources().getDimensionPixelSize(R.dimen.attachment_panel_height);
        }
        FragmentManager fm = getSupportFragmentManager();
        AttachmentFragment fragment = (AttachmentFragment) fm.findFragmentByTag(AttachmentFragment.TAG);
        if (fragment == null) {
            fragment = AttachmentFragment.getInstance(p, top);
        }
        if (!fragment.isVisible()) {
            fragment.show(fm, AttachmentFragment.TAG);
        }
    }

    private void showAudioRecFragment() {

        UIUtils.hideKeyboard(this, mMessageEditText);

        // Proceeds only when mayRequestPermissions returns true. After the user grants both
        // permissions, onRequestPermissionsResult calls this method again.
        if (PermissionUtils.mayRequestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                REQUEST_STORAGE_MICROPHONE,
                findViewById(R.id.audio_fragment_container),
                R.string.microphone_storage_permission)) {

            mEditPanel.setVisibility(View.INVISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(AudioRecordFragment.TAG);
            if (fragment == null) {
                fragment = new AudioRecordFragment();
            }
            ((AudioRecordFragment) fragment).setAudioRecorderCallbacks(this);
            if (!fragment.isVisible()) {
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom)
                        .replace(R.id.audio_fragment_container, fragment, AudioRecordFragment.TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Removes the recorder found by tag. Every caller does this only while the recorder is shown.
     */
    private void removeAudioRecFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().remove(fm.findFragmentByTag(AudioRecordFragment.TAG)).commit();
    }

    @Override
    public void resendMessage(long msg_id, String text) {

        String number = mParticipants.get(0).getPhoneNumber();
        sendMessage(text, number, mChat);

    }

    @Override
    public void resendMessageWithFile(long msg_id, int fileType, String path) {

        String number = mParticipants.get(0).getPhoneNumber();
        sendMessageWithFile(fileType, path, number, mChat);

    }

    /**
     * Until the participant load has filled mParticipants, this does nothing, so text sent that
     * early is lost.
     */
    public void sendMessage(String text) {
        if (mParticipants != null && mParticipants.size() > 0) {
            sendMessage(text, mParticipants.get(0).getPhoneNumber(), mChat);
        }
    }

    public void sendMessageWithFile(int fileType, String path) {

        // Files cannot go by GSM, so the user is told. Torronor chats also leave GSM mode here.
        // The file send itself always passes false for GSM.
        if (mFirstMessageViaGSM) {
            ToastUtils.showToast(this, R.string.error_send_type_of_message_via_gsm, Toast.LENGTH_SHORT);

            if (mChatTypeTorronor) {
                mFirstMessageViaGSM = false;
                mMessageEditText.setHint(getResources().getString(R.string.message_edit_text_hint));
            }
        }

        // The current chat's first participant and mChat pick the target, as in
        // sendMessage(String).
        sendMessageWithFile(fileType, path, mParticipants.get(0).getPhoneNumber(), mChat);

    }

    /** Whether the send methods below send: they skip silently otherwise. */
    private boolean canSend() {
        return isPhonePermissionGranted() && mSipService != null && AccountManager.getInstance().hasActiveAccount();
    }

    /**
     * Silently does nothing without the phone permission, a bound service or an active account.
     * Group sends ignore mFirstMessageViaGSM. For Torronor chats the flag is one-shot and resets
     * after the first one-to-one send.
     */
    public void sendMessage(String text, String number, Chat chat) {

        ru.torronor.sip.utils.Log.d(TAG, "sendMessage");

        if (!isPhonePermissionGranted()) {
            return;
        }

        if (mSipService != null) {
            if (AccountManager.getInstance().hasActiveAccount()) {

                // The account id is a Long. The text paths narrow it to int for the service call.
                Long accountToUse = AccountManager.getInstance().getAccount().id;

                try {

                    if (!chat.isGroup()) {
                        mSipService.sendMessage(text, number, accountToUse.intValue(), mFirstMessageViaGSM);

                        if (mChatTypeTorronor) {
                            mFirstMessageViaGSM = false;
                            mMessageEditText.setHint(getResources().getString(R.string.message_edit_text_hint));
                        }

                    } else {
                        mSipService.sendGroupMessage(text, chat.getGroupId(), accountToUse.intValue());
                    }
                } catch (RemoteException e) {
                    ru.torronor.sip.utils.Log.e(TAG, "Not able to send message");
                }
            }
        } else {
            ru.torronor.sip.utils.Log.d(TAG, "mSipService is NULL");
        }
    }

    public void sendMessageWithFile(int fileType, String path, String number, Chat chat) {

        ru.torronor.sip.utils.Log.d(TAG, "sendFileMessage");

        if (!isPhonePermissionGranted()) {
            return;
        }

        if (mSipService != null) {
            if (AccountManager.getInstance().hasActiveAccount()) {

                Long accountToUse = AccountManager.getInstance().getAccount().id;

                try {
                    if (!chat.isGroup()) {
                        // One-to-one file sends always pass false for GSM and an empty body.
                        // Groups go through the group-file call with the group id.
                        mSipService.sendMessageWithFile("", number, accountToUse, fileType, path, false);
                    } else {
                        mSipService.sendGroupMessageWithFile("", chat.getGroupId(), accountToUse.intValue(), fileType, path);
                    }
                    // Binding after each file send lets the adapter reach the upload service once
                    // it runs. The bind uses flags 0, so it connects only when the service exists.
                    bindUploadFileService();
                } catch (RemoteException e) {
                    ru.torronor.sip.utils.Log.e(TAG, "Not able to send message");
                }
            }
        } else {
            ru.torronor.sip.utils.Log.d(TAG, "mSipService is NULL");
        }
    }

    private void bindAudioService() {
        ru.torronor.sip.utils.Log.i("Audio Service", "bind service");
        // Flags 0 means no BIND_AUTO_CREATE, so the connection completes only while the service is
        // started by someone else. The adapter's start listeners and the upload broadcast call
        // these bind methods again for that reason.
        bindService(new Intent(this, AudioPlayService.class), mServiceConnection, 0);
    }

    private void bindFileService() {
        ru.torronor.sip.utils.Log.i("DownloadFileService", "bind service");
        bindService(new Intent(this, DownloadFileService.class), mDownloadServiceConnection, 0);
    }

    private void bindUploadFileService() {
        ru.torronor.sip.utils.Log.i("UploadFileService", "bind service");
        bindService(new Intent(this, UploadFileService.class), mUploadServiceConnection, 0);
    }

    /**
     * Tells the service the chat was read, using the account, participant 0's buddy id and the
     * group id (0 for one-to-one). It runs after every message load.
     */
    private void sendReadNotify() {

        if (!isPhonePermissionGranted()) {
            return;
        }

        ru.torronor.sip.utils.Log.i(TAG, "sendReadNotify");
        if (mSipService != null){
            if (AccountManager.getInstance().hasActiveAccount()) {
                Long accountToUse = AccountManager.getInstance().getAccount().id;
                try {
                    if (!mChat.isGroup()) {
                        if (mParticipants != null && !mParticipants.isEmpty()) {
                            mSipService.notifyMessageRead(accountToUse.intValue(), mParticipants.get(0).getId(), 0);
                        }
                    } else {
                        if (mParticipants != null && !mParticipants.isEmpty()) {
                            mSipService.notifyMessageRead(accountToUse.intValue(), mParticipants.get(0).getId(), mChat.getGroupId());
                        }
                    }
                } catch (RemoteException e) {
                    ru.torronor.sip.utils.Log.e(TAG, "Not able to send message");
                }
            }
        } else {
            ru.torronor.sip.utils.Log.d(TAG, "mSipService is NULL");
        }
    }

    @Override
    public void onMediaLoaded(Map<String, Integer> medias) {

        // MediaStore's image type maps to picture and its video type to video. Any other code
        // reuses the type of the previous entry, or 0 for the first.
        int type = 0;

        for (Map.Entry<String, Integer> e : medias.entrySet()) {
            switch (e.getValue()) {
                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    type = torronor_file_type.FILE_TYPE_PICTURE.swigValue();
                    break;
                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    type = torronor_file_type.FILE_TYPE_VIDEO.swigValue();
                    break;
            }
            sendMessageWithFile(type, e.getKey());
        }
    }

    @Override
    public void onMediaLoaded(String mediaPath, int type) {

        // Any media type other than image or video is sent with file type 0.
        int param = 0;

        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                param = torronor_file_type.FILE_TYPE_PICTURE.swigValue();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                param = torronor_file_type.FILE_TYPE_VIDEO.swigValue();
                break;
        }

        sendMessageWithFile(param, mediaPath);

    }

    @Override
    public void onLocationLoaded(LatLng latLng) {
        if (latLng != null) {
            String loc = getResources().getString(R.string.map_url, latLng.latitude, latLng.longitude);
            sendMessage(loc);
        }
    }

    @Override
    public void onFileLoaded(String filename, String filePath) {
        sendMessageWithFile(torronor_file_type.FILE_TYPE_BIN.swigValue(), filePath);
    }

    @Override
    public void onContactLoaded(String displayName, String phoneNumber) {
        String contact = getResources().getString(R.string.contact, phoneNumber, displayName);
        sendMessage(contact);
    }

    @Override
    public boolean downloadFile(SipMessage sipMessage) {

        boolean permission = PermissionUtils.mayRequestPermissions(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_STORAGE_DOWNLOAD,
                findViewById(R.id.audio_fragment_container),
                R.string.storage_download_permission);

        if (!permission) {
            return false;
        } else {

            ServiceHelper.getInstance().startDownloadFileService(
                    sipMessage.getFile().getServerUrl(),
                    Long.toString(sipMessage.getFile().getSmId()),
                    Integer.toHexString(sipMessage.getFile().getHash()),
                    sipMessage.getFileId(),
                    sipMessage.getFile().getType());

            bindFileService();

            return true;
        }
    }

    /**
     * This variant has no permission check and no GSM flag: it always places a non-GSM call. A
     * negative account id or an empty number is ignored.
     */
    private void makeCall(String number) {
        ru.torronor.sip.utils.Log.d(TAG, "makeCall " + number);
        if (mSipService != null) {
            SipProfile acc = AccountManager.getInstance().getAccount();
            if (acc != null) {
                Long accountToUse = acc.id;
                if (!TextUtils.isEmpty(number) && accountToUse >= 0) {
                    try {
                        mSipService.makeCall(number, accountToUse.intValue(), false);
                    } catch (RemoteException e) {
                        ru.torronor.sip.utils.Log.e(TAG, "Service can't be called to make the call");
                    }
                }
            }
        }
    }

    private void makeCall(String number, boolean isGSM) {
        ru.torronor.sip.utils.Log.d(TAG, "makeCall " + number);
        if (mSipService != null) {
            SipProfile acc = AccountManager.getInstance().getAccount();
            if (acc != null) {
                Long accountToUse = acc.id;
                if (!TextUtils.isEmpty(number) && accountToUse >= 0) {

                    // With either permission missing, the permissions are requested under code 222
                    // and the call is abandoned. The user has to start the call again after
                    // granting.
                    if (!isPhonePermissionGranted() || !isMicPermissionGranted()) {
                        PermissionUtils.mayRequestPermissions(this,
                                new String[]{"ru.torronor.torronor.beeline.permission.USE_SIP", Manifest.permission.RECORD_AUDIO},
                                222, findViewById(R.id.action_call),
                                R.string.microphone_permission);
                        return;
                    }

                    try {
                        mSipService.makeCall(number, accountToUse.intValue(), isGSM);
                    } catch (RemoteException e) {
                        ru.torronor.sip.utils.Log.e(TAG, "Service can't be called to make the call");
                    }
                }
            }
        }
    }

    /**
     * The message query reports sm_id as the local id when the row has no server id, so smid == id
     * marks a message that never reached the server. Such a row is deleted locally only. Any other
     * message is deleted through the service, and only while connected.
     */
    private void deleteMessage(long smid, int type, int fileFlag, long groupId, long id) {

        if (!isPhonePermissionGranted()) {
            return;
        }

        if (smid == id) {

            String selection = "id = ?";
            String[] selectionArgs = {String.valueOf(id)};
            getContentResolver().delete(DBProvider.MESSAGE_URI, selection, selectionArgs);
            return;
        }

        if (mSipService != null && NetworkManager.getInstance().isConnected()) {
            try {
                mSipService.deleteMessage(smid, type, fileFlag, groupId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Finds the newest server id among the chat's undeleted messages and asks the service to
     * delete the chat up to it, only when one exists and the device is online. The local chat row,
     * and for groups the group and participant rows, and then the messages are removed whether or
     * not the server call happened. The screen then closes.
     */
    private void deleteChat() {

        if (!isPhonePermissionGranted()) {
            return;
        }

        String selection;
        String buddy_id;
        String[] selectionArgs;

        if (mChat.isGroup()) {

            selection = "(group_id=? ) AND (DELETED=? )";
            selectionArgs = new String[]{Long.toString(mChat.getGroupId()), "0"};

        } else {

            selection = "(buddy_from=? OR buddy_to=? ) AND (DELETED=? ) AND (group_id IS NULL)";

            buddy_id = Long.toString(mParticipants.get(0).getId());
            selectionArgs = new String[]{buddy_id, buddy_id, "0"};

        }

        long smid = 0;
        long groupId;

        Cursor cursor = getContentResolver().query(DBProvider.MESSAGE_URI, new String[]{"sm_id"}, selection, selectionArgs, "sm_id DESC");
        groupId = mChat.getGroupId();

        if (cursor != null && cursor.moveToFirst()) {
            smid = cursor.getLong(cursor.getColumnIndex("sm_id"));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        if (mSipService != null && smid != 0 && NetworkManager.getInstance().isConnected()) {
            try {
                // Groups have no mNumber, so "0" stands in for the number argument in that call.
                if (TextUtils.isEmpty(mNumber)) {
                    mNumber = "0";
                }
                mSipService.deleteChat(smid, groupId, mNumber);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        getContentResolver().delete(DBProvider.CHAT_URI, "_id = ?", new String[] { String.valueOf(mChat.getId()) });

        String[] strings;

        if (mChat.isGroup()) {

            selection = "_id = ?";
            strings = new String[]{ Long.toString(mChat.getGroupId()) };

            getContentResolver().delete(DBProvider.GROUP_URI, selection, strings);

            selection = "participant_group_id = ?";
            getContentResolver().delete(DBProvider.PARTICIPANTS_URI, selection, strings);

            selection = "group_id = ?";

        } else {

            selection = "(buddy_from = ? OR buddy_to = ?) AND group_id IS NULL";

            buddy_id = Long.toString(mParticipants.get(0).getId());
            strings = new String[]{buddy_id, buddy_id};

        }

        getContentResolver().delete(DBProvider.MESSAGE_URI, selection, strings);

        finish();
    }

    /**
     * Removes the current account's username from the group (mode 0) and reruns the chat-row
     * loader, so membership, the menu and the delete banner refresh from the database.
     */
    private void leaveChat() {
        if (mSipService != null) {
            try {
                SipProfile account = AccountManager.getInstance().getAccount();
                String num = account.getUsername();
                mSipService.modifyAbonentsGroupChat(mChat.getGroupId(), num, 0);
                LoaderManager loaderManager = getLoaderManager();
                loaderManager.restartLoader(LOADER_ID_CHAT, null, mChatContentLoaderListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void addUserToBlacklist() {

        if (!isPhonePermissionGranted()) {
            return;
        }

        if (mSipService != null) {

            try {

                // The peer is blacklisted by phone number, and the whole conversation is then
                // deleted, which also closes the screen.
                mSipService.addUserToBlackList(mParticipants.get(0).getPhoneNumber());
                deleteChat();

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void reportSpam(long smId, String body) {

        if (mSipService != null){

            try {

                // The report carries the message's server id, its body and the peer's number. The
                // toast confirms only that the call returned without an exception.
                mSipService.spamReport(smId, body, mParticipants.get(0).getPhoneNumber());
                ToastUtils.showToast(this, R.string.activity_chat_spam_report, Toast.LENGTH_SHORT);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (mChatAdapter == null || mChatAdapter.getItemCount() == 0 || menuInfo == null) {
            return;
        }

        ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) ((LeftSwipingRecyclerView.RecyclerContextMenuInfo) menuInfo).getViewHolder();
        menu.setHeaderTitle(R.string.chat_context_header);

        int order = 0;
        if (holder.isTextView()) {
            menu.add(Menu.NONE, ChatContextMenu.MENU_COPY, order++, R.string.chat_context_copy);

            if (!mChat.isGroup()) {
                menu.add(Menu.NONE, ChatContextMenu.MENU_SEND_VIA_GSM, order++, getResources().getString(R.string.activity_contact_message_via_gsm));
            }

        }
        if (holder.isContactView()) {
            menu.add(Menu.NONE, ChatContextMenu.MENU_SAVE_TO_CONTACTS, order++, R.string.chat_context_save_to_contacts);
        }
        if (holder.isMediaView()) {
            if (holder.isImage()) {
                menu.add(Menu.NONE, ChatContextMenu.MENU_SHARE_IMAGE, order++, R.string.chat_context_share);
            } else if (holder.isVideo()) {
                menu.add(Menu.NONE, ChatContextMenu.MENU_SHARE_VIDEO, order++, R.string.chat_context_share);
            } else if (holder.isAudio()) {
                menu.add(Menu.NONE, ChatContextMenu.MENU_SHARE_AUDIO, order++, R.string.chat_context_share);
            }
        }

        if (holder.isBinary()) {
            menu.add(Menu.NONE, ChatContextMenu.MENU_SHARE_BINARY, order++, R.string.chat_context_share);
        }

        menu.add(Menu.NONE, ChatContextMenu.MENU_FORWARD, order++, R.string.chat_context_forward);
        menu.add(Menu.NONE, ChatContextMenu.MENU_DELETE, order, R.string.chat_context_delete);
        menu.add(Menu.NONE, ChatContextMenu.MENU_REPORT_SPAM, order, R.string.action_profile_report_spam);
        menu.add(Menu.NONE, ChatContextMenu.MENU_INFO, order, "Информация");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        LeftSwipingRecyclerView.RecyclerContextMenuInfo info = (LeftSwipingRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        // The message is rebuilt from the adapter cursor at the pressed position, so every action
        // works on a fresh SipMessage copy.
        Cursor cursor = mChatAdapter.getItem(info.getPosition());
        SipMessage sipMessage = new SipMessage(cursor);

        switch (item.getItemId()) {
            case ChatContextMenu.MENU_COPY:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Torronor text message", sipMessage.getBody());
                clipboard.setPrimaryClip(clip);
                break;
            case ChatContextMenu.MENU_FORWARD:
                mCurrentMessage = sipMessage;
                Interactions.openChatsBuddiesActivity(this, REQUEST_CODE_CHATS_BUDDIES);
                break;
            case ChatContextMenu.MENU_DELETE:
                int fileFlag;
                int type;
                long groupId;

                fileFlag = sipMessage.getFile() != null ? 1 : 0;
                // A non-zero buddy_to gives type 0 and otherwise type 1. The file flag is 1
                // whenever the message has a file object.
                type = sipMessage.getBuddyTo() != 0 ? 0 : 1;
                groupId = mChat != null ? mChat.getGroupId() : 0;

                ru.torronor.sip.utils.Log.w(TAG, "asfert sip message smid = " + sipMessage.getSmId() + " type = " + type
                        + " file = " + fileFlag + " groupId = " + groupId);

                deleteMessage(sipMessage.getSmId(), type, fileFlag, groupId, sipMessage.getId());

                break;
            case ChatContextMenu.MENU_SAVE_TO_CONTACTS:
                // For example, "tel:+123;Ann" yields number "+123" and name "Ann" for the
                // new-contact screen. Bodies that do not match do nothing.
                Pattern pattern = Pattern.compile("^tel:([0-9\\+]+);(.+)");
                Matcher matcher = pattern.matcher(sipMessage.getBody());
                if (matcher.find()) {
                    EditContactActivity.startNewContactFromData(this, matcher.group(2), matcher.group(1));
                }
                break;
            case ChatContextMenu.MENU_SEND_VIA_GSM:
                // Setting the flag first makes this one-to-one resend go out with GSM set. For
                // mChatTypeTorronor chats, sendMessage switches it off again afterwards.
                mFirstMessageViaGSM = true;
                sendMessage(sipMessage.getBody(), mParticipants.get(0).getPhoneNumber(), mChat);
                break;
            case ChatContextMenu.MENU_REPORT_SPAM:
                showReportSpamDialog(sipMessage);
                break;
            case ChatContextMenu.MENU_SHARE_IMAGE:
                ru.torronor.sip.utils.Log.w(TAG, "MENU SHARE");
                sendContent(sipMessage, ChatContextMenu.MENU_SHARE_IMAGE);
                break;
            case ChatContextMenu.MENU_SHARE_VIDEO:
                sendContent(sipMessage, ChatContextMenu.MENU_SHARE_VIDEO);
                break;
            case ChatContextMenu.MENU_SHARE_AUDIO:
                sendContent(sipMessage, ChatContextMenu.MENU_SHARE_AUDIO);
                break;
            case ChatContextMenu.MENU_SHARE_BINARY:
                sendContent(sipMessage, ChatContextMenu.MENU_SHARE_BINARY);
                break;
            case ChatContextMenu.MENU_INFO:
                getMessageInfo(sipMessage);
                break;
        }

        return true;
    }

    private void getMessageInfo(SipMessage sipMessage) {
        showInfoFragment(sipMessage);
    }

    /**
     * Passes the send, submit and read times to the info panel as longs. onBackPressed removes it
     * by its tag.
     */
    private void showInfoFragment(SipMessage sipMessage) {

        Bundle bundle = new Bundle();
        bundle.putLong("messageSent", sipMessage.getSendTime());
        bundle.putLong("messageSubmit", sipMessage.getSubmitTime());
        bundle.putLong("messageRead", sipMessage.getReadTime());

        MessageInfoFragment messageInfoFragment = new MessageInfoFragment();
        messageInfoFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.message_info_fragment_container, messageInfoFragment, MessageInfoFragment.TAG);
        fragmentTransaction.commit();

    }

    private void sendContent(SipMessage message, int item) {
        String intentType = "*/*";

        switch (item) {
            case ChatContextMenu.MENU_SHARE_IMAGE:
                intentType = "image/*";
                break;
            case ChatContextMenu.MENU_SHARE_VIDEO:
                intentType = "video/*";
                break;
            case ChatContextMenu.MENU_SHARE_AUDIO:
                intentType = "audio/*";
                break;
        }

        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            boolean fileExists = mChatAdapter.checkIsFileExists(message.getFile().getLocalPath());
            if (fileExists) {
                startSharing(message, shareIntent, intentType);
            } else {
                mChatAdapter.downloadFile(message);
                downloadFileObserver = new DownloadFileObserver();
                fileDownloaderListener = new FileDownloaderListener(message, shareIntent, intentType, downloadFileObserver);
                ToastUtils.showToast(this, getString(R.string.wait_download), Toast.LENGTH_LONG);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shares the local file as an EXTRA_STREAM file URI through the system chooser. A null local
     * path shows a load-error toast instead.
     */
    private void startSharing(SipMessage message, Intent shareIntent, String intentType) {
        if (message.getFile().getLocalPath() == null) {
            String errorMessage = "Произошла ошибка загрузки, попробуйте повторить попытку";
            ToastUtils.showToast(this, errorMessage, Toast.LENGTH_LONG);
        } else {
            Uri fileUri = Uri.fromFile(new File(message.getFile().getLocalPath()));
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.setType(intentType);
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.chat_context_send_to)));
        }
    }

    /**
     * Treats null and empty as equal to each other and unequal to any other text. Otherwise it
     * compares trimmed, case-insensitive, so " A.jpg" equals "a.JPG". The background loader uses
     * it to detect an unchanged URI.
     */
    public boolean equalsStrIgnoreCase(String str1, String str2) {
        if (TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            return true;
        }

        if (TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)
                || !TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
            return false;
        }

        return str1.trim().equalsIgnoreCase(str2.trim());
    }

    private void createChooseMethodDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Torronor chats offer both call routes; other chats offer GSM only. alertDialog is a
        // field so the click listeners can dismiss it.
        if (mChatTypeTorronor) {
            View view = View.inflate(this, R.layout.choose_variants_2, null);
            TextView tv = (TextView) view.findViewById(R.id.choose_textView1);
            tv.setText(getResources().getString(R.string.activity_contact_call_via_torronor));
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    createChooseNumberDialog(false);
                    alertDialog.dismiss();
                }

            });

            TextView tv2 = (TextView) view.findViewById(R.id.choose_textView2);
            tv2.setText(getResources().getString(R.string.activity_contact_call_via_gsm));
            tv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createChooseNumberDialog(true);
                    alertDialog.dismiss();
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
                    createChooseNumberDialog(true);
                    alertDialog.dismiss();
                }

            });

            builder.setView(view);
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only the single peer number exists, so no choice is shown and the call starts directly with
     * the chosen route.
     */
    private void createChooseNumberDialog(boolean isGSM) {
        if (!TextUtils.isEmpty(mNumber)) {
            String[] arrayNums = new String[]{mNumber};
            makeCall(arrayNums[0], isGSM);
        }
    }

    @Override
    public void OnStickerClick(int pos) {
        // The sticker travels as a text message built from sticker_pattern with the tapped
        // position.
        String sticker = getResources().getString(R.string.sticker_pattern, pos);
        sendMessage(sticker);
    }

    public void showReportSpamDialog(final SipMessage message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.activity_chat_spam_report_dialog_title)
                .setMessage(R.string.activity_chat_spam_report_dialog_messege)
                .setPositiveButton(R.string.slider_dialog_pos_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (isPhonePermissionGranted()) {
                            reportSpam(message.getSmId(), message.getBody());
                            deleteChat();
                        }
                    }
                })
                .setNegativeButton(R.string.slider_dialog_neg_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @TargetApi(23)
    public boolean checkPermission() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.USE_SIP") != PackageManager.PERMISSION_GRANTED) {

            if (permissionDialog == null) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setMessage(R.string.permissions_was_denied)
                        .setPositiveButton(R.string.slider_dialog_pos_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                openApplicationSettings();
                            }
                        })
                        .setNegativeButton(R.string.slider_dialog_neg_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                askForPermissons();
                            }
                        });

                permissionDialog = builder.create();
                permissionDialog.show();
            }

            return false;
        }

        return true;
    }

    @Override
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, REQUEST_SIP_PERMISSIONS);
    }

    @TargetApi(23)
    private void askForPermissons() {
        // The request list holds USE_SIP only when it is still missing, and the result comes back
        // under REQUEST_SIP_PERMISSIONS.
        ArrayList<String> permissons = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, "android.permission.USE_SIP") != PackageManager.PERMISSION_GRANTED) {
            permissons.add("android.permission.USE_SIP");
        }

        String[] items = permissons.toArray(new String[permissons.size()]);
        requestPermissions(items, REQUEST_SIP_PERMISSIONS);
    }

    /**
     * The adapter calls onStart after it starts a service. Binding again then connects, because
     * the earlier flag-0 bind did not create the service.
     */
    private class FileServiceStartListener implements ChatAdapter.OnServiceStartListener {
        @Override
        public void onStart() {
            bindFileService();
        }
    }

    private class AudioServiceStartListener implements ChatAdapter.OnServiceStartListener {
        @Override
        public void onStart() {
            bindAudioService();
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ru.torronor.sip.utils.Log.i("Audio Service", "service connected");
            // The binder is cast straight to the service's local binder class, which works because
            // the service runs in this process.
            AudioPlayService.AudioBinder audioBinder = (AudioPlayService.AudioBinder) service;
            mChatAdapter.setAudioService(audioBinder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ru.torronor.sip.utils.Log.i("Audio Service", "service disconnected");
            mChatAdapter.setAudioService(null);
        }
    }

    private class UploadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ru.torronor.sip.utils.Log.i("Upload Service", "service connected");
            mUploadBinder = service;
            UploadFileService.UploadFileBinder uploadBinder = (UploadFileService.UploadFileBinder) service;
            mChatAdapter.setUploadFileService(uploadBinder.getService());
            // Rows are redrawn after connecting so that in-progress uploads pick up the newly
            // available service.
            mChatAdapter.notifyDatasetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ru.torronor.sip.utils.Log.i("Upload Service", "service disconnected");
            mChatAdapter.setUploadFileService(null);
            mUploadBinder = null;
        }
    }


    private class DownloadServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ru.torronor.sip.utils.Log.i("Download Service", "service connected");
            DownloadFileService.DownloadFileBinder downloadBinder = (DownloadFileService.DownloadFileBinder) service;
            mChatAdapter.setFileService(downloadBinder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ru.torronor.sip.utils.Log.i("Download Service", "service disconnected");
            mChatAdapter.setFileService(null);
        }
    }

    /**
     * Drives multiselect mode. Starting it makes rows selectable, dims the background and hides
     * the toolbar. Ending it reverses these and brings the toolbar back after 500 ms.
     */
    private class MyActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_chat_multiselect, menu);
            mode.setTitle(getString(R.string.selected_count, 0));
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mChatAdapter.setSelectable(true);
            mBackgroundView.setAlpha(0.3f);
            hideActionBar();
            // Returning false tells the framework the menu did not change. The selection setup
            // happens here as a side effect.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.action_forward:
                    // The selection is kept until the chat picker returns, and onActivityResult
                    // then sends it through forwardMessage(Intent).
                    currentForwardMap = mChatAdapter.getSelectedMessages();
                    Interactions.openChatsBuddiesActivity(ChatActivity.this, REQUEST_CODE_CHATS_BUDDIES);
                    break;
                case R.id.action_delete:
                    HashMap<SipMessage, Boolean> selectedMap = mChatAdapter.getSelectedMessages();
                    for (SipMessage sipMessage : selectedMap.keySet()) {
                        int fileFlag;
                        int type;
                        long groupId;

                        fileFlag = sipMessage.getFile() != null ? 1 : 0;
                        type = sipMessage.getBuddyTo() != 0 ? 0 : 1;
                        groupId = mChat != null ? mChat.getGroupId() : 0;

                        ru.torronor.sip.utils.Log.w(TAG, "asfert sip message smid = " + sipMessage.getSmId() + " type = " + type
                                + " file = " + fileFlag + " groupId = " + groupId);

                        deleteMessage(sipMessage.getSmId(), type, fileFlag, groupId, sipMessage.getId());
                    }
                    // Finishing the mode runs onDestroyActionMode, which clears selection and
                    // restores the background and toolbar.
                    mode.finish();
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mChatAdapter.setSelectable(false);
            mBackgroundView.setAlpha(1.0f);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionBar();
                }
            }, 500);
        }
    }

    /**
     * Reveals message times while the list is dragged left. Each visible row's time view scales
     * and fades with the drag. For example, a drag of -60 px against a 120 px maximum gives 0.5.
     * Rows not on the left side also move their content with the finger.
     */
    private class MySwipeCallback implements LeftSwipingRecyclerView.SwipeCallback {

        private int FULL_ANIM_DURATION = 300;

        @Override
        public void onSwipe(RecyclerView recyclerView, float distance, float maxSwipe) {
            float f = Math.abs(distance) / maxSwipe;
            final ChatAdapter.ViewHolder[] holders = getViewHolders(recyclerView);
            if (holders == null) {
                return;
            }

            for (ChatAdapter.ViewHolder vh: holders) {
                View timeView = vh.getTimeView();
                if (timeView != null) {
                    timeView.setScaleX(f);
                    timeView.setScaleY(f);
                    timeView.setAlpha(f);
                    if (!vh.isLeftView()) {
                        vh.getContentContainer().setTranslationX(distance);
                    }
                }
            }
        }

        @Override
        public void onUp(RecyclerView recyclerView, float distance, final float maxSwipe) {
            final ChatAdapter.ViewHolder[] holders = getViewHolders(recyclerView);
            if (holders == null) {
                return;
            }

            // Spring-back time is proportional to how far the list was dragged. For example, 60 px
            // of a 120 px maximum gives round(300 × 0.5) = 150 ms back to 0.
            int animDuration = Math.round(FULL_ANIM_DURATION * Math.abs(distance) / maxSwipe);

            final ValueAnimator va = ValueAnimator.ofFloat(distance, 0);
            va.setDuration(animDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    float f = Math.abs(val) / maxSwipe;
                    for (ChatAdapter.ViewHolder vh: holders) {
                        View timeView = vh.getTimeView();
                        if (timeView != null) {
                            timeView.setScaleX(f);
                            timeView.setScaleY(f);
                            timeView.setAlpha(f);
                            if (!vh.isLeftView()) {
                                vh.getContentContainer().setTranslationX(val);
                            }
                        }
                    }
                }
            });
            va.start();
        }

        /**
         * Collects the holders of the visible range, sized last − first + 1. Positions 3 to 7 give
         * 5 entries. It returns null when the layout reports no visible item.
         */
        private ChatAdapter.ViewHolder[] getViewHolders(RecyclerView recyclerView) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            if (first < 0 || last < 0) {
                return null;
            }

            ChatAdapter.ViewHolder[] holders = new ChatAdapter.ViewHolder[last - first + 1];
            for (int i = first; i <= last; i++) {
                holders[i - first] = (ChatAdapter.ViewHolder) recyclerView.findViewHolderForLayoutPosition(i);
            }
            return holders;
        }
    }

    /**
     * Chooses the chat background. One-to-one chats read "background" from the buddy profile by
     * the contact id in mBundle. Groups read "group_background" from the group row.
     */
    private class BackGroundLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] projection = {"background"};
            Uri uri = DBProvider.BUDDY_PROFILE_URI;
            String selection = "contact_id = ?";
            String[] selectionArgs = {String.valueOf(mBundle.getLong(EXTRA_BUDDY_ID))};

            if (mChat.isGroup()) {

                projection = new String[]{"group_background"};
                uri = DBProvider.GROUP_URI;
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(mChat.getGroupId())};

            }
            return new CursorLoader(ChatActivity.this, uri, projection, selection, selectionArgs, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            String imageUri = null;

            if (data != null && data.moveToFirst()) {

                if (!mChat.isGroup()) {
                    imageUri = data.getString(data.getColumnIndex("background"));
                } else {
                    imageUri = data.getString(data.getColumnIndex("group_background"));
                }

            }

            // Loads again only when the URI differs from the last one applied or the view has no
            // drawable yet. An empty URI falls back to the bundled chat_background image.
            if (!equalsStrIgnoreCase(mImageUri, imageUri) || mBackgroundView.getDrawable() == null) {

                mImageUri = imageUri;

                if (!TextUtils.isEmpty(imageUri)) {

                    Picasso.with(ChatActivity.this).
                            load(imageUri).fit().
                            centerCrop().
                            into(mBackgroundView);

                } else {

                    Picasso.with(ChatActivity.this).
                            load(R.drawable.chat_background).
                            fit().
                            centerCrop().
                            into(mBackgroundView);

                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    /**
     * One listener serves every loader id. onCreateLoader builds each query from mChat and
     * mParticipants, and onLoadFinished starts dependent loaders and applies the results.
     */
    private class ChatContentLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Uri contentUri = null;
            String[] projection = null;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            switch (id) {
                case LOADER_ID_CHAT:
                    // The chat row is addressed by appending mId to DBProvider.CHAT_ID_URI_BASE.
                    contentUri = ContentUris.withAppendedId(DBProvider.CHAT_ID_URI_BASE, mId);
                    break;
                case LOADER_ID_MESSAGES:
                    contentUri = DBProvider.MESSAGE_URI;
                    // The sm_id expression reports a row's local id when it has no server id.
                    // deleteMessage relies on this to spot messages that were never sent.
                    projection = new String[]{
                            "id",
                            "body",
                            "buddy_from",
                            "buddy_to",
                            "send_time",
                            "submit_time",
                            "date",
                            "read_time",
                            "file_id",
                            "status",
                            "status_http",
                            " case  when sm_id IS NULL then id else sm_id end  AS sm_id",
                            "sender",
                            "group_id",
                            "GSM",
                            "server_url",
                            "local_path",
                            "file_type",
                            "file_name",
                            "file_hash",
                            "file_smid",
                            "file_size",
                            "photo_uri",
                            "contact_id",
                            "nickname",
                            "buddies._id AS buddies__id",
                            "local_contact_color",
                            "local_contact_initials",
                            "local_contact_nickname"
                    };

                    if (mChat.isGroup()) {
                        selection = "(group_id=? ) AND (DELETED=? )";
                        selectionArgs = new String[]{Long.toString(mChat.getGroupId()), "0"};
                    } else {

                        selection = "(buddy_from=? OR buddy_to=? ) AND (DELETED=? ) AND (group_id IS NULL)";

                        // One-to-one messages are selected by participant 0's buddy id in either
                        // direction. That is why this loader is only started after the participant
                        // load.
                        String buddy_id = Long.toString(mParticipants.get(0).getId());
                        selectionArgs = new String[]{buddy_id, buddy_id, "0"};
                    }
                    break;
                case LOADER_ID_PARTICIPANTS:
                    if (mChat.isGroup()) {
                        contentUri = DBProvider.PARTICIPANTS_URI;
                        selection = "participant_group_id=?";
                        selectionArgs = new String[]{Long.toString(mChat.getGroupId())};
                    } else {
                        contentUri = DBProvider.BUDDY_URI;
                        selection = "_id=?";
                        selectionArgs = new String[]{Long.toString(mChat.getBuddyId())};
                    }
                    break;
                case LOADER_ID_CHAT_INFO:
                    if (mChat.isGroup()) {

                        contentUri = DBProvider.GROUP_URI;
                        // The group or buddy id is a long, so it is put straight into the
                        // selection text instead of being bound as an argument.
                        selection = "_id = " + mChat.getGroupId();
                        break;

                    } else {

                        contentUri = DBProvider.BUDDY_PLUS_LOCAL_CONTACTS_URI;
                        selection = "buddies._id = " + mChat.getBuddyId();
                        ru.torronor.sip.utils.Log.w(TAG, "title id = " + mChat.getBuddyId());

                        projection = new String[]{
                                "_id",
                                "local_contact_nickname",
                                "local_contact_photo_uri",
                                "local_contact_color",
                                "local_contact_initials",
                                "photo_uri",
                                "phone_number",
                                "nickname"
                        };

                    }
                    break;
                case LOADER_ID_UPLOAD:
                    // Finds messages of this chat still marked file_is_uploading = 1, so their
                    // uploads restart each time this loader delivers.
                    contentUri = DBProvider.MESSAGE_URI;

                    projection = new String[]{
                            "file_id",
                            "receiver",
                            "sm_id",
                            "group_id",
                            "server_url",
                            "local_path",
                            "file_type",
                            "file_hash",
                            "file_smid",
                    };

                    if (mChat.isGroup()) {
                        selection = "(group_id=? ) AND (DELETED=? ) AND (file_is_uploading=? )";
                        selectionArgs = new String[]{Long.toString(mChat.getGroupId()), "0", "1"};
                    } else {

                        selection = "(buddy_from=? OR buddy_to=? ) AND (DELETED=? ) AND (group_id IS NULL) AND (file_is_uploading=? )";

                        String buddy_id = Long.toString(mParticipants.get(0).getId());
                        selectionArgs = new String[]{buddy_id, buddy_id, "0", "1"};
                    }

                    break;
                case LOADER_ID_NOT_SEND_MESSAGES:

                    contentUri = DBProvider.MESSAGES_DELETED_URI;
                    projection = new String[]{
                            "id",
                            "body",
                            "buddy_from",
                            "buddy_to",
                            "submit_time",
                            "date",
                            "send_time",
                            "read_time",
                            "file_id",
                            "status",
                            "status_http",
                            " case  when sm_id IS NULL then id else sm_id end  AS sm_id",
                            "sender",
                            "group_id",
                            "GSM",
                            "server_url",
                            "local_path",
                            "file_type",
                            "file_name",
                            "file_hash",
                            "file_smid",
                            "photo_uri",
                            "contact_id",
                            "nickname",
                            "buddies._id AS buddies__id",
                            "local_contact_color",
                            "local_contact_initials",
                            "local_contact_nickname",
                    };
                    if (mChat.isGroup()) {
                        selection = "(group_id=? ) AND (status = ? ) AND (DELETED=? )";
                        selectionArgs = new String[]{Long.toString(mChat.getGroupId()), EXTRA_MESSAGE_STATUS_NOT_SENDED, "0"};
                    } else {

                        // Args in order: buddy id twice, DELETED "0", status
                        // EXTRA_MESSAGE_STATUS_NOT_SENDED or EXTRA_MESSAGE_STATUS_UNKNOWN, GSM
                        // "0", file_is_uploading "0". A NULL file_is_uploading also matches. Group
                        // chats in the branch above match only EXTRA_MESSAGE_STATUS_NOT_SENDED.
                        selection = "(buddy_from=? OR buddy_to=? ) AND (DELETED=? ) AND (group_id IS NULL) AND (status = ?  OR status = ?  ) AND (GSM = ? ) AND (file_is_uploading = ?  OR file_is_uploading IS NULL)";

                        String buddy_id = Long.toString(mParticipants.get(0).getId());
                        selectionArgs = new String[]{buddy_id, buddy_id, "0", EXTRA_MESSAGE_STATUS_NOT_SENDED, EXTRA_MESSAGE_STATUS_UNKNOWN, "0", "0"};
                    }

                    // Oldest first, so the single row that onLoadFinished handles is the earliest
                    // unsent message.
                    sortOrder = "date ASC";
                    break;
            }
            return new CursorLoader(ChatActivity.this, contentUri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            switch (loader.getId()) {
                case LOADER_ID_CHAT:

                    // If the chat row is absent, mChat becomes or stays null and no further
                    // loaders start. The menu and status receiver are still refreshed.
                    mChat = Chat.fromCursor(data);

                    if (mChat != null) {

                        if (mChat.isGroup()) {
                            mChatAdapter.setShowAvatar(true);
                        }

                        LoaderManager loaderManager = getLoaderManager();
                        loaderManager.initLoader(LOADER_ID_CHAT_INFO, null, mChatContentLoaderListener);
                        loaderManager.initLoader(LOADER_ID_PARTICIPANTS, null, mChatContentLoaderListener);
                        // The chat row has served its purpose once the next loaders start.
                        // onResume and leaveChat recreate it through restartLoader.
                        loaderManager.destroyLoader(LOADER_ID_CHAT);

                    }

                    invalidateOptionsMenu();
                    registerStatusReceiver();

                    break;
                case LOADER_ID_MESSAGES:
                    ru.torronor.sip.utils.Log.d(TAG, "Inserted msg uri count=" + data.getCount());
                    // The adapter takes the new message cursor. The chat is then marked read on
                    // the server and locally, and the menu is rebuilt because the edit item
                    // depends on having messages.
                    mChatAdapter.changeCursor(data);
                    sendReadNotify();
                    setMsgCountToZero();
                    invalidateOptionsMenu();
                    break;
                case LOADER_ID_PARTICIPANTS:

                    Log.d(TAG, "onLoadFinished() returned:  participants reload hehey!");
                    ArrayList<String> nums = new ArrayList<>();
                    mParticipants = null;
                    mParticipants = new ArrayList<>();

                    if (data.moveToFirst()) {

                        do {

                            if (mChat.isGroup()) {
                                // Group member numbers keep digits only, so "+1 (23) 4" becomes
                                // "1234" before the comparison with the account username below.
                                nums.add(data.getString(data.getColumnIndex("participant_buddy_number")).replaceAll("\\D", ""));
                            }

                            Buddy b = new Buddy(data);
                            mParticipants.add(b);

                            LoaderManager loaderManager = getLoaderManager();
                            // These initLoader calls repeat for every row, but LoaderManager
                            // reuses an existing loader for the same id, so each one starts only
                            // once.
                            loaderManager.initLoader(LOADER_ID_MESSAGES, null, mChatContentLoaderListener);
                            loaderManager.initLoader(LOADER_ID_UPLOAD, null, mChatContentLoaderListener);
                            loaderManager.initLoader(LOADER_ID_NOT_SEND_MESSAGES, null, mChatContentLoaderListener);
                            // Overwritten on every row, so the background lookup uses the contact
                            // id of the last participant.
                            mBundle.putLong(EXTRA_BUDDY_ID, b.getContactId());

                        } while (data.moveToNext());

                        if (mChat.isGroup()) {

                            String num = AccountManager.getInstance().getAccount().getUsername();
                            mInGroup = false;

                            for (String s : nums) {
                                if (!TextUtils.isEmpty(s)){
                                    if (s.equals(num)) mInGroup = true;
                                }
                            }

                            if (!mInGroup) {

                                mDeleteChatPlugContainer.setVisibility(View.VISIBLE);
                                mDeleteChatPlugContainer.setOnClickListener(ChatActivity.this);
                                invalidateOptionsMenu();

                            } else {

                                mDeleteChatPlugContainer.setVisibility(View.GONE);
                                mDeleteChatPlugContainer.setOnClickListener(null);
                                invalidateOptionsMenu();
                            }

                            // The member count is the number of participant rows. statusBarText
                            // keeps it so the subtitle comes back after typing stops.
                            setActionBarSubtitle("   " + getResources().getString(R.string.chat_status_substring_users_in_group, data.getCount()));
                            statusBarText = getResources().getString(R.string.chat_status_substring_users_in_group, data.getCount());

                        }
                    }

                    // Started even when no participant rows came back, so the background is always
                    // resolved.
                    getLoaderManager().initLoader(LOADER_ID_BACKGROUND, mBundle, new BackGroundLoaderListener());

                    break;
                case LOADER_ID_CHAT_INFO:

                    if (data.moveToFirst()) {

                        if (mChat.isGroup()) {
                            String title = data.getString(data.getColumnIndex("group_title"));
                            String uri = data.getString(data.getColumnIndex("group_photo"));
                            updateInfo(title, uri, 0, null);

                        } else {
                            String name;
                            // Only one-to-one chats fill mNumber, from the buddy's phone_number
                            // column.
                            mNumber = data.getString(data.getColumnIndex("phone_number"));
                            String nickName = data.getString(data.getColumnIndex("local_contact_nickname"));
                            String buddyNickName = data.getString(data.getColumnIndex("nickname"));

                            // The local contact nickname wins over the buddy nickname.
                            // FormatPhoneNumberUtil then formats the result as the title.
                            if (TextUtils.isEmpty(nickName)) nickName = buddyNickName;

                            name = FormatPhoneNumberUtil.getFormattedNumber(nickName);

                            String uri = DbUtils.getStringValue(data, "local_contact_photo_uri", null);
                            String buddyUri = DbUtils.getStringValue(data, "photo_uri", null);
                            int color = DbUtils.getIntValue(data, "local_contact_color", 0);
                            String initials = DbUtils.getStringValue(data, "local_contact_initials", null);


                            // The buddy photo takes priority over the local-contact photo. In the
                            // last branch uri is empty, so updateInfo falls through to initials or
                            // the stub.
                            if (!TextUtils.isEmpty(buddyUri)) {
                                updateInfo(name, buddyUri, color, initials);
                            } else if (!TextUtils.isEmpty(uri)) {
                                updateInfo(name, uri, color, initials);
                            } else {
                                updateInfo(name, uri, color, initials);
                            }
                        }

                        // Sends any pending EXTRA_FORWARD_MESSAGE once the chat is known and it
                        // can be sent, and only once: this loader delivers again on each resume.
                        if (canSend()) {
                            forwardMessage(forwardMessage);
                            forwardMessage = null;
                        }

                        if (mSipService != null){
                            if (!TextUtils.isEmpty(mNumber) && NetworkManager.getInstance().isConnected()) {
                                ru.torronor.sip.utils.Log.w(TAG, "Subs123 subscribe");
                                if (isPhonePermissionGranted()) {
                                    try {
                                        // The first argument 1 subscribes to the peer's presence.
                                        // onPause sends 0 for the same number.
                                        mSipService.subscribeToUser(1, mNumber);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Widget is created and refreshed on each chat-info load.
                        Widget widget = new Widget();
                        widget.updateWidget();
                    }

                    break;
                case LOADER_ID_UPLOAD:
                    if (data != null && data.moveToFirst()) {
                        do {
                            SipMessage sipMessage = new SipMessage(data);
                            MessageFile messageFile = sipMessage.getFile();
                            // Restarts the upload of every row still marked uploading, passing the
                            // account username as the sender and the message's receiver.
                            String username = AccountManager.getInstance().getAccount().username;
                            ServiceHelper.getInstance().startUploadFileService(
                                    messageFile.getServerUrl(),
                                    messageFile.getLocalPath(),
                                    Long.toString(sipMessage.getSmId()),
                                    username,
                                    sipMessage.getTo(),
                                    Integer.toHexString(messageFile.getHash()),
                                    sipMessage.getFileId());
                        } while (data.moveToNext());
                    }
                    break;
                case LOADER_ID_NOT_SEND_MESSAGES:

                    // Only the oldest not-sent row is handled per delivery, and only while
                    // connected and able to send (the send methods skip silently otherwise). Its
                    // local row is deleted right after it is handed to resend, and the resend
                    // creates a new message.
                    if (data != null && data.moveToFirst() && NetworkManager.getInstance().isConnected() && canSend()) {

                        SipMessage sipMessage = new SipMessage(data);

                        ru.torronor.sip.utils.Log.w(TAG, "SM = " +sipMessage.getBody() + " data.count = " + data.getCount());

                        if (sipMessage.getFile() != null) {
                            resendMessageWithFile(sipMessage.getId(), sipMessage.getFile().getType(), sipMessage.getFile().getLocalPath());
                        } else {
                            resendMessage(sipMessage.getId(), sipMessage.getBody());
                        }

                        String selection = "id = ?";
                        String[] selectionArgs = {String.valueOf(sipMessage.getId())};
                        getContentResolver().delete(DBProvider.MESSAGE_URI, selection, selectionArgs);

                    }

                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Any loader reset clears the adapter's cursor, whichever loader it was.
            mChatAdapter.changeCursor(null);
        }
    }

    /**
     * Registered between onResume and onPause. When connectivity returns and participants are
     * known, it reruns the not-sent loader so the oldest queued message goes out.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ru.torronor.sip.utils.Log.w(TAG, "NETWORK STATE CHANGED");

            if (NetworkManager.getInstance().isConnected() && mParticipants.size() != 0) {
                getLoaderManager().restartLoader(LOADER_ID_NOT_SEND_MESSAGES, null, mChatContentLoaderListener);
            }
        }
    }

    /**
     * Same dot cycle as dotAnimTask, with a name in front. The name can change between runs
     * through setStr.
     */
    class TypingTask implements Runnable {

        int dotCount = 0;
        String dots = ".";
        String str;

        TypingTask(String str) {
            this.str = str;
        }

        @Override
        public void run() {
            dotCount++;

            switch (dotCount) {
                case 1:
                    dots = ".";
                    break;
                case 2:
                    dots = "..";
                    break;
                case 3:
                    dots = "...";
                    dotCount = 0;
                    break;
            }

            setActionBarSubtitle("  " + str + " " + getResources().getString(R.string.activity_chat_typing) + dots);
            typingHandler.postDelayed(this, 1000);

        }

        public void setStr(String str) {
            this.str = str;
        }
    }

    /**
     * Registers itself on the given observable when constructed. Any notification then opens the
     * share chooser for its message, whatever argument comes with it.
     */
    public class FileDownloaderListener implements Observer {

        private SipMessage message;
        private final Intent shareIntent;
        private final String intentType;
        private final Observable observable;

        FileDownloaderListener(SipMessage message, Intent shareIntent, String intentType, Observable observable) {
            this.message = message;
            this.shareIntent = shareIntent;
            this.intentType = intentType;
            this.observable = observable;
            this.observable.addObserver(this);
        }

        public SipMessage getMessage() {
            return message;
        }

        public void setMessage(SipMessage message) {
            this.message = message;
        }

        @Override
        public void update(Observable observable, Object o) {
            startSharing(message, shareIntent, intentType);
        }
    }

    /**
     * Finishes one forward after its file download. The SIP service captured at creation is stored
     * back into mSipService before sending, because the activity's own field may have been cleared
     * by onDestroy by then.
     */
    public class FileForwardDownloaderListener implements Observer {


        private SipMessage currentMessage;
        private final String number;
        private final Chat chat;
        private final ISipService sipService;
        private final DownloadFileObserver observable;

        FileForwardDownloaderListener(SipMessage message, String number, Chat chat, ISipService sipService, DownloadFileObserver observable) {
            this.currentMessage = message;
            this.number = number;
            this.chat = chat;
            this.sipService = sipService;
            this.observable = observable;
            observable.addObserver(this);
        }

        public SipMessage getCurrentMessage() {
            return currentMessage;
        }

        public DownloadFileObserver getObservable() {
            return observable;
        }

        public void setCurrentMessage(SipMessage message) {
            this.currentMessage = message;
        }

        @Override
        public void update(Observable observable, Object o) {

            mSipService = sipService;

            boolean isLocalPathCorrect;
            boolean permissionRead;

            String localpath = currentMessage.getFile().getLocalPath();
            isLocalPathCorrect = !TextUtils.isEmpty(localpath) && new File(localpath).exists();
            permissionRead = canReadFromDisc();

            // The send needs the downloaded file on disk and read access. Both failure cases show
            // the same storage-access toast.
            if (isLocalPathCorrect) {
                if (permissionRead) {

                    sendMessageWithFile(currentMessage.getFile().getType(), currentMessage.getFile().getLocalPath(), number, chat);

                } else {
                    ToastUtils.showToast(ChatActivity.this, R.string.no_storage_access, Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.showToast(ChatActivity.this, R.string.no_storage_access, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * setChanged must precede notifyObservers, because java.util.Observable notifies nobody unless
     * the changed flag is set.
     */
    public class DownloadFileObserver extends Observable {

        DownloadFileObserver() {
        }

        public void fileDownloaded() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Item ids for the message context menu, matched in onContextItemSelected. The share ids also
     * select the MIME type in sendContent.
     */
    public interface ChatContextMenu {
        int MENU_COPY = 1;
        int MENU_FORWARD = 2;
        int MENU_DELETE = 3;
        int MENU_SAVE_TO_CONTACTS = 4;
        int MENU_SEND_VIA_GSM = 5;
        int MENU_REPORT_SPAM = 6;
        int MENU_SHARE_IMAGE = 7;
        int MENU_SHARE_VIDEO = 8;
        int MENU_SHARE_AUDIO = 9;
        int MENU_SHARE_BINARY = 10;
        int MENU_INFO = 11;
    }
}
