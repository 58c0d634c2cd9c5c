/*
 * Hosts the SIP stack behind a binder. onCreate starts a HandlerThread and queues one task that
 * starts the stack and adds every active account from the database; a broadcast receiver then adds
 * or removes accounts as rows change. Most binder methods wrap a stack call in a Runnable posted
 * to that same thread, so requests run one at a time in the order they arrive. A few (call list,
 * media state and audio routing, call info, NAT type) run directly on the calling binder thread.
 * onDestroy queues sipStop behind the pending tasks and then stops the thread.
 */
package ru.torronor.sip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import org.pjsip.pjsua.pjsua;

import ru.torronor.sip.api.MediaState;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.pjsip.PjSipService;
import ru.torronor.sip.service.impl.SipCallSessionImpl;
import ru.torronor.sip.utils.Log;
import ru.torronor.sip.utils.Threading;
import ru.torronor.torronor.InCallActivity;
import ru.torronor.torronor.database.DBProvider;

/**
 * The SIP service that every screen binds: it runs the stack (PjSipService) for the phone's
 * account, follows the accounts table, and carries out the screens' requests (ISipService) on a
 * thread of its own.
 */
public class SipService extends Service {

    private static final String THIS_FILE = "SipService";

    /**
     * Handled in onStartCommand; the SIP status for the hang-ups is read from EXTRA_HANGUP_STATUS
     * and defaults to 0.
     */
    public static final String ACTION_HANGUP = "SipService.ACTIONS.hangup";
    public static final String EXTRA_HANGUP_STATUS = "SipService.ACTIONS.hangup_status";
    /**
     * Both account broadcasts carry the account's database id as the long extra "id".
     */
    public static final String ACTION_ACCOUNT_CHANGED = "ru.torronor.sip.service.ACCOUNT_CHANGED";
    public static final String ACTION_ACCOUNT_DELETED = "ru.torronor.sip.service.ACCOUNT_DELETED";

    /**
     * Server clock minus local clock, from the first message the server timestamps.
     */
    public static long serverTimeDiff = 0;

    /**
     * Created in onCreate, so it is null before the service is created.
     */
    public SipNotifications notificationManager;
    public boolean supportMultipleCalls = false;

    private PjSipService pjService;
    private HandlerThread mExecutorThread;
    /**
     * Bound to the executor thread's looper in onCreate; every task posted through
     * SipServiceExecutor runs here in FIFO order.
     */
    private Handler mExecutor;
    /**
     * Used for work that must run on the UI thread, such as toasts.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * A task of the service's thread; the stack is used from that thread only.
     */
    public static abstract class SipRunnable implements Runnable {
        protected abstract void doRun() throws SameThreadException;

        /**
         * The exception is caught and logged here, so one failing task does not stop the executor
         * thread from running later tasks.
         */
        @Override
        public void run() {
            try {
                doRun();
            } catch (SameThreadException e) {
                Log.e(THIS_FILE, "Not done from the service's thread", e);
            }
        }
    }

    public static class SameThreadException extends Exception {
        public SameThreadException() {
            super("Should be launched from the service's thread");
        }
    }

    /**
     * Runs tasks one after another on the service's thread.
     */
    public class SipServiceExecutor {
        /**
         * Requires onCreate to have set mExecutor first; tasks run later, in the order posted,
         * never inline on the caller's thread.
         */
        public void execute(Runnable task) {
            mExecutor.post(task);
        }
    }

    private final SipServiceExecutor mSipServiceExecutor = new SipServiceExecutor();

    private final BroadcastReceiver mAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id comes back as -1. For a change, the row is read on the executor thread;
            // only an existing, active account is added, and an inactive or missing one is not
            // removed from the stack.
            final long id = intent.getLongExtra("id", -1);
            if (ACTION_ACCOUNT_CHANGED.equals(intent.getAction())) {
                getExecutor().execute(new SipRunnable() {
                    @Override
                    protected void doRun() {
                        SipProfile account = getAccount(id);
                        if (account != null && account.active) {
                            pjService.addAccount(account);
                        }
                    }
                });
            } else if (ACTION_ACCOUNT_DELETED.equals(intent.getAction())) {
                getExecutor().execute(new SipRunnable() {
                    @Override
                    protected void doRun() {
                        // The stack removes the account by its database id.
                        pjService.removeAccount(id);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The stack and executor must exist before the receiver is registered, because its handler
        // posts tasks that use both.
        notificationManager = new SipNotifications(this);
        mExecutorThread = new HandlerThread("SipService.Executor");
        mExecutorThread.start();
        mExecutor = new Handler(mExecutorThread.getLooper());
        pjService = new PjSipService(this);

        IntentFilter filter = new IntentFilter(ACTION_ACCOUNT_CHANGED);
        filter.addAction(ACTION_ACCOUNT_DELETED);
        registerReceiver(mAccountReceiver, filter);

        // Starting the stack and adding accounts share one task, so sipStart always completes
        // before the first addAccount.
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() {
                pjService.sipStart();
                // Only rows whose active column equals "1" are loaded; a null cursor leaves the
                // stack started with no accounts.
                Cursor c = getContentResolver().query(DBProvider.ACCOUNT_URI, null, "active = ?",
                        new String[] {"1"}, null);
                if (c != null) {
                    while (c.moveToNext()) {
                        pjService.addAccount(new SipProfile(c));
                    }
                    c.close();
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, so the check avoids
        // reading a missing action.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            final int status = intent.getIntExtra(EXTRA_HANGUP_STATUS, 0);
            getExecutor().execute(new SipRunnable() {
                @Override
                protected void doRun() {
                    // Every call the stack reports as active is hung up with the same status;
                    // inactive ones are skipped.
                    for (SipCallSessionImpl call : pjService.getUserAgentReceiver().getCalls()) {
                        if (call.isActive()) {
                            pjService.callHangup(call.getCallId(), status);
                        }
                    }
                }
            });
        }
        // Asks the system to recreate the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first so no account task is posted once shutdown starts.
        unregisterReceiver(mAccountReceiver);
        // Queued behind every request already posted, so those run before the stack is stopped;
        // the thread is then passed to stopHandlerThread.
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() {
                pjService.sipStop();
            }
        });
        Threading.stopHandlerThread(mExecutorThread, false);
        super.onDestroy();
    }

    public SipServiceExecutor getExecutor() {
        return mSipServiceExecutor;
    }

    public PjSipService getPjSipService() {
        return pjService;
    }

    public Context getServiceContext() {
        return this;
    }

    /**
     * Runs the query on the caller's thread. Returns null when the cursor is null or has no row
     * for the id.
     */
    public SipProfile getAccount(long id) {
        SipProfile account = null;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, id),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                account = new SipProfile(c);
            }
            c.close();
        }
        return account;
    }

    public int getGSMCallState() {
        // Returns the phone's telephony call state (idle, ringing or off-hook) from
        // TelephonyManager.
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }

    public void notifyUserOfMessage(final String message) {
        // Posted to the main looper because callers may be on the executor thread, and a toast
        // must be shown from the UI thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SipService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Calls are never answered by themselves: the user answers.
     */
    public int shouldAutoAnswer(String remoteContact, SipProfile account, Bundle extraHeaders) {
        return 0;
    }

    /**
     * Accounts stay registered after outgoing calls, so no unregistration waits for the calls to
     * end.
     */
    public void treatDeferUnregistersForOutgoing() {
    }

    public static Intent buildCallUiIntent(Context context, SipCallSession callInfo) {
        Intent intent = new Intent(context, InCallActivity.class);
        intent.putExtra("call_info", new SipCallSession(callInfo));
        // Needed because the activity is started from a service or notification context, not from
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Maps dial-pad key codes to DTMF characters: KEYCODE_5 (12) gives '0' + 12 - 7 = '5'; star
     * and pound map to "*" and "#", and any other key to null.
     */
    private static String dtmfDigit(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        }
        return keyCode == KeyEvent.KEYCODE_STAR ? "*" : keyCode == KeyEvent.KEYCODE_POUND ? "#" : null;
    }

    /**
     * Shorthand for posting to the executor thread, so binder calls return before the stack work
     * is done.
     */
    private void run(final Runnable task) {
        getExecutor().execute(task);
    }

    private final ISipService.Stub mBinder = new ISipService.Stub() {

        @Override
        public void setRegistrationCodec(final String code, final String devId, final int accId) {
            run(new Runnable() {
                public void run() {
                    // The stack takes the account id first, unlike the binder method's parameter
                    // order.
                    pjService.setRegistrationCodec(accId, code, devId);
                }
            });
        }

        @Override
        public void askBalance(final int accId) {
            run(new Runnable() {
                public void run() {
                    pjService.askBalance(accId);
                }
            });
        }

        /**
         * 1 logs out; 0 removes the account from the server too.
         */
        @Override
        public void logOutAll(final int logout) {
            run(new Runnable() {
                public void run() {
                    // Works on the account the stack marks active and translates its stack id back
                    // to the database id. logOutAll(1) passes false and logOutAll(0) passes true.
                    long dbId = pjService.getDbId(pjService.activePjsipId());
                    pjService.logout(dbId, logout == 0);
                }
            });
        }

        @Override
        public void sendMessage(final String text, final String number, final int accId, final boolean viaGsm) {
            run(new Runnable() {
                public void run() {
                    // Group id 0 means a direct message; file type 0 with a null path means no
                    // attachment.
                    pjService.sendMessage(accId, number, 0, text, viaGsm, 0, null);
                }
            });
        }

        @Override
        public void sendGroupMessage(final String text, final long groupId, final int accId) {
            run(new Runnable() {
                public void run() {
                    // Group messages have no number and never go over GSM.
                    pjService.sendMessage(accId, null, groupId, text, false, 0, null);
                }
            });
        }

        @Override
        public void sendMessageWithFile(final String text, final String number, final long accId, final int fileType,
                                        final String path, final boolean viaGsm) {
            run(new Runnable() {
                public void run() {
                    // Here the account id arrives as a long, unlike the int in the other send
                    // methods.
                    pjService.sendMessage(accId, number, 0, text, viaGsm, fileType, path);
                }
            });
        }

        @Override
        public void sendGroupMessageWithFile(final String text, final long groupId, final int accId,
                                             final int fileType, final String path) {
            run(new Runnable() {
                public void run() {
                    pjService.sendMessage(accId, null, groupId, text, false, fileType, path);
                }
            });
        }

        @Override
        public void notifyMessageRead(final int accId, final long buddyId, final long groupId) {
            run(new Runnable() {
                public void run() {
                    pjService.notifyMessageRead(accId, buddyId, groupId);
                }
            });
        }

        @Override
        public void typing(final String number, long groupId, final int isTyping) {
            run(new Runnable() {
                public void run() {
                    // The active stack account is used and groupId is not passed; the number is
                    // converted with pj_str_copy before the native call.
                    pjsua.send_typing(pjService.activePjsipId(),
                            pjsua.pj_str_copy(number), isTyping);
                }
            });
        }

        @Override
        public void subscribeToUser(final int onOff, final String number) {
            run(new Runnable() {
                public void run() {
                    // onOff is passed through unchanged to the native call.
                    pjsua.subscribe_to_user(pjService.activePjsipId(),
                            pjsua.pj_str_copy(number), onOff);
                }
            });
        }

        @Override
        public void deleteMessage(final long smid, int type, int fileFlag, long groupId) {
            run(new Runnable() {
                public void run() {
                    // Only the message id and the active account reach the stack; type, fileFlag
                    // and groupId are not passed.
                    pjsua.delete_message(pjService.activePjsipId(), smid);
                }
            });
        }

        @Override
        public void deleteChat(long smid, final long groupId, final String number) {
            run(new Runnable() {
                public void run() {
                    // The chat is identified by group id and number; smid is not passed.
                    pjsua.delete_chat(pjService.activePjsipId(), groupId,
                            pjsua.pj_str_copy(number));
                }
            });
        }

        @Override
        public void spamReport(final long smid, String body, String number) {
            run(new Runnable() {
                public void run() {
                    // Only the message id is sent; body and number are not passed.
                    pjsua.report_spam(pjService.activePjsipId(), smid);
                }
            });
        }

        @Override
        public void addUserToBlackList(final String number) {
            run(new Runnable() {
                public void run() {
                    pjsua.add_to_blacklist(pjService.activePjsipId(),
                            pjsua.pj_str_copy(number));
                }
            });
        }

        @Override
        public void removeUserFromBlackList(final String number) {
            run(new Runnable() {
                public void run() {
                    pjsua.remove_from_blacklist(pjService.activePjsipId(),
                            pjsua.pj_str_copy(number));
                }
            });
        }

        @Override
        public void getBlackList() {
            run(new Runnable() {
                public void run() {
                    // The result is not returned to the caller here; the call only asks the stack
                    // for the list.
                    pjsua.get_blacklist(pjService.activePjsipId());
                }
            });
        }

        @Override
        public void getGroupChatInfo(final long groupId) {
            run(new Runnable() {
                public void run() {
                    pjsua.group_get_chat_info(pjService.activePjsipId(), groupId);
                }
            });
        }

        @Override
        public void setGroupChatName(final long groupId, final String name) {
            run(new Runnable() {
                public void run() {
                    pjsua.group_set_name(pjService.activePjsipId(), groupId,
                            pjsua.pj_str_copy(name));
                }
            });
        }

        @Override
        public void setGroupChatPhoto(final long groupId, final String url) {
            run(new Runnable() {
                public void run() {
                    pjsua.group_set_photo(pjService.activePjsipId(), groupId,
                            pjsua.pj_str_copy(url));
                }
            });
        }

        @Override
        public void modifyAbonentsGroupChat(final long groupId, final String number, final int add) {
            run(new Runnable() {
                public void run() {
                    // add is passed to the native call as given, together with the number.
                    pjsua.group_modify_abonents(pjService.activePjsipId(), groupId,
                            pjsua.pj_str_copy(number), add);
                }
            });
        }

        /**
         * A GSM call goes to the phone's dialer; any other call through the stack.
         */
        @Override
        public void makeCall(final String number, final int accId, boolean isGsm) {
            // The GSM path runs at once on the binder thread and returns without touching the
            // stack, so accId is not used there.
            if (isGsm) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
            run(new Runnable() {
                public void run() {
                    pjService.makeCall(accId, number);
                }
            });
        }

        @Override
        public SipCallSession[] getCalls() {
            // Reads the call list on the binder thread and wraps each call in a SipCallSession,
            // the type the binder interface returns.
            SipCallSessionImpl[] calls = pjService.getUserAgentReceiver().getCalls();
            SipCallSession[] result = new SipCallSession[calls.length];
            for (int i = 0; i < calls.length; i++) {
                result[i] = new SipCallSession(calls[i]);
            }
            return result;
        }

        @Override
        public MediaState getCurrentMediaState() {
            // Answered directly from the media manager rather than through the executor.
            return pjService.mediaManager.getMediaState();
        }

        @Override
        public void answer(final int callId, final int status) {
            run(new Runnable() {
                public void run() {
                    pjService.callAnswer(callId, status);
                }
            });
        }

        @Override
        public void hangup(final int callId, final int status) {
            run(new Runnable() {
                public void run() {
                    pjService.callHangup(callId, status);
                }
            });
        }

        @Override
        public void hold(final int callId) {
            run(new Runnable() {
                public void run() {
                    pjService.callHold(callId);
                }
            });
        }

        @Override
        public void reinvite(final int callId, final boolean unhold) {
            run(new Runnable() {
                public void run() {
                    pjService.callReinvite(callId, unhold);
                }
            });
        }

        @Override
        public void sendDtmf(final int callId, int keyCode) {
            // The digit is resolved before queueing, so keys with no DTMF mapping are dropped and
            // no task is posted.
            final String digit = dtmfDigit(keyCode);
            if (digit != null) {
                run(new Runnable() {
                    public void run() {
                        pjService.sendDtmf(callId, digit);
                    }
                });
            }
        }

        @Override
        public void adjustVolume(SipCallSession callInfo, int direction, int flags) {
            // Applies to the stream the media manager controls; callInfo is not passed.
            pjService.mediaManager.adjustStreamVolume(direction, flags);
        }

        @Override
        public void setMicrophoneMute(boolean on) {
            pjService.mediaManager.setMicrophoneMute(on);
        }

        @Override
        public void setSpeakerphoneOn(boolean on) {
            pjService.mediaManager.setSpeakerphoneOn(on);
        }

        @Override
        public void setBluetoothOn(boolean on) {
            // Like mute and speakerphone, this goes straight to the media manager on the caller's
            // thread.
            pjService.mediaManager.setBluetoothOn(on);
        }

        @Override
        public void startRecording(final int callId, int way) {
            run(new Runnable() {
                public void run() {
                    // The way argument is not passed to the stack.
                    pjService.startRecording(callId);
                }
            });
        }

        @Override
        public void stopRecording(final int callId) {
            run(new Runnable() {
                public void run() {
                    pjService.stopRecording(callId);
                }
            });
        }

        /**
         * Calls carry no video or encryption options to change.
         */
        @Override
        public void updateCallOptions(int callId, Bundle options) {
        }

        /**
         * Calls are not ZRTP-encrypted, so there is no SAS to verify.
         */
        @Override
        public void zrtpSASVerified(int callId) {
        }

        // Does nothing, like zrtpSASVerified.
        @Override
        public void zrtpSASRevoke(int callId) {
        }

        @Override
        public String showCallInfosDialog(int callId) {
            // Returns "" for an unknown call id; otherwise the remote contact, a line break, then
            // the last status code and comment, for example "486 Busy Here".
            SipCallSessionImpl call = pjService.getUserAgentReceiver().getCallInfo(callId);
            return call == null ? "" : call.getRemoteContact() + "\n" + call.getLastStatusCode() + " "
                    + call.getLastStatusComment();
        }

        @Override
        public String getLocalNatType() {
            // Returns the NAT type the stack has detected, read on the caller's thread.
            return pjService.getDetectedNatType();
        }
    };
}
