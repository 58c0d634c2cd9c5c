/*
 * Receives pjsua stack callbacks for calls, registration, presence, messages, groups and account
 * events, and turns them into content-provider writes, broadcasts, notifications, ringing and
 * wake-lock changes. For calls, each callback refreshes a SipCallSessionImpl in callsList from the
 * stack and does sound and wake-lock work on the calling thread. It then posts ON_CALL_STATE or
 * ON_MEDIA_STATE to a WorkerHandler on its own HandlerThread, which handles notifications, call UI
 * launch, call logging and CALL_CHANGED broadcasts. Live messages (sync 0) are written at once.
 * Sync messages are buffered and flushed every 50 and when on_pager_status_torronor ends the
 * batch. initService must run before callbacks arrive, because it sets pjService, the worker
 * handler and both wake locks; stopService tears the thread down.
 */
package ru.torronor.sip.pjsip;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_int;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_transaction;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pj_stun_nat_detect_result;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_redirect_op;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_buddy_info;
import org.pjsip.pjsua.torronor_file_type;
import org.pjsip.pjsua.torronor_message_status;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.torronor.torronor.R;
import ru.torronor.torronor.api.GetNumberResponse;
import ru.torronor.torronor.api.RegisterNewUserInterface;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.database.DbUtils;
import ru.torronor.torronor.database.models.Chat;
import ru.torronor.torronor.database.models.Group;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.torronor.managers.BadgeManager;
import ru.torronor.torronor.managers.RetrofitInterfaceManager;
import ru.torronor.torronor.preferences.Preferences;
import ru.torronor.torronor.presentation.reg_new_user.RegisterNewUserActivity;
import ru.torronor.torronor.presentation.registration.RegistrationActivity;
import ru.torronor.torronor.presentation.registration_redirect.RegisterRedirectStub;
import ru.torronor.torronor.realm.RealmWriter;
import ru.torronor.torronor.services.ServiceHelper;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.FormatPhoneNumberUtil;
import ru.torronor.torronor.utils.MessageUtils;
import ru.torronor.torronor.utils.NotificationUtils;
import ru.torronor.torronor.utils.TimeUtils;
import ru.torronor.torronor.utils.UIUtils;
import ru.torronor.sip.api.MessageFile;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.api.SipManager;
import ru.torronor.sip.api.SipMessage;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.api.SipUri;
import ru.torronor.sip.service.SipNotificationManager;
import ru.torronor.sip.service.SipNotifications;
import ru.torronor.sip.service.SipService;
import ru.torronor.sip.service.SipService.SameThreadException;
import ru.torronor.sip.service.impl.SipCallSessionImpl;
import ru.torronor.sip.utils.CallLogHelper;
import ru.torronor.sip.utils.Compatibility;
import ru.torronor.sip.utils.Log;
import ru.torronor.sip.utils.Threading;
import ru.torronor.sip.utils.TimerWrapper;

/**
 * pjsua calls these Callback overrides as stack events occur. Call sessions, the sync buffers and
 * the number cache live in fields of this single instance and are shared by the stack thread and
 * the worker thread.
 */
public class UAStateReceiver extends Callback {

	private static final String THIS_FILE = "SIP UA Receiver";
	/**
	 * Set by initService. Almost every handler dereferences pjService.service, so initService has
	 * to run before stack callbacks are delivered.
	 */
	private PjSipService pjService;
	
	
	// Minimal delay between two launches of the call UI
	static final long LAUNCH_TRIGGER_DELAY = 2000;
	/**
	 * Elapsed-realtime milliseconds of the last call UI launch. Starting at 0 lets the first
	 * launch through once the device has been up more than LAUNCH_TRIGGER_DELAY.
	 */
	private long lastLaunchCallHandler = 0;
	// WakeLock
	private PowerManager.WakeLock eventLock;
	/**
	 * Partial wake lock acquired when a call reports any state other than DISCONNECTED, and
	 * released on DISCONNECTED. It is not reference counted, so one release frees it however many
	 * acquires came before.
	 */
	private PowerManager.WakeLock ongoingCallLock;
	/**
	 * Only feeds the unlock log line; the reference-counted eventLock keeps the real count.
	 */
	private int eventLockCount = 0;
	/**
	 * Set in initService. The incoming-call vibration is cancelled through it on confirm, on
	 * disconnect and when media starts.
	 */
	Vibrator vibrator;


	// Async handling
	private static class WorkerHandler extends Handler {
		/**
		 * Weak, so the worker thread's handler does not keep the receiver alive. A message that
		 * arrives after the receiver is gone is dropped.
		 */
		WeakReference<UAStateReceiver> sr;

		public WorkerHandler(Looper looper, UAStateReceiver r) {
			super(looper);
			Log.d(THIS_FILE, "Create async worker !!!");
			sr = new WeakReference<UAStateReceiver>(r);
		}

		// Handler to do actions async based on events
		public void handleMessage(Message msg) {
			Log.d(THIS_FILE, "handleMessage: " + msg.what);
			UAStateReceiver r = sr.get();
			if (r == null) {
				return;
			}
			
			// Keeps the CPU awake for the whole message, so the device cannot sleep between steps.
			// It is paired with unlockCpu at the end of handleMessage.
			r.lockCpu();

			switch (msg.what) {
			case ON_CALL_STATE: {
				// This is the same object stored in callsList, not a snapshot, because
				// updateCallInfoFromStack returns the stored instance.
				SipCallSessionImpl callInfo = (SipCallSessionImpl) msg.obj;
				final int callState = callInfo.getCallState();
				
				switch (callState) {
				// No break, so INCOMING falls through into CALLING. An incoming call therefore
				// also gets the call notification, a throttled UI launch and a RINGING broadcast.
				case SipCallSession.InvState.INCOMING: {
					Log.d(THIS_FILE, "INCOMING");
					if (UIUtils.isDisplayOn(r.pjService.service)) {
						ContentValues cv = CallLogHelper.logValuesForCall(r.pjService.service, callInfo, callInfo.getCallStart());
						SipUri.ParsedSipContactInfos callerInfos = SipUri.parseSipContact(cv.getAsString("number"));
						SipUri.getPhoneNumber(callerInfos);
					}
				}
				case SipCallSession.InvState.CALLING: {
					Log.d(THIS_FILE, "CALLING");
					// Repeated for each of these states, so the ongoing call notification tracks
					// the latest session values.
					r.notificationManager.showNotificationForCall(callInfo);
					r.launchCallHandler(callInfo);
					
					r.broadCastAndroidCallState("RINGING", callInfo.getRemoteContact());
					break;
				}
				case SipCallSession.InvState.EARLY:
					Log.d(THIS_FILE, "EARLY");
					// No break here, this is normal
				case SipCallSession.InvState.CONNECTING: {
					Log.d(THIS_FILE, "CONNECTING");
				}
				case SipCallSession.InvState.CONFIRMED: {
					// Call is now ready
					Log.d(THIS_FILE, "CONFIRMED");
					r.notificationManager.showNotificationForCall(callInfo);
					// launchCallHandler drops requests within 2000 ms of the last launch, so the
					// launches repeated across quick state changes mostly collapse into one.
					r.launchCallHandler(callInfo);

					r.broadCastAndroidCallState("OFFHOOK", callInfo.getRemoteContact());

					// Stop ringing
					if (r.pjService.mediaManager != null) {
						if (callState == SipCallSession.InvState.CONFIRMED) {
							r.pjService.mediaManager.stopRing();
							r.vibrator.cancel();
						}
					}
					
					// Send the DTMF queued before the call was confirmed
					if (callState == SipCallSession.InvState.CONFIRMED) {
						// The digits are sent on the service executor, not on this worker thread.
						r.sendPendingDtmf(callInfo.getCallId());
					}
					
					
					if(callState == SipCallSession.InvState.CONFIRMED) {
						// An existing start time is kept and only a zero start is stamped with
						// wall-clock time. A repeated CONFIRMED therefore does not move the start
						// that the call log reads later.
						if(callInfo.getCallStart() == 0) {
							callInfo.setCallStart( System.currentTimeMillis() );
						}
					}
					break;
				}
				case SipCallSession.InvState.DISCONNECTED: {

					Log.d(THIS_FILE, "DISCONNECTED");
					// Stop ringing
					if (r.pjService.mediaManager != null
							&& r.getRingingCall() == null) {
						r.pjService.mediaManager.stopRing();
						r.vibrator.cancel();
					}

					r.broadCastAndroidCallState("IDLE", callInfo.getRemoteContact());

					// No call left, drop the call notifications
					if (r.getActiveCallInProgress() == null) {
						r.notificationManager.cancelCalls();
						if(r.pjService != null && r.pjService.service != null) {
							r.pjService.service.treatDeferUnregistersForOutgoing();
						}
					}
					
					// Log call
					ContentValues cv = CallLogHelper.logValuesForCall(r.pjService.service, callInfo, callInfo.getCallStart());

					// Missed-call rows are not written to the app call log. They still reach
					// the checks below and the system call log.
					if(cv.getAsInteger("type") != CallLog.Calls.MISSED_TYPE) {
						r.pjService.service.getContentResolver().insert(DBProvider.CALLLOG_URI, cv);
					}
					// A row flagged new gets an extra missed-call row and a missed-call
					// notification, both built from the caller's extracted phone number.
					Integer isNew = cv.getAsInteger("new");
					if(isNew != null && isNew == 1) {

						SipUri.ParsedSipContactInfos callerInfos = SipUri.parseSipContact(cv.getAsString("number"));
						String num = SipUri.getPhoneNumber(callerInfos);
						Log.w(THIS_FILE, "num = " + num);
						r.pjService.service.getContentResolver().insert(DBProvider.CALLLOG_URI,
								CallLogHelper.logValuesForMissedCall(r.pjService.service, num));
						SipNotificationManager.getSipNotificationManager().showNotificationForMissedCall(r.pjService.service, num);
					}
					
					// Shows the status to the user only for a call that ended with 404 and whose
					// reason code is not 200. For example, status 404 with comment X displays "404
					// / X".
					if (callInfo.getLastStatusCode() != pjsip_status_code.PJSIP_SC_OK.swigValue()
							&& callInfo.getLastReasonCode() != pjsip_status_code.PJSIP_SC_OK.swigValue()
							&& callInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue()) {
						r.pjService.service.notifyUserOfMessage(callInfo.getLastStatusCode() + " / " + callInfo.getLastStatusComment());
					}
					
					// Integrate with call log
					if (r.mIntegrateWithCallLogs) {
						// Also insert entry in system call logs
						
						cv.put("new", false);
						cv.remove("account_id");
						cv.remove("status_code");
						cv.remove("status_text");
						
						SipUri.ParsedSipContactInfos callerInfos = SipUri.parseSipContact(cv.getAsString("number"));
						if (callerInfos != null) {
							String phoneNumber = SipUri.getPhoneNumber(callerInfos);
							// Contacts that yield no phone number are not written to the system
							// log.
							if (!TextUtils.isEmpty(phoneNumber)) {
								cv.put("number", phoneNumber);
								cv.put("new", false);
								ContentValues extraCv = new ContentValues();
								// An account id of -1 marks a session with no account; then no
								// provider name is added.
								if (callInfo.getAccId() != -1) {
									SipProfile acc = r.pjService.service.getAccount(callInfo.getAccId());
									if (acc != null && acc.display_name != null) {
										extraCv.put("provider", acc.display_name);
									}
								}
						
								CallLogHelper.addCallLog(r.pjService.service, cv, extraCv);
							}
						}
					}
					
					// Applied last, after the state handling and the log rows above have read the
					// session.
					callInfo.applyDisconnect();
					break;
				}
				default:
					break;
				}

				// Finally, manage stack callback and send it to the UI / Api
				// user
				// Inform others that a call state has changed
				r.onBroadcastCallState(callInfo);
				break;
			}
			
			case ON_MEDIA_STATE: {
				// Media updates are stored and broadcast only when
				// Preferences.isScreenLocked(service, true) returns true.
				if(Preferences.isScreenLocked(r.pjService.service, true)) {
					SipCallSession mediaCallInfo = (SipCallSession) msg.obj;
					// Copies only the media status onto the stored session and broadcasts it while
					// still holding the callsList lock.
					synchronized (r.callsList) {
						SipCallSessionImpl callInfo = r.callsList.get(mediaCallInfo.getCallId());
						callInfo.setMediaStatus(mediaCallInfo.getMediaStatus());
						r.callsList.put(mediaCallInfo.getCallId(), callInfo);
						r.onBroadcastCallState(callInfo);
					}
				}
				break;
			}
			default:
				break;
			}
			// Releases the lock taken at the top on every path through the switch.
			r.unlockCpu();

		}

	};

	/**
	 * Returns the session for callId, creating one with only its id set when none exists. It then
	 * refreshes the session from the stack and stores it back. The lock is not held during
	 * PjSipCalls.updateSessionFromPj, so the lookup and the store are separate critical sections.
	 * A SameThreadException from the update propagates, and each caller catches it and skips the
	 * rest of its work.
	 */
	private SipCallSessionImpl updateCallInfoFromStack(Integer callId,
			pjsip_event event) throws SameThreadException {
		Log.d(THIS_FILE, "Updating call infos from the stack");

		// Update the call info object
			SipCallSessionImpl callInfo;
			synchronized (callsList) {
				callInfo = callsList.get(callId);
				if (callInfo == null) {
					callInfo = new SipCallSessionImpl();
					callInfo.setCallId(callId);
				}
			}
			PjSipCalls.updateSessionFromPj(callInfo, event, pjService.service);
		
			synchronized (callsList) {
				callsList.put(callId, callInfo);
			}

		return callInfo;
	}

	/**
	 * SparseArray lookup by pjsua call id; it returns null when nothing is stored.
	 */
	public SipCallSessionImpl getCallInfo(Integer callId) {
		SipCallSessionImpl callInfo;
		synchronized (callsList) {
			callInfo = callsList.get(callId, null);
		}
		return callInfo;
	}

	/**
	 * Builds a new array so callers can iterate it without the lock, and returns an empty array
	 * rather than null. Keys 0 through size minus 1 are looked up through getCallInfo, which
	 * re-enters the callsList monitor; Java monitors are reentrant, so this does not block.
	 */
	public SipCallSessionImpl[] getCalls() {
		SipCallSessionImpl[] infos;
		if (callsList != null) {
			List<SipCallSessionImpl> lInfos = new ArrayList<SipCallSessionImpl>();
			synchronized (callsList) {
				for (int i = 0; i < callsList.size(); i++) {
					SipCallSessionImpl callInfo = getCallInfo(i);
					if (callInfo != null) {
						lInfos.add(callInfo);
					}
				}
			}
			infos = lInfos.toArray(new SipCallSessionImpl[lInfos.size()]);
		} else {
			infos = new SipCallSessionImpl[0];
		}

		return infos;
	}
	
	/**
	 * Taken from the service in initService and used for call, message and voicemail
	 * notifications.
	 */
	private SipNotifications notificationManager;
	/**
	 * Created in initService only when absent and nulled by stopService, so a later initService
	 * starts a new thread and handler.
	 */
	private HandlerThread handlerThread; 
	private WorkerHandler msgHandler;
	/**
	 * Used during a bulk sync. Keyed by group id for group chats and by buddy id otherwise. Each
	 * key keeps the message with the highest sm_id, which later becomes that chat's last message.
	 * findAndUpdateChat empties the map it is given.
	 */
	private HashMap<Long, SipMessage> mUpdateChatsByIdMap = new HashMap<Long, SipMessage>();
	/**
	 * Sync messages waiting to be inserted. writeMessagesToDatabase replaces the list after each
	 * flush, so it holds at most 50 entries between flushes.
	 */
	private ArrayList<SipMessage> mMessageArrayList = new ArrayList<>();
	/**
	 * Maps a phone number to its buddy id, so repeated numbers skip findBuddyOrCreate. It is
	 * replaced with an empty map at the end of a sync, on logout and in on_syncdone.
	 */
	private HashMap<String, Long> mBuddiesMap = new HashMap<>();
	/**
	 * Sessions keyed by pjsua call id. Each read or write of its contents here synchronizes on the
	 * object, and no code here removes entries after a disconnect.
	 */
	private SparseArray<SipCallSessionImpl> callsList = new SparseArray<SipCallSessionImpl>();
	/**
	 * Highest sm_id seen for received and sent messages. They are written to Preferences only when
	 * a sync ends in on_pager_status_torronor.
	 */
	private long mSyncSmidRx;
	private long mSyncSmidTx;

    /**
     * Same action string as the system phone-state broadcast; broadCastAndroidCallState sends it.
     */
    private static final String ACTION_PHONE_STATE_CHANGED = "android.intent.action.PHONE_STATE";
    public static final String UTF_8 = "UTF-8";

	// Settings
	private boolean mIntegrateWithCallLogs;
	private int mMicroSource;
	private boolean mAutoRecordCalls;
	private boolean mPlayWaittone;

    private int mPreferedHeadsetAction;

    /**
     * Set by the first message with a nonzero sync flag. The next on_pager_status_torronor
     * flushes the buffered sync and clears it.
     */
    private boolean syncBegin;
    /**
     * Extra key that carries the blacklist text in the ru.torronor.torronor.black_list broadcast.
     */
    public static final String BLACK_LIST = "black_list";
    public static final String BROADCAST_ACTION = "ru.torronor.torronor.contact_broadcast";
    /**
     * Message codes for WorkerHandler; msg.obj carries the call's session.
     */
    private static final int ON_CALL_STATE = 2;
    private static final int ON_MEDIA_STATE = 3;


	/**
	 * Binds the receiver to the service and creates the worker thread, handler and both wake
	 * locks. Each is created only when absent, so a repeated call reuses them. After stopService,
	 * only the thread and handler are rebuilt, because the wake locks are kept.
	 */
	public void initService(PjSipService srv) {
		pjService = srv;
		notificationManager = pjService.service.notificationManager;
		vibrator = (Vibrator) pjService.service.getSystemService(Context.VIBRATOR_SERVICE);
		

		// Create handler thread
		if (handlerThread == null) {
			handlerThread = new HandlerThread("UAStateAsyncWorker");
			handlerThread.start();
		}
		if (msgHandler == null) {
			msgHandler = new WorkerHandler(handlerThread.getLooper(), this);
		}
		
		if (eventLock == null) {
			PowerManager pm = (PowerManager) pjService.service.getSystemService(Context.POWER_SERVICE);
			eventLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.torronor.sip.inEventLock");
			// Reference counted, so every lockCpu acquire needs its own release. Overlapping locks
			// from a callback and from the worker keep the CPU awake until the last unlock.
			eventLock.setReferenceCounted(true);
		}
		// Create wake lock
		if (ongoingCallLock == null) {
			PowerManager pm = (PowerManager) pjService.service.getSystemService(Context.POWER_SERVICE);
			ongoingCallLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ru.torronor.sip.ongoingCallLock");
			// Not reference counted, so the isHeld checks around acquire and release decide its
			// state, not a count.
			ongoingCallLock.setReferenceCounted(false);
		}
		
		

	}

	/**
	 * Stops the worker thread and drops the handler. Callbacks that post to msgHandler need
	 * initService to have run again first.
	 */
	public void stopService() {
		// Destroy thread handler
		Threading.stopHandlerThread(handlerThread, true);
		handlerThread = null;
		msgHandler = null;
		if (eventLock != null) {
			// Releases once per outstanding acquire. The lock is reference counted, so a single
			// release would leave it held.
			while (eventLock.isHeld()) {
				eventLock.release();
			}
		}

		if(ongoingCallLock != null && ongoingCallLock.isHeld()) {
			ongoingCallLock.release();
		}
	}

	/**
	 * Does nothing before initService has created eventLock.
	 */
	private void lockCpu() {
		if (eventLock != null) {
			Log.d(THIS_FILE, "< LOCK CPU");
			eventLock.acquire();
			eventLockCount++;
		}
	}

	/**
	 * Releases only while held, so an extra unlock does nothing instead of tripping the
	 * under-locked error of a reference-counted wake lock.
	 */
	private void unlockCpu() {
		if (eventLock != null && eventLock.isHeld()) {
			eventLock.release();
			eventLockCount--;
			Log.d(THIS_FILE, "> UNLOCK CPU " + eventLockCount);
		}
	}
	
	public void reconfigure(Context ctxt) {
	}

	/**
	 * On incoming call, broadcast it
	 */
	@Override
	public void on_incoming_call(int accId, int callId,
			SWIGTYPE_p_pjsip_rx_data rdata) {
		// Decides between busy, auto answer and ringing for a new call. If another session is not
		// after-ended and has a different id, the new call is refused when multiple calls are off.
		// Otherwise hasOngoingSipCall is set, which swaps the ringtone for an in-call tone.
		lockCpu();
		RealmWriter.writeRealmLog("SIP UA Receiver on_incoming_call() ");
		
		boolean hasOngoingSipCall = false;
		if( pjService != null && pjService.service != null ) {
			SipCallSessionImpl[] calls = getCalls();
			if(calls != null) {
				for(SipCallSessionImpl iCall : calls) {
					if(!iCall.isAfterEnded()) {

						if(iCall.getCallId() != callId) {
							if(!pjService.service.supportMultipleCalls) {
								Log.e(THIS_FILE, "Settings to not support two call at the same time !!!");
								// The new call is refused with Busy Here because another call is
								// still running.
								pjsua.call_hangup(callId, pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue(), null, null);
								// The early return must release the event lock itself, because it
								// leaves before the try whose finally would.
								unlockCpu();
								return;
							}
							hasOngoingSipCall = true;
						}
					}
				}
			}
		}
		
		try {
			// Creates or refreshes the session in callsList before any answer is sent, so
			// getRingingCall and the worker thread can find it.
			SipCallSessionImpl callInfo = updateCallInfoFromStack(callId, null);
			Log.d(THIS_FILE, "Incoming call << for account " + accId);

			//Take a wake lock
			if(!ongoingCallLock.isHeld()) {
				ongoingCallLock.acquire();
			}
			
			String remContact = callInfo.getRemoteContact();
			callInfo.setIncoming(true);
			notificationManager.showNotificationForCall(callInfo);
			
			SipProfile acc = pjService.getAccountForPjsipId(accId);
			Bundle extraHdr = new Bundle();
			// Only a non-empty Call-Info header is copied into the bundle that shouldAutoAnswer
			// inspects.
			fillRDataHeader("Call-Info", rdata, extraHdr);

			int shouldAutoAnswer = pjService.service.shouldAutoAnswer(remContact, acc, extraHdr);
			Log.d(THIS_FILE, "Should I anto answer ? " + shouldAutoAnswer);
			// A value of 200 or more is sent as the answer status itself: 200 answers at once and
			// 486 refuses. Lower values send 180 Ringing and start local ringing.
			if(shouldAutoAnswer >= 200) {
				pjService.callAnswer(callId, shouldAutoAnswer);
			}else{
				pjService.callAnswer(callId, pjsip_status_code.PJSIP_SC_RINGING.swigValue());
				if(pjService.mediaManager != null) {
					// Full ringtone and vibration play only when there is no GSM call and no other
					// SIP call; otherwise a single in-call tone plays.
					if(pjService.service.getGSMCallState() == TelephonyManager.CALL_STATE_IDLE && !hasOngoingSipCall) {
						ContentValues cv = CallLogHelper.logValuesForCall(pjService.service, callInfo, callInfo.getCallStart());
						SipUri.ParsedSipContactInfos callerInfos = SipUri.parseSipContact(cv.getAsString("number"));
						String phoneNumber = SipUri.getPhoneNumber(callerInfos);
						// The ring sound is picked per caller, from the phone number extracted
						// from the call-log values.
						String soundUri = NotificationUtils.getStaticSoundUriMessage(pjService.service, phoneNumber);

							pjService.mediaManager.startRing(remContact, soundUri);
							if (vibrator.hasVibrator()) {
								Log.v("Can Vibrate", "YES");
							} else {
								Log.v("Can Vibrate", "NO");
							}

							// Only a stored vibration option of 1 vibrates. The pattern waits 100
							// ms, then alternates on and off for 1000, 300, 200, 100, 500, 200 and
							// 100 ms. Repeat index 1 loops from the 1000 ms step until
							// vibrator.cancel runs on confirm, disconnect or media start.
							if(getVibrationOption() == 1) {
								long[] pattern = { 100, 1000, 300, 200, 100, 500, 200, 100 };
								vibrator.vibrate(pattern, 1);
							}

					}else{
						pjService.mediaManager.playInCallTone(1);
					}
				}
			// Sent for every call that is not auto answered, whether a ringtone or only the
			// in-call tone played.
			broadCastAndroidCallState("RINGING", remContact);

			}
			
			
			// Show the call UI unless the call was rejected
			if( shouldAutoAnswer <  300 ) {

				// On API 21 and later with the display on, a caller notification is shown instead
				// of the full-screen activity. Otherwise the throttled launchCallHandler starts
				// the activity.
				if(UIUtils.isDisplayOn(pjService.service) && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH ) {

					ContentValues cv = CallLogHelper.logValuesForCall(pjService.service, callInfo, callInfo.getCallStart());
					SipUri.ParsedSipContactInfos callerInfos = SipUri.parseSipContact(cv.getAsString("number"));
					String phoneNumber = SipUri.getPhoneNumber(callerInfos);
					SipNotificationManager.getSipNotificationManager()
							.showNotificationForCall(pjService.service, phoneNumber, callInfo);

				}else {
					launchCallHandler(callInfo);
				}

				Log.d(THIS_FILE, "Incoming call >>");
			}

			
		} catch (SameThreadException e) {
			// Nothing to do, will be done in handler thread
		} finally {
			unlockCpu();
		}
	}

	/**
	 * Call state has changed, broadcast new state
	 */
	@Override
	public void on_call_state(int callId, pjsip_event e) {
		// Forwards the event to pjsua.css_on_call_state first, then mirrors the new state.
		// Ringing, vibration and wake-lock changes happen here on the callback thread.
		// Notifications, UI and call logging follow on the worker through ON_CALL_STATE.
		pjsua.css_on_call_state(callId, e);
		lockCpu();
		RealmWriter.writeRealmLog("SIP UA Receiver on_call_state() ");
		Log.d(THIS_FILE, "Call state <<");
		try {
			SipCallSession callInfo = updateCallInfoFromStack(callId, e);
			
			//Stop ringing
			if (callInfo.getCallState() == SipCallSession.InvState.DISCONNECTED) {
				// On disconnect the service's mobile-registration handler port is reset before the
				// ring and audio cleanup.
				pjService.resetMobRegHandlerPort();
				vibrator.cancel();
				if(pjService.mediaManager != null) {
					// Ring focus and media settings are reset only when no incoming call is still
					// ringing.
					if(getRingingCall() == null) {
						pjService.mediaManager.stopRingAndUnfocus();
						pjService.mediaManager.resetSettings();
					}
				}

				// Release the ongoing call wake lock
				if(ongoingCallLock != null && ongoingCallLock.isHeld()) {
					ongoingCallLock.release();
				}

				// Dial tone, recording, playback and wait tone belonging to this call id are
				// stopped on disconnect.
				pjService.stopDialtoneGenerator(callId);
				pjService.stopRecording(callId);
				pjService.stopPlaying(callId);
				pjService.stopWaittoneGenerator(callId);
			}else {
				if(ongoingCallLock != null && !ongoingCallLock.isHeld()) {
					ongoingCallLock.acquire();
				}
			}

			
			// Posting keeps the heavier work off the stack thread; the worker takes its own event
			// lock while it handles the message.
			msgHandler.sendMessage(msgHandler.obtainMessage(ON_CALL_STATE, callInfo));
			
			Log.d(THIS_FILE, "Call state >>");
		} catch (SameThreadException ex) {
			// Nothing to do, will be done in handler thread
		} finally {
			unlockCpu();
		}
	}

	/**
	 * Called when the registration status has changed.
	 */
	@Override
	public void on_reg_state(int accountId) {
		// Only the posting runs under the event lock. updateProfileStateFromService runs later on
		// the service executor, outside it.
		Log.d(THIS_FILE, "on_reg_state");
		lockCpu();
		pjService.service.getExecutor().execute(new SipService.SipRunnable() {
			@Override
			public void doRun() throws SameThreadException {
				pjService.updateProfileStateFromService(accountId);
			}
		});
		unlockCpu();
	}

	@Override
	public void on_buddy_state(int buddyId) {
		lockCpu();
		// Reads the buddy info from the stack. The basic status maps to ONLINE or OFFLINE,
		// anything else to UNKNOWN, and an RPID activity of away or busy then overrides that
		// result.
		pjsua_buddy_info binfo = new pjsua_buddy_info();
		pjsua.buddy_get_info(buddyId, binfo);
		RealmWriter.writeRealmLog("SIP UA Receiver on_buddy_state() ");
		Log.d(THIS_FILE, "On buddy " + buddyId + " state " + binfo.getMonitor_pres() + " state "
				+ PjSipService.pjStrToString(binfo.getStatus_text()));
		SipManager.PresenceStatus status = SipManager.PresenceStatus.UNKNOWN;
		String presStatusTxt = PjSipService.pjStrToString(binfo.getStatus_text());
		boolean isDefaultTxt = presStatusTxt.equalsIgnoreCase("Online") || presStatusTxt.equalsIgnoreCase("Offline");
		switch (binfo.getStatus()) {
			case PJSUA_BUDDY_STATUS_ONLINE:
				status = SipManager.PresenceStatus.ONLINE;
				break;
			case PJSUA_BUDDY_STATUS_OFFLINE:
				status = SipManager.PresenceStatus.OFFLINE;
				break;
			default:
				status = SipManager.PresenceStatus.UNKNOWN;
				break;
		}
		switch (binfo.getRpid().getActivity()) {
			case PJRPID_ACTIVITY_AWAY:
				status = SipManager.PresenceStatus.AWAY;
				break;
			case PJRPID_ACTIVITY_BUSY:
				status = SipManager.PresenceStatus.BUSY;
				break;
			default:
				break;
		}
		unlockCpu();
	}

	@Override
	public void on_home_abonent_state(int acc_id, int home_abonent_flag) {
		// A flag of 1 means true and any other value false. The account row is updated only when
		// the stored value differs, so repeated identical reports write nothing. A missing
		// account, or one with id -1, is only logged.
		boolean home_abonent = true;
		Log.d(THIS_FILE, "on_home_abonent_state, acc_id = " + acc_id + ", home_abonent_flag = " + home_abonent_flag);
		lockCpu();
		SipProfile acc = pjService.getAccountForPjsipId(acc_id);
		if(acc != null && acc.id != -1) {
			if(home_abonent_flag != 1) {
				home_abonent = false;
			}
			if(acc.home_abonent != home_abonent) {
				ContentValues cv = new ContentValues();
				cv.put("home_abonent", home_abonent);
				pjService.service.getContentResolver().update(
						ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, acc.id), cv, null, null);
				Log.d(THIS_FILE, "Update home_abonent field: " + cv + "for acc_id = " + acc_id + " & acc.id = " + acc.id);
			}else {
				Log.d(THIS_FILE, "Home_abonent_flag already set");
			}
		}else {
			Log.d(THIS_FILE, "Account is NULL");
		}
		unlockCpu();
	}

	@Override
	public void on_balance_updated(int acc_id, double balance) {
		Log.d(THIS_FILE, "on_balance_updated, acc_id = " + acc_id + ", balance = " + balance);
		lockCpu();
		// Unlike the home-abonent flag, the balance is written on every report without comparing
		// it to the stored value.
		SipProfile acc = pjService.getAccountForPjsipId(acc_id);
		if(acc != null && acc.id != -1) {
			ContentValues cv = new ContentValues();
			cv.put("balance", balance);
			pjService.service.getContentResolver().update(
					ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, acc.id), cv, null, null);
			Log.d(THIS_FILE, "Update balance: " + cv + "for acc_id = " + acc_id + " & acc.id = " + acc.id);
		}
		unlockCpu();
	}

	@Override
	public void on_pager_torronor(int call_id, pj_str_t from, pj_str_t to, pj_str_t contact, pj_str_t text_body,
								   pj_str_t submit_time, pj_str_t file_server,int file_type, int file_hash, long group_id,
								   long sm_id, int sync, int lastMessage, int status) {
		// Stores one message pushed by the server. With sync 0 it is a live message, written and
		// announced at once; any other sync value buffers it into the running sync batch.
		// Direction comes from the sender: a sender other than the account user makes it incoming
		// (forMe, buddy_from set), otherwise it is outgoing (buddy_to set).
		Log.d(THIS_FILE, "GRMSG on_pager_torronor; call_id = " + call_id +
				", from = " + PjSipService.pjStrToString(from) +
				", to = " + PjSipService.pjStrToString(to) +
				", contact = " + PjSipService.pjStrToString(contact) +
				", text_body = " + PjSipService.pjStrToString(text_body) +
				", submit_time = " + PjSipService.pjStrToString(submit_time) +
				", file_server = " + PjSipService.pjStrToString(file_server) +
				", file_type = " + file_type +
				", file_hash = " + file_hash +
				", group_id = " + group_id +
				", sm_id = " + sm_id +
				", sync = " + sync +
				", status = " + status +
				", lastMessage = " + lastMessage);




		lockCpu();
		String timeStr = PjSipService.pjStrToString(submit_time);
		String fromStr = PjSipService.pjStrToString(from);
		String fromNumber = SipUri.getUserSipContact(fromStr);
		String toStr = PjSipService.pjStrToString(to);
		String toNumber = SipUri.getUserSipContact(toStr);
		String contactStr = PjSipService.pjStrToString(contact);
		String bodyStr = PjSipService.pjStrToString(text_body);
		// The submit time is parsed with the pattern "yyyy-MM-dd HH:mm:ss zzz". findAndUpdateChat
		// later uses the current time when this parse gives 0.
		long date = TimeUtils.convertDateStringToMilliseconds(timeStr, "yyyy-MM-dd HH:mm:ss zzz");
		boolean forMe = false;
		long buddy_from = 0;
		long buddy_to = 0;

		SipProfile acc = AccountManager.getInstance().getAccount();
		// Without a current account the message is dropped, after releasing the lock taken above.
		if(acc == null) {
			unlockCpu();
			return;
		}
		// Numbers come from SipUri.getUserSipContact. The cache is tried first, so a sync with
		// many messages from one buddy resolves its id only once.
		if(!fromNumber.equals(acc.username)) {
			if(mBuddiesMap.containsKey(fromNumber)) {
				buddy_from = mBuddiesMap.get(fromNumber);
			}else {
				buddy_from = pjService.findBuddyOrCreate(fromNumber, group_id);
				mBuddiesMap.put(fromNumber, buddy_from);
			}
			forMe = true;
		}else {
			if(mBuddiesMap.containsKey(toNumber)) {
				buddy_to = mBuddiesMap.get(toNumber);
			}else {
				buddy_to = pjService.findBuddyOrCreate(toNumber, group_id);
				mBuddiesMap.put(toNumber, buddy_to);
			}
		}

		MessageFile file = null;
		// File types above FILE_TYPE_NO carry an attachment. The server URL arrives wrapped in
		// angle brackets, which are stripped, so "<abc>" becomes "abc".
		if(file_type > torronor_file_type.FILE_TYPE_NO.swigValue()) {
			String serverUrl = PjSipService.pjStrToString(file_server);
			serverUrl = serverUrl.replace("<", "");
			serverUrl = serverUrl.replace(">", "");
			file = new MessageFile(file_type, file_hash);
			file.setSmid(sm_id);
			file.setServerUrl(serverUrl);
		}
		// A forwarded-file body replaces any attachment built above and leaves the message with an
		// empty body.
		if(MessageUtils.isForwardedFile(bodyStr)) {
			file = MessageUtils.getFileMessageFromString(bodyStr);
			bodyStr = "";
		}

		// An unknown status from the stack is stored as MSG_STATUS_SENDED.
		if(status == torronor_message_status.MSG_STATUS_UNKNOWN.swigValue()) {
			status = torronor_message_status.MSG_STATUS_SENDED.swigValue();
		}

		SipMessage msg =  new SipMessage(fromNumber, toStr, buddy_from, buddy_to, group_id,
				contactStr, bodyStr, status, date, file);

		msg.setSmId(sm_id);

		// A live message is stored as DELIVERED, and its chat is updated at once through a
		// one-entry map keyed the same way as the sync map.
		if(sync == 0) {
			msg.setStatus(torronor_message_status.MSG_STATUS_DELIVERED.swigValue());

			HashMap<Long, SipMessage> notSyncMap = new HashMap<>();
			if(group_id > 0) {
				notSyncMap.put(group_id, msg);
			}else {
				long buddyId = forMe ? buddy_from : buddy_to;
				notSyncMap.put(buddyId, msg);
			}

			RealmWriter.writeRealmLog("SIP UA Receiver on_pager_torronor()  new msg: sm_id = " + sm_id + " bodyStr = " + bodyStr + " Status = MSG_STATUS_DELIVERED");
			writeMessageToDatabase(msg);
			findAndUpdateChat(notSyncMap);

			// Broadcast the message
			String message = msg.getBody();
			Intent intent = new Intent("ru.torronor.sip.service.MESSAGE_RECEIVED");
			intent.putExtra("sender", msg.getFrom());
			intent.putExtra("body", message);
			pjService.service.sendBroadcast(intent, "android.permission.USE_SIP");
			notificationManager.showNotificationForMessage(msg);
			// The last server id is saved per direction: Rx for incoming messages, Tx for outgoing
			// ones.
			if(forMe) {
				Preferences.setSyncSmidRx(pjService.service, sm_id);
			}else {
				Preferences.setSyncSmidTx(pjService.service, sm_id);
			}

			// The badge counter goes up by one for every live message, in either direction.
			BadgeManager.getInstance().setBadgePlusOne();
		}
		else {
			// Any nonzero sync value starts or continues a sync. The begin broadcast and the
			// in-progress flag are repeated for each buffered message.
			Intent intent = new Intent("action.syncbegin");
			Preferences.setSynchronizationInProgress(pjService.service, true);
			pjService.service.sendBroadcast(intent);
			android.util.Log.d(THIS_FILE, "FixStatus intent was send");
			syncBegin = true;
			RealmWriter.writeRealmLog("SIP UA Receiver on_pager_torronor()  syncBegin = true ");


			// For each chat key, keeps the message with the larger sm_id. With 12 stored, an
			// arriving 15 replaces it and a later 13 does not.
			if(group_id > 0) {
				if(mUpdateChatsByIdMap.containsKey(group_id)) {
					if(mUpdateChatsByIdMap.get(group_id).getSmId() < msg.getSmId()) {
						mUpdateChatsByIdMap.put(group_id, msg);
					}
				}else {
					mUpdateChatsByIdMap.put(group_id, msg);
				}
			} else {
				long buddyId = forMe ? buddy_from : buddy_to;
				if(mUpdateChatsByIdMap.containsKey(buddyId)) {
					if(mUpdateChatsByIdMap.get(buddyId).getSmId() < msg.getSmId()) {
						mUpdateChatsByIdMap.put(buddyId, msg);
					}
				}else {
					mUpdateChatsByIdMap.put(buddyId, msg);
				}
			}
			mMessageArrayList.add(msg);
			// Flushes when the buffer reaches exactly 50, writing the messages and updating their
			// chats. Both the list and the map are emptied, so the next flush comes after another
			// 50, and any remainder waits for on_pager_status_torronor.
			if (mMessageArrayList.size() == 50){
				writeMessagesToDatabase(mMessageArrayList);
				findAndUpdateChat(mUpdateChatsByIdMap);
			}

		}

		// Tracks the highest id per direction for live and sync messages alike. For example,
		// incoming ids 7, 9 and 8 leave mSyncSmidRx at 9.
		if(forMe) {
			if(sm_id > mSyncSmidRx) {
				mSyncSmidRx = sm_id;
			}
		}else {
			if(sm_id > mSyncSmidTx) {
				mSyncSmidTx = sm_id;
			}
		}


		unlockCpu();
	}
	/**
	 * Inserts the attachment row first, so its generated id can be stored in the message row;
	 * without a file the message gets file id 0. It also asks ServiceHelper for the file's info by
	 * sm_id and hash.
	 */
	private void writeMessageToDatabase(SipMessage message) {
		ContentResolver cr = pjService.service.getContentResolver();
		long fileId = 0;
		MessageFile file = message.getFile();
		if(file != null) {
			Uri uri = cr.insert(DBProvider.MESSAGE_FILE_URI, file.getContentValues());
			fileId = ContentUris.parseId(uri);
			ServiceHelper.getInstance().getFileInfo(message.getSmId(), message.getFile().getHash());
			Log.d(THIS_FILE, "Inserted file " + fileId);
		}
		cr.insert(DBProvider.MESSAGE_URI, message.getContentValues(fileId));
	}

	/**
	 * Files are inserted one at a time, because each message needs its file's row id; the messages
	 * then go in with one bulkInsert.
	 */
	private void writeMessagesToDatabase(ArrayList<SipMessage> messages) {
		ContentResolver cr = pjService.service.getContentResolver();
		ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();

		for (SipMessage message : messages) {
			long fileId = 0;
			MessageFile file = message.getFile();
			if (file != null) {
				Uri uri = cr.insert(DBProvider.MESSAGE_FILE_URI, file.getContentValues());
				fileId = ContentUris.parseId(uri);
				ServiceHelper.getInstance().getFileInfo(message.getSmId(), message.getFile().getHash());
				Log.d(THIS_FILE, "Inserted file " + fileId);
			}
			contentValuesArrayList.add(message.getContentValues(fileId));
		}
		cr.bulkInsert(DBProvider.MESSAGE_URI,
				contentValuesArrayList.toArray(new ContentValues[contentValuesArrayList.size()]));
		// Resets the mMessageArrayList field itself, not the argument; both callers pass that
		// field.
		mMessageArrayList = new ArrayList<>();
	}

	/**
	 * For each map entry, adds one to the chat's _count and refreshes its preview when the entry
	 * is newer. When no chat exists, it creates one, plus a group row for groups. In a bulk flush
	 * each chat has a single entry, so its counter rises by one per flush.
	 */
	private void findAndUpdateChat(HashMap<Long, SipMessage> hashMap) {
		Iterator it = hashMap.entrySet().iterator();
		while(it.hasNext()) {
			String selection;
			String[] selectionArgs;
			Map.Entry<Long, SipMessage> pair = (Map.Entry)it.next();
			// Updating number of unread messages (chat counter) after receiving each message
			long group_id = pair.getValue().getGroupId();

			long date;

			// A message without a parsed date is treated as arriving now.
			if(pair.getValue().getDate() != 0) {
				date = pair.getValue().getDate();
			}else {
				date = System.currentTimeMillis();
			}

			// A nonzero buddy_from means an incoming message. on_pager_torronor sets only one of
			// the two buddy ids.
			boolean forMe = pair.getValue().getBuddyFrom() != 0;
			if(pair.getValue().getGroupId() > 0) {
				selection = "chat_group_id = ?";
				selectionArgs = new String[] { Long.toString(group_id) };
			}else {
				selection = "chat_buddy_id = ?";
				if(forMe) {
					selectionArgs = new String[] { Long.toString(pair.getValue().getBuddyFrom()) };
				}else {
					selectionArgs = new String[] { Long.toString(pair.getValue().getBuddyTo()) };
				}
			}

			ContentResolver cr = pjService.service.getContentResolver();
			Cursor c = cr.query(DBProvider.CHAT_URI,
					new String[] { "_count", "chat_last_modified", "chat_group_id", "chat_last_message" },
					selection, selectionArgs, null);

			String lastMsg;

			// The preview text is built differently for received and sent messages, from the body
			// and the file.
			if(forMe) {
				lastMsg = MessageUtils.getReceiverLastMessage(pjService.service.getServiceContext(), pair.getValue().getBody(), pair.getValue().getFile());
			}else {
				lastMsg = MessageUtils.getSenderLastMessage(pjService.service.getServiceContext(), pair.getValue().getBody(), pair.getValue().getFile());
			}

			if(c != null && c.moveToFirst()) {
				Log.i(THIS_FILE, "count > 0; Append message");

				String user = c.getString(c.getColumnIndex("chat_group_id"));
				String prevDate = c.getString(c.getColumnIndex("chat_last_modified"));
				Log.w(THIS_FILE, "append chat = " + user + " prevDate = " + prevDate + " currentDate = " + date);
				// _count defaults to 0 when the column is empty, so the first increment gives 1.
				int count = DbUtils.getIntValue(c, "_count", 0);
				count += 1;

				ContentValues cv = new ContentValues();
				cv.put("_count", count);

				// Update the last message if there is none yet, or if the new message is newer than the last one
				if(c.getLong(c.getColumnIndex("chat_last_modified")) < date
						|| c.getString(c.getColumnIndex("chat_last_message")) == null) {
					cv.put("chat_last_message", lastMsg);
					cv.put("chat_last_modified", date);
				}
				cr.update(DBProvider.CHAT_URI, cv, selection, selectionArgs);
				// An existing group asks the server for its info again on every update.
				if(group_id > 0) {
					try {
						pjService.getGroupChatInfo(group_id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}else {
				// For an unknown group, this asks the server for its info and inserts a bare group
				// row holding only the id. It then creates the group chat with this message as
				// preview, and links the chat and a random color back to the group.
				if(group_id > 0) {
					try {
						pjService.getGroupChatInfo(group_id);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					ContentValues contentValues;
					contentValues = new ContentValues();
					contentValues.put("_id", group_id);

					cr.insert(DBProvider.GROUP_URI, contentValues);
					Chat chat = new Chat(true, group_id);
					contentValues = chat.getContentValues();
					contentValues.put("chat_last_message", lastMsg);
					contentValues.put("chat_last_modified", date);
					Uri chatUri = cr.insert(DBProvider.CHAT_URI, contentValues);
					// The new chat's row id is the last path segment of the returned URI.
					long chatId = Long.parseLong(chatUri.getLastPathSegment());
					contentValues = new ContentValues();
					contentValues.put("group_chat_id", chatId);
					contentValues.put("group_color", AvatarDisplayUtils.getRandomColor());
					// Link the group to its new chat
					selection = "_id = ?";
					// selectionArgs still holds the group id from the chat lookup, so this updates
					// that group's row.
					cr.update(DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI, contentValues, selection, selectionArgs);
				}else {
					Log.i(THIS_FILE, "count > 0; Create chat with message");
					ContentValues cv = new ContentValues();
					// A new buddy chat starts with count 1 and this message as its preview.
					cv.put("chat_buddy_id", (forMe? pair.getValue().getBuddyFrom() : pair.getValue().getBuddyTo()));
					cv.put("_count", 1);
					cv.put("chat_last_message", lastMsg);
					cv.put("chat_last_modified", date);
					cv.put("chat_is_group", false);
					cr.insert(DBProvider.CHAT_URI, cv);
				}
			}
			if(c != null) {
				c.close();
			}
		}
		// Clears the caller's map, so the sync map is empty again after each flush.
		hashMap.clear();
	}

	@Override
	public void on_message_sent_torronor(int acc_id, long msg_id, long sm_id, pjsip_status_code status,
										  pj_str_t reason, pj_str_t file_server, pj_str_t submit_time) {

		// Applies the server's reply to a message sent from this device, finding the row by its
		// local id msg_id.
		String timeStr = PjSipService.pjStrToString(submit_time);
		String logReason = PjSipService.pjStrToString(reason);
		String fileServer = PjSipService.pjStrToString(file_server);
		Log.d(THIS_FILE, "on_message_sent_torronor; acc_id = " + acc_id +
				", msg_id = " + msg_id +
				", sm_id = " + sm_id +
				", status = " + status +
				", reason = " + logReason +
				", file_server = " + fileServer +
				", submit_time = " + timeStr);

		String s = "on_message_sent_torronor; acc_id = " + acc_id +
				", msg_id = " + msg_id +
				", sm_id = " + sm_id +
				", status = " + status +
				", reason = " + logReason +
				", file_server = " + fileServer +
				", submit_time = " + timeStr;

		RealmWriter.writeRealmLog("SIP UA Receiver on_message_sent_torronor()  msg_id = " + msg_id + ", sm_id = " + sm_id + ", status = " + status +
				"(" + status.swigValue() + ")");

		lockCpu();
		long date = TimeUtils.convertDateStringToMilliseconds(timeStr, "yyyy-MM-dd HH:mm:ss zzz");
		// The server clock offset is measured once, from the first reply with a parsed time: a
		// server 1500 ms ahead gives +1500. A stored 0 means not yet measured, so an offset of
		// exactly 0 is measured again.
		if(SipService.serverTimeDiff == 0 && date != 0L) {
			SipService.serverTimeDiff = date - System.currentTimeMillis();
		}
		if(date == 0) {
			date = System.currentTimeMillis();
		}
		Log.i(THIS_FILE, "date = " + date + ", convert_date = ");

		ContentValues args = new ContentValues();
		args.put("status_http", status.swigValue());

		// A non-200 reply marks the row NOT_SENDED. A 200 reply marks it SENDED, or UNKNOWN when a
		// file server URL came back, and the attachment upload below follows.
		if(status.swigValue() != pjsip_status_code.PJSIP_SC_OK.swigValue()) {
			args.put("status", torronor_message_status.MSG_STATUS_NOT_SENDED.swigValue());
			// A zero sm_id is never written, so any id already on the row is kept.
			if(sm_id != 0) {
				args.put("sm_id", sm_id);
			}
			args.put("date", date);
		}else{
			if(TextUtils.isEmpty(fileServer)) {
				args.put("status", torronor_message_status.MSG_STATUS_SENDED.swigValue());
			}else {
				args.put("status", torronor_message_status.MSG_STATUS_UNKNOWN.swigValue());

			}
			if(sm_id != 0) {
				args.put("sm_id", sm_id);
			}
			args.put("date", date);
			// send_time stores local time on success; on_pager_status_torronor compares it when a
			// delivery report arrives.
			args.put("send_time", System.currentTimeMillis());
		}

		ContentResolver cr = pjService.service.getContentResolver();
		int count = cr.update(
				ContentUris.withAppendedId(DBProvider.MESSAGE_ID_URI_BASE, msg_id), args, null, null);
		Log.d(THIS_FILE, "Update rows " + count);

		if (status.swigValue() == pjsip_status_code.PJSIP_SC_OK.swigValue()) {
			// Upload the file only when the server returned a file url
			if(!TextUtils.isEmpty(fileServer)) {
				uploadMessageFile(sm_id, fileServer);
			}
			// The Tx sync id is stored on every successful reply.
			Preferences.setSyncSmidTx(pjService.service, sm_id);
		}


		unlockCpu();
	}

	@Override
	public void on_pager_status_torronor(int acc_id, long smid, int event) {
		// Handles a delivery or read report for server id smid, and also acts as the end marker of
		// a sync batch. After sync messages, it persists both saved sm_ids, flushes the remaining
		// buffer and chat map, resets the number cache and broadcasts action.syncdone.
		if(syncBegin) {
			Log.d(THIS_FILE, "GRMSG on_pager_torronor END!!!!!!!!!!!!!!!!!!!!!!!");

			Preferences.setSyncSmidRx(pjService.service, mSyncSmidRx);
			Preferences.setSyncSmidTx(pjService.service, mSyncSmidTx);

			writeMessagesToDatabase(mMessageArrayList);

			findAndUpdateChat(mUpdateChatsByIdMap);
			mBuddiesMap = new HashMap<>();
			Intent intent =  new Intent();
			intent.setAction("action.syncdone");
			Preferences.setSynchronizationInProgress(pjService.service, false);
			pjService.service.sendBroadcast(intent);
		}
		// Cleared on every report, so the next message with a nonzero sync flag starts a new
		// batch.
		syncBegin = false;
		RealmWriter.writeRealmLog("SIP UA Receiver on_pager_status_torronor()  syncBegin = false ");



			lockCpu();
			Log.i(THIS_FILE, "FixStatus on_pager_status_torronor smid = " + smid);
			RealmWriter.writeRealmLog("SIP UA Receiver on_pager_status_torronor()  FixStatus on_pager_status_torronor smid = " + smid);

			String selection = "sm_id=?";
			String[] selectionArgs = { String.valueOf(smid) };

			ContentResolver cr = pjService.service.getContentResolver();
			String[] projection = {"status", "group_id", "buddy_from",
					"date", "send_time", "submit_time", "read_time"};

			Cursor c = cr.query(DBProvider.MESSAGE_URI, projection, selection, selectionArgs, null);

			if(c != null && c.moveToFirst()) {

				// The report time is the current time, raised to a later stored send_time for
				// DELIVERED or to a later submit_time for READ. For example, now at 1000 with
				// send_time 1500 gives 1500.
				long sendTime = c.getLong(c.getColumnIndex("send_time"));
				long submitTime = c.getLong(c.getColumnIndex("submit_time"));
				long statusTime = System.currentTimeMillis();

				torronor_message_status e = torronor_message_status.swigToEnum(event);
				switch (e) {
					case MSG_STATUS_DELIVERED:
						if(sendTime != 0L && sendTime > statusTime) {
							statusTime = sendTime;
						}
						break;
					case MSG_STATUS_READ:
						if(submitTime != 0L && submitTime > statusTime) {
							statusTime = submitTime;
						}
						break;
					default:
						break;
				}

				int status = DbUtils.getIntValue(c, "status", 0);
				// A row that is already READ keeps that status, and an identical status is
				// skipped. Direct messages are updated always; group messages only when buddy_from
				// is 0, meaning outgoing rows.
				if(status != event && status != torronor_message_status.MSG_STATUS_READ.swigValue() ) {
					if(c.getInt(c.getColumnIndex("group_id")) == 0 ) {
						updateStatus(smid, event, statusTime);
					}else if(status != event && status != torronor_message_status.MSG_STATUS_READ.swigValue() ) {
						if(c.getInt(c.getColumnIndex("group_id")) != 0 &&
								c.getInt(c.getColumnIndex("buddy_from")) == 0) {
							updateStatus(smid, event, statusTime);
						}
					}
				}
				c.close();
			} else if(c != null) {
				c.close();
			}


			// This bookkeeping runs even when no row matched smid.
			torronor_message_status e = torronor_message_status.swigToEnum(event);
			switch (e) {
				case MSG_STATUS_READ:
					Preferences.setSyncLastView(pjService.service, smid);
					RealmWriter.writeRealmLog("SIP UA Receiver on_pager_status_torronor()  FixStatus on_pager_status_torronor smid = " + smid + " status = MSG_STATUS_READ");
					// When the message marked as last reported has been read, the marker moves to
					// the highest sm_id that is still DELIVERED.
					if(Preferences.getSyncLastReport(pjService.service, 0L) == smid) {
						Log.d(THIS_FILE, "SyncLastView == SyncLastReport");
						Cursor cursor = pjService.service.getContentResolver().query(DBProvider.MESSAGE_URI, (new String[]{"MAX(sm_id)"}), "status = ?",
								(new String[]{String.valueOf(torronor_message_status.MSG_STATUS_DELIVERED.swigValue())}), null);
						if(cursor != null && cursor.moveToFirst()) {
							long lastReportSmid = cursor.getLong(0);
							Log.d(THIS_FILE, "Find new lastReport = " + lastReportSmid);
							Preferences.setSyncLastReport(pjService.service, lastReportSmid);
							cursor.close();
						} else if(cursor != null) {
							cursor.close();
						}
					}
					break;
				case MSG_STATUS_NOT_DELIVERED:
					// A not-delivered report moves the last-report marker to this id.
					Preferences.setSyncLastReport(pjService.service, smid);
					RealmWriter.writeRealmLog("SIP UA Receiver on_pager_status_torronor()  FixStatus on_pager_status_torronor smid = " + smid + " status = MSG_STATUS_NOT_DELIVERED");
					break;
			}
			unlockCpu();


	}

	/**
	 * Writes time into the named column of every row with this sm_id and logs the number of rows
	 * changed.
	 */
	private void setStatusTime(String field, long smid, long time) {
		ContentValues args = new ContentValues();
		args.put(field, time);
		int count = pjService.service.getContentResolver().update(
				DBProvider.MESSAGE_ID_URI_BASE, args, "sm_id = " + smid, null);
		Log.d("StaggeredGridLayoutManager", String.valueOf(count));
	}

	/**
	 * Stores the new status on every row with this sm_id. DELIVERED also sets submit_time, READ
	 * sets read_time, and both move the last-report marker to smid; any other event changes only
	 * the status.
	 */
	private void updateStatus(long smid, int event, long time) {
		ContentValues args = new ContentValues();
		torronor_message_status e = torronor_message_status.swigToEnum(event);
		switch (e) {
			case MSG_STATUS_DELIVERED:
				args.put("submit_time", time);
				Preferences.setSyncLastReport(pjService.service, smid);
				RealmWriter.writeRealmLog("SIP UA Receiver updateStatus()  FixStatus on_pager_status_torronor smid = " + smid + " status = MSG_STATUS_DELIVERED");
				break;
			case MSG_STATUS_READ:
				Preferences.setSyncLastReport(pjService.service, smid);
				args.put("read_time", time);
				RealmWriter.writeRealmLog("SIP UA Receiver updateStatus()  FixStatus on_pager_status_torronor smid = " + smid + " status = MSG_STATUS_READ");
				break;
		}
		args.put("status", e.swigValue());
		String selection = "sm_id=?";
		String[] selectionArgs = { String.valueOf(smid) };

		ContentResolver cr = pjService.service.getContentResolver();
		int count = cr.update(DBProvider.MESSAGE_URI, args, selection, selectionArgs);
		Log.d(THIS_FILE, "Update rows " + count);
	}


	@Override
	public void on_subscribe_to_user(long accId) {
		super.on_subscribe_to_user(accId);
		Log.w(THIS_FILE, "Subs123 = " + accId);
		RealmWriter.writeRealmLog("SIP UA Receiver on_subscribe_to_user() ");
	}

	@Override
	public void on_typing_torronor(pj_str_t from, pj_str_t to, pj_str_t contact,
			int is_typing, long group) {
		// Forwards the sender and typing flag to the chat screen by broadcast; the recipient and
		// group are only logged.
		Log.w("TEST", "ON_Typing_JAVA call_id =  from = " + PjSipService.pjStrToString(from) + " to = " + 
		PjSipService.pjStrToString(to) + " group = " + group + " typing = " + is_typing);
		Intent intent  = new Intent();
		intent.putExtra("ChatActivity.EXTRAS.contact_typing", PjSipService.pjStrToString(from));
		intent.putExtra("ChatActivity.EXTRAS.typing", is_typing);
		intent.setAction("ChatActivity.broadcast.typing");
		pjService.service.sendBroadcast(intent);
	}

	@Override
	public void on_register_redirect(pj_str_t url) {
		String registerServerUrl = PjSipService.pjStrToString(url);
		Log.w(THIS_FILE, "Register server url = " + PjSipService.pjStrToString(url));
		// Saves the redirected registration server URL before asking about the number.
		Preferences.setRegisterServerUrl(pjService.service, registerServerUrl);
		// Both operands are the same literal, so the number-status request runs on every redirect.
		if("beelineTadj".equals("beelineTadj")){
			send_http_request_for_number_status();
		}
		if("beelineTadj".equals("megafonTadj")){
			Intent intent = new Intent(pjService.service, RegisterRedirectStub.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			pjService.service.startActivity(intent);
		}

	}

	/**
	 * Asks the registration server, for the current account's number, whether a new number has
	 * been assigned. The call is asynchronous, and its callbacks open the next registration
	 * screen. Nothing is sent without an account or a registration interface.
	 */
	private void send_http_request_for_number_status(){
		SipProfile account = AccountManager.getInstance().getAccount();
		if(account != null) {
			String accNum = account.getUsername();
			RegisterNewUserInterface registrInterface =
					RetrofitInterfaceManager.getInstance().getRegisterInterface(accNum);

			if (registrInterface != null) {
				try {
					registrInterface.getNewNumber(accNum, new retrofit.Callback<GetNumberResponse>() {
						public void success(GetNumberResponse getNumberResponse, Response response) {
							// Only HTTP 200 with a non-null new number opens RegistrationActivity,
							// in a fresh task with the code step shown.
							if (response.getStatus() == 200) {
								String new_number = getNumberResponse.getNewNumber();
								if (new_number != null) {
									Intent intent = new Intent(pjService.service, RegistrationActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.putExtra("registration.activity.show_code_fragmen", true);
									intent.putExtra("RegistrationActivity.EXTRAS.new_number", new_number);
									pjService.service.startActivity(intent);
								}
							}
							Log.i("StaggeredGridLayoutManager", "success");
						}

						public void failure(RetrofitError error) {
							// Status 464 repeats the same request. Any other failure opens
							// RegisterNewUserActivity, including 465 after its message and a
							// failure with no response.
							if (error.getResponse() != null && error.getResponse().getStatus() == 465) {
								pjService.service.notifyUserOfMessage("\u041d\u0435 \u043f\u0440\u043e\u0439\u0434\u0435\u043d \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c \u043f\u043e \u043c\u0430\u043a\u0441\u0438\u043c\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u043a\u043e\u043b-\u0432\u0443 \u043d\u0435\u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u043d\u044b\u0445 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0439 \u043f\u043e \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043d\u043e\u043c\u0443 \u043d\u043e\u043c\u0435\u0440\u0443");
							}
							if (error.getResponse() != null && error.getResponse().getStatus() == 464) {
								send_http_request_for_number_status();
							} else {
								startRegistrationNewUser();
							}
							Log.i("StaggeredGridLayoutManager", "failure");
						}
					});
				} catch (RetrofitError e) {
					Log.i("StaggeredGridLayoutManager", "RetrofitError");
				}
			}
		}
	}

	private void startRegistrationNewUser() {
		Intent intent = new Intent(pjService.service, RegisterNewUserActivity.class);
		// NEW_TASK is required because the activity is started from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pjService.service.startActivity(intent);
	}

	@Override
	public void on_status_user(int acc_id,pj_str_t contact, int status,pj_str_t date) {
		Log.w(THIS_FILE, "Subs123 acc_id = " + acc_id + "; contact = " + PjSipService.pjStrToString(contact) + "; status = " + status
		+ "; date = " + PjSipService.pjStrToString(date));
		long lastSeen = 0;
		// A last-seen time is broadcast only for status 0 with a non-empty date; any other status
		// broadcasts 0. The second parse is used only for the log.
		if(status == 0 && !TextUtils.isEmpty(PjSipService.pjStrToString(date))) {
			lastSeen = TimeUtils.convertDateStringToMilliseconds(PjSipService.pjStrToString(date), "yyyy-MM-dd HH:mm:ss zzz");
		}
		long data = TimeUtils.convertDateStringToMilliseconds(PjSipService.pjStrToString(date), "yyyy-MM-dd HH:mm:ss zzz");
		Log.w(THIS_FILE, "Subs123 data = " + data);
		Intent intent = new Intent();
		intent.putExtra("ChatActivity.EXTRAS.status", lastSeen);
		intent.setAction("ChatActivity.broadcast.permission");
		pjService.service.sendBroadcast(intent);
	}

	@Override
	public void on_delete_message(long smid) {
		Log.w(THIS_FILE, "ASFERT delete message smid = " + smid);
		// Non-positive ids are ignored, so rows without a server id are never matched.
		if(smid > 0) {
			String selection = "sm_id=?";
			String[] selectionArgs = { String.valueOf(smid) };
			ContentResolver contentResolver = pjService.service.getContentResolver();
			contentResolver.delete(DBProvider.MESSAGE_URI, selection, selectionArgs);
		}
	}

	@Override
	public void on_delete_chat(pj_str_t partner) {
		super.on_delete_chat(partner);
		String num = PjSipService.pjStrToString(partner);
	}

	@Override
	public void on_delete_abonent(pj_str_t partner, long group_id, long action) {
		super.on_delete_abonent(partner, group_id, action);


		// Adds (action 1) or removes (any other action) a participant in the local table, and
		// stores a system message describing the change in the group.
		String[] projection = {
				"nickname", "first_name"
		};
		String num = PjSipService.pjStrToString(partner);
		String selection = "phone_number = ?";
		String[] selectionArgs = { num };

		Cursor cursor = pjService.service.getContentResolver().query(DBProvider.BUDDY_URI,
				projection, selection, selectionArgs, null);
		String nickname = null;
		String firstName = null;
		if(cursor != null && cursor.moveToFirst()) {
			nickname = cursor.getString(cursor.getColumnIndex("nickname"));
			firstName = cursor.getString(cursor.getColumnIndex("first_name"));
			cursor.close();
		} else if(cursor != null) {
			cursor.close();
		}

		String finalName = null;
		// The display name is the first name, else the nickname, else the formatted number.
		if(!TextUtils.isEmpty(firstName)) {
			finalName = firstName;
		}else {
			finalName = nickname;
		}
		if(TextUtils.isEmpty(finalName)) {
			finalName = FormatPhoneNumberUtil.getFormattedNumber(PjSipService.pjStrToString(partner));
		}

		SipProfile account = AccountManager.getInstance().getAccount();
		String accNum = account.getUsername();

		selection = "participant_buddy_number = ? AND participant_group_id = ?";
		String[] selectionArgs1 = { num, String.valueOf(group_id) };



		String messageBody;
		if(action == 1) {
			// Compares digits only, so "+1 (555) 0101" and "15550101" count as the same user and
			// the "you" text is used.
			if(num.replaceAll("\\D","").equals(accNum.replaceAll("\\D",""))) {
				messageBody = pjService.service.getString(R.string.chat_activity_you_added_to_group);
			}else {
				messageBody = String.format(pjService.service.getString(R.string.chat_activity_user_added_to_group), finalName);
			}

			ContentValues contentValues = new ContentValues();
			contentValues.put("participant_group_id", group_id);
			contentValues.put("participant_buddy_number", num);

			pjService.service.getContentResolver().insert(DBProvider.PARTICIPANTS_URI, contentValues);

		}else {
			if(num.replaceAll("\\D","").equals(accNum.replaceAll("\\D",""))) {
				messageBody = pjService.service.getString(R.string.chat_activity_you_left_group);
			}else {
				messageBody = String.format(pjService.service.getString(R.string.chat_activity_user_left_group), finalName);
			}
			pjService.service.getContentResolver().delete(DBProvider.PARTICIPANTS_URI, selection, selectionArgs1);
		}

		// The group id fills the sender, receiver and both buddy fields, and the row is stored as
		// READ; the chat preview is not updated here.
		SipMessage message = new SipMessage(String.valueOf(group_id),
				String.valueOf(group_id), group_id, group_id, group_id, "",
				messageBody, torronor_message_status.MSG_STATUS_READ.swigValue(), System.currentTimeMillis());

		writeMessageToDatabase(message);

	}

	@Override
	public void on_add_to_blacklist(pj_str_t number, long result) {
		android.util.Log.d(THIS_FILE, "on_add_to_blacklist() returned number: "+ PjSipService.pjStrToString(number) +" and result is : " + result);
	}

	@Override
	public void on_remove_from_blacklist(pj_str_t number, long result) {
		android.util.Log.d(THIS_FILE, "on_remove_from_blacklist() returned number: "+ PjSipService.pjStrToString(number) +" and result is : " + result);
	}

	@Override
	public void on_get_blacklist(pj_str_t info, long result) {
		android.util.Log.d(THIS_FILE, "on_get_blacklist() returned info: "+ PjSipService.pjStrToString(info) +" and result is : " + result);
		// The list is broadcast only when result is 1; any other result is only logged.
		if ( result == 1) {
			Intent intent = new Intent();
			intent.setAction("ru.torronor.torronor.black_list");
			intent.putExtra(BLACK_LIST, PjSipService.pjStrToString(info));
			pjService.service.sendBroadcast(intent);
		}
	}

	@Override
	public void on_report_spam_message(long smid, long result) {
		android.util.Log.d(THIS_FILE, "on_report_spam_message() returned smid: "+ smid +" and result is : " + result);
	}

	@Override
	public void on_get_route(long sip) {
		super.on_get_route(sip);
		Log.w(THIS_FILE, "get route val = " + sip);
		Intent intent  = new Intent();
		intent.setAction("action.rout");
		intent.putExtra("rout_is", sip);
		pjService.service.sendBroadcast(intent);
	}

	@Override
	public void on_set_route(long val) {
		super.on_set_route(val);
		Log.w(THIS_FILE, "set route val =  " + val);
		Intent intent  = new Intent();
		intent.setAction("action.change_rout");
		intent.putExtra("change_rout_success", val);
		pjService.service.sendBroadcast(intent);
	}

	@Override
	public void on_call_media_state(int call_id) {
		// Forwards to pjsua.css_on_call_media_state, stops any ring and vibration, then routes
		// conference audio for this call.
		pjsua.css_on_call_media_state(call_id);
		lockCpu();
		// Media is up, stop ringing
		if(pjService.mediaManager != null) {
			pjService.mediaManager.stopRing();
			vibrator.cancel();
		}
		
		try {
		
			SipCallSession callInfo = updateCallInfoFromStack(call_id, null);

			// Handle conf port connect
			boolean isActive = false;
			boolean isOtherCallActive = false;
			
			int callConfSlot = callInfo.getConfPort();
			int mediaStatus = callInfo.getMediaStatus();
			
			if (mediaStatus == SipCallSession.MediaState.ACTIVE 
					|| mediaStatus == SipCallSession.MediaState.REMOTE_HOLD) {

				// Slot 0 of the pjsua conference bridge is the sound device. Connecting it both
				// ways sends the mic to the call and the call to the speaker, and a REMOTE_HOLD
				// call stays connected as well.
				isActive = true;
				// Connect the call with the sound device
				pjsua.conf_connect(callConfSlot, 0);
				pjsua.conf_connect(0, callConfSlot);
				
				if (pjService.mediaManager != null) {
					pjService.mediaManager.setSoftwareVolume();
				}
			}

			// Connect or disconnect this call with the other active calls
			synchronized (callsList) {
				// Each other active call with media is linked both ways to this one when both are
				// ACTIVE or REMOTE_HOLD, and unlinked otherwise. For example, with this call
				// ACTIVE and the other in any other media state, the two are disconnected.
				if (callsList != null) {
					for (int i = 0; i < callsList.size(); i++) {
						SipCallSessionImpl otherCallInfo = getCallInfo(i);
						if (otherCallInfo != null && otherCallInfo != callInfo) {
							int otherCallMediaStatus = otherCallInfo.getMediaStatus();
							if (otherCallInfo.isActive() && otherCallMediaStatus != SipCallSession.MediaState.NONE) {
								isOtherCallActive = true;
								boolean mustConnect = false;
								if (isActive && (otherCallMediaStatus == SipCallSession.MediaState.ACTIVE
										|| otherCallMediaStatus == SipCallSession.MediaState.REMOTE_HOLD)) {
									mustConnect = true;
								}

								// Let's do the audio routing for conference

								int otherCallConfSlot = otherCallInfo.getConfPort();
								if (mustConnect) {
									pjsua.conf_connect(callConfSlot, otherCallConfSlot);
									pjsua.conf_connect(otherCallConfSlot, callConfSlot);
								} else {
									pjsua.conf_disconnect(callConfSlot, otherCallConfSlot);
									pjsua.conf_disconnect(otherCallConfSlot, callConfSlot);
								}
							}
						}
					}
				}
			}
			
			// With mPlayWaittone on, the wait tone plays only for a remotely held call while no
			// other call is active, and is stopped in every other case.
			if(mPlayWaittone) {
				if (mediaStatus == SipCallSession.MediaState.REMOTE_HOLD && !isOtherCallActive) {
					pjService.startWaittoneGenerator(call_id);
				} else {
					pjService.stopWaittoneGenerator(call_id);
				}
			}

			// Broadcast once the audio routing is done
			msgHandler.sendMessage(msgHandler.obtainMessage(ON_MEDIA_STATE, callInfo));
			
		} catch (SameThreadException e) {
			// Nothing to do, will be done in handler thread
		}

		// Placed after the catch, so the lock is still released when a SameThreadException is
		// caught.
		unlockCpu();
	}

	@Override
	public void on_mwi_info(int acc_id, pj_str_t mime_type, pj_str_t body) {

		lockCpu();

		// Retrieve info
		String msg = PjSipService.pjStrToString(body);


		// We can potentialy get pure plain/text content for MWI notification with voicemail-related info. Lets try to parse Asterisk style content
		boolean hasMessage = false;
		boolean hasSomeNumberOfMessage = false;
		int numberOfMessages = 0;
		// Parses a plain-text message-waiting body line by line, allowing \n or \r\n endings.
		String[] lines = msg.split("\\r?\\n");

		// Parsing with regexp for more flexibility
		Pattern messWaitingPattern = Pattern.compile(".*Messages-Waiting[ \t]?:[ \t]?(yes|no).*", Pattern.CASE_INSENSITIVE);
		Pattern messVoiceNbrPattern = Pattern.compile(".*Voice-Message[ \t]?:[ \t]?([0-9]*)/[0-9]*.*", Pattern.CASE_INSENSITIVE);
		Pattern messFaxNbrPattern = Pattern.compile(".*Fax-Message[ \t]?:[ \t]?([0-9]*)/[0-9]*.*", Pattern.CASE_INSENSITIVE);

		// "Voice-Message: 2/5" sets the count to 2. "Voice-Message: /5" matches, but parsing the
		// empty group throws, so the count and flag stay as they were.
		for(String line : lines) {
			Matcher m = messWaitingPattern.matcher(line);
			if(m.matches()) {
				Log.w(THIS_FILE, "Matches : " + m.group(1));
				if("yes".equalsIgnoreCase(m.group(1))) {

					Log.d(THIS_FILE, "Hey there is messages !!! ");
					hasMessage = true;
				}
				continue;
			}
			
			m = messVoiceNbrPattern.matcher(line);
			if(m.matches()) {
				try {
					numberOfMessages = Integer.parseInt(m.group(1));
					hasSomeNumberOfMessage = true;
				}catch (NumberFormatException e) {
					Log.w(THIS_FILE, "Not well formated number " + m.group(1));
				}
				Log.d(THIS_FILE, "Nbr : "+numberOfMessages);
				continue;
			}
			
			m = messFaxNbrPattern.matcher(line);
			// A fax line only records that counts were present; its number is not read.
			if(m.matches()) {
				hasSomeNumberOfMessage = true;
			}
		
		}

		// Notifies when messages wait and either the voice count is positive or no count line was
		// seen. "Messages-Waiting: yes" alone notifies with 0, but together with "Voice-Message:
		// 0/3" it does not.
		if (hasMessage && (numberOfMessages > 0 || !hasSomeNumberOfMessage)) {
			SipProfile acc = pjService.getAccountForPjsipId(acc_id);
			if(acc != null) {
				Log.d(THIS_FILE,  acc_id  + " -> Has found account " + acc.getDefaultDomain() + " " + acc.id + " >> " + acc.getProfileName());
			}
			Log.d(THIS_FILE, "We can show the voice messages notification"); 
			notificationManager.showNotificationForVoiceMail(acc, numberOfMessages);

		}

		unlockCpu();
	}

	@Override
	public void on_call_transfer_status(int call_id, int status_code,
			pj_str_t status_text, int final_, SWIGTYPE_p_int p_cont) {
		lockCpu();
		// Integer division tests for a 2xx class: 202 / 100 is 2. The transferred call is then
		// hung up with code 0.
		if (status_code / 100 == 2) {
			// Call transfered successfully => close this call
			pjsua.call_hangup(call_id, 0, null, null);
		}

		unlockCpu();
	}
	
	@Override
	public pjsip_redirect_op on_call_redirected(int call_id, pj_str_t target) {
		Log.w(THIS_FILE, "Ask for redirection, not yet implemented, for now allow all " + PjSipService.pjStrToString(target));
		// Every redirect target is accepted and replaces the original.
		return pjsip_redirect_op.PJSIP_REDIRECT_ACCEPT_REPLACE;
	}

	@Override
	public int on_set_micro_source() {
		// pjsua reads the microphone source from mMicroSource as held in this object.
		return mMicroSource;
	}

	@Override
	public int timer_schedule(int nbr, int entryId, int timeout) {
		// Stack timer scheduling and cancelling are delegated to TimerWrapper by timer number and
		// entry id.
		return TimerWrapper.schedule (nbr, entryId, timeout);
	}
	@Override
	public int timer_cancel (int nbr, int entryId){
		return TimerWrapper.cancel (nbr, entryId);
	}

	@Override
	public void on_dtmf_digit(int call_id, int digit) {
		Log.d(THIS_FILE, "on_dtmf_digit; call_id = " + call_id +
				", digit = " + digit);
	}
	
	@Override
	public void on_setup_audio(int before) {
		// Notify the service that the audio is about to start
	    if (pjService!= null) {
	        // Null-guarded, like on_teardown_audio, so it is a no-op without a bound service.
	        pjService.setAudioInCall(before);
	    }
	}
	@Override
	public void on_teardown_audio() {
        if (pjService != null) {
            pjService.unsetAudioInCall();
        }
	}

	/**
	 * Synchronized because the stack thread (on_incoming_call) and the worker thread both call it
	 * and share lastLaunchCallHandler.
	 */
	private synchronized void launchCallHandler(final SipCallSession currentCallInfo) {
		// Launch only if the last launch is older than the trigger delay
		long currentElapsedTime = SystemClock.elapsedRealtime();
		// Uses elapsedRealtime, so wall-clock changes do not affect the throttle. The test is
		// strict: after a launch at 10000 ms, a request at 12000 is ignored and one at 12001
		// launches.
		if (lastLaunchCallHandler + LAUNCH_TRIGGER_DELAY < currentElapsedTime) {
			Context ctxt = pjService.service;
			Intent callHandlerIntent = SipService.buildCallUiIntent(ctxt, currentCallInfo);
			Log.d(THIS_FILE, "Anounce call activity");
			ctxt.startActivity(callHandlerIntent);
			lastLaunchCallHandler = currentElapsedTime;
		} else {
			Log.d(THIS_FILE, "Ignore extra launch handler");
		}
	}

	/**
	 * Get current active call
	 * 
	 * @return current call in progress or null if none
	 */
	public SipCallSession getActiveCallInProgress() {
		// Returns the first active session found for keys 0 through size minus 1, or null.
		synchronized (callsList) {
			for (int i = 0; i < callsList.size(); i++) {
				SipCallSessionImpl callInfo = getCallInfo(i);
				if (callInfo != null && callInfo.isActive()) {
					return callInfo;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get current active call with state ongoing
	 * 
	 * @return current call in progress in ongoing state or null if none
	 */
	public SipCallSession getActiveCallOngoing() {
		SipCallSessionImpl callInfo;
		// Like getActiveCallInProgress, but the session must also report itself as ongoing.
		synchronized (callsList) {
			for (int i = 0; i < callsList.size(); i++) {
				callInfo = getCallInfo(i);
				if (callInfo != null && callInfo.isActive() && callInfo.isOngoing()) {
					return callInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Get current ringing call
	 * 
	 * @return current call
	 */
	public SipCallSession getRingingCall() {
		SipCallSessionImpl callInfo;
		// Ringing means active, incoming and not yet confirmed. WorkerHandler and on_call_state
		// stop the ring only when this returns null.
		synchronized (callsList) {
			for (int i = 0; i < callsList.size(); i++) {
				callInfo = getCallInfo(i);
				if (callInfo != null && callInfo.isActive()
						&& callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
					return callInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Handle headset hook button.
	 * 
	 * @return true if we consumed the event
	 */
	public boolean handleHeadsetButton() {
		// Headset button has been toggled
		final SipCallSession callInfo = getActiveCallInProgress();
		// An incoming call still INCOMING or EARLY is answered with 200. Otherwise, for the listed
		// states, mPreferedHeadsetAction chooses: 0 hangs up, 1 toggles mute, 2 holds, and other
		// values do nothing. Both branches run on the service executor and return true even when
		// no service is bound.
		if (callInfo != null) {
			// Active call
			final int callState = callInfo.getCallState();
			if (callInfo.isIncoming() &&
					(callState == SipCallSession.InvState.INCOMING || callState == SipCallSession.InvState.EARLY)) {
				// Accept the call
				if (pjService != null && pjService.service != null) {
					pjService.service.getExecutor().execute(new SipService.SipRunnable() {
						@Override
						protected void doRun() throws SameThreadException {
							pjService.callAnswer(callInfo.getCallId(),
									pjsip_status_code.PJSIP_SC_OK.swigValue());

						}
					});
				}
				return true;

			} else if (callState == SipCallSession.InvState.CONFIRMED
					|| callState == SipCallSession.InvState.EARLY
					|| callState == SipCallSession.InvState.CALLING
					|| callState == SipCallSession.InvState.CONNECTING
					|| callState == SipCallSession.InvState.INCOMING) {
				// Apply the preferred headset action
				if (pjService != null && pjService.service != null) {
					pjService.service.getExecutor().execute(new SipService.SipRunnable() {
						@Override
						protected void doRun() throws SameThreadException {
							if(mPreferedHeadsetAction == 0) {
								pjService.callHangup(callInfo.getCallId(), 0);
							}else if(mPreferedHeadsetAction ==2) {
								pjService.callHold(callInfo.getCallId());
							}else if(mPreferedHeadsetAction ==1) {
								pjService.mediaManager.toggleMute();
							}
						}
					});
				}
				return true;
			}
		}

		return false;
	}
	
	/*
	 * Update the recording status of the call
	 */
	public void updateRecordingStatus(int callId, boolean canRecord, boolean isRecording) {
		// Stores the recording flags on the session and broadcasts CALL_CHANGED, so the UI sees
		// the new recording state.
		SipCallSessionImpl callInfo = getCallInfo(callId);
		callInfo.setCanRecord(canRecord);
		callInfo.setIsRecording(isRecording);
		synchronized (callsList) {
			callsList.put(callId, callInfo);
		}
		onBroadcastCallState(callInfo);
	}


	private void sendPendingDtmf(final int callId) {
		// Runs as a SipRunnable on the service executor, so the stack call happens there and not
		// on the worker thread.
		pjService.service.getExecutor().execute(new SipService.SipRunnable() {
			@Override
			protected void doRun() throws SameThreadException {
				pjService.sendPendingDtmf(callId);
			}
		});

	}

	private void fillRDataHeader(String hname, SWIGTYPE_p_pjsip_rx_data rdata, Bundle out) throws SameThreadException {
		// Reads header hname from the received request; an empty value leaves the bundle
		// unchanged.
		String val = PjSipService.pjStrToString(pjsua.get_rx_data_header(pjsua.pj_str_copy(hname), rdata));
		if(!TextUtils.isEmpty(val)) {
			out.putString(hname, val);
		}
	}

	public void updateCallMediaState(int callId) throws SameThreadException {
		// Refreshes the session from the stack and posts ON_MEDIA_STATE, the same step
		// on_call_media_state ends with, but without the audio routing.
		SipCallSession callInfo = updateCallInfoFromStack(callId, null);
		msgHandler.sendMessage(msgHandler.obtainMessage(ON_MEDIA_STATE, callInfo));
	}

	private void onBroadcastCallState(SipCallSession callInfo) {
		// Wraps the session in a new SipCallSession and broadcasts it; only receivers holding
		// android.permission.USE_SIP get it.
		SipCallSession publicCallInfo = new SipCallSession(callInfo);
		Intent callStateChangedIntent = new Intent("ru.torronor.sip.service.CALL_CHANGED");
		callStateChangedIntent.putExtra("call_info", publicCallInfo);
		pjService.service.sendBroadcast(callStateChangedIntent, "android.permission.USE_SIP");
	}

	@Override
	public void on_call_tsx_state(int call_id, SWIGTYPE_p_pjsip_transaction tsx, pjsip_event tsx_e) {
		lockCpu();
		RealmWriter.writeRealmLog("SIP UA Receiver on_call_tsx_state() ");
		Log.d(THIS_FILE, "Call TSX state <<");
		try {
			// Transaction events only refresh the stored session; nothing is posted or broadcast.
			updateCallInfoFromStack(call_id, tsx_e);
			Log.d(THIS_FILE, "Call TSX state >>");
		} catch (SameThreadException e) {
			// Nothing to do, will be done in handler thread
		} finally {
			unlockCpu();
		}
	}
	
	private void broadCastAndroidCallState(String state, String number) {


		
		// Try to fake telephony manager intent broadcast
		if (!Compatibility.isCompatible(android.os.Build.VERSION_CODES.KITKAT)) {
			Intent intent = new Intent(ACTION_PHONE_STATE_CHANGED);
			intent.putExtra(TelephonyManager.EXTRA_STATE, state);
			if(number != null) {
				intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
			}
			intent.putExtra(pjService.service.getString(R.string.app_name),true);

			pjService.service.sendBroadcast(intent, android.Manifest.permission.READ_PHONE_STATE);
		}
		
		
	}

	@Override
	public void on_nat_detect(pj_stun_nat_detect_result res) {
			Log.d(THIS_FILE, "NAT TYPE DETECTED !!!" + res.getNat_type_name());
			if(pjService != null) {
				// Stores the detected NAT type name and status on the service when one is bound.
				pjService.setDetectedNatType(res.getNat_type_name(), res.getStatus());
			}
	}

	@Override
	public int on_validate_audio_clock_rate(int nbr) {
		// Returns -1 when no service is bound.
		return pjService != null ? pjService.validateAudioClockRate(nbr) : -1;
	}

	@Override
	public void on_group_chat_create(long group_id) {
		super.on_group_chat_create(group_id);
		Log.w(THIS_FILE, "Group was created with id = " + group_id);
		Intent intent = new Intent();
		intent.putExtra("CreateGroupActivity.group_id", group_id);
		intent.setAction("CreateGroupActivity.broadcast.permission");
		pjService.service.sendBroadcast(intent);

	}

	@Override
	public void on_im_send_read_notify_response(long sm_id, pjsip_status_code status) {
		super.on_im_send_read_notify_response(sm_id, status);
		// On 200 the message is marked READ locally and becomes the last-viewed id; any other
		// status is only logged.
		if ( status.swigValue() == pjsip_status_code.PJSIP_SC_OK.swigValue() ) {
			RealmWriter.writeRealmLog("SIP UA Receiver on_im_send_read_notify_response()  FixStatus on_pager_status_torronor smid = " + sm_id + " status = 200");
			String selection = "sm_id=?";
			String[] selectionArgs = { String.valueOf(sm_id) };

			ContentValues cv = new ContentValues();
			cv.put("status", torronor_message_status.MSG_STATUS_READ.swigValue());
			int count = pjService.service.getContentResolver().update(DBProvider.MESSAGE_URI, cv,
					selection, selectionArgs);
			Log.i(THIS_FILE, "Update messages " + count);
			Preferences.setSyncLastView(pjService.service, sm_id);
		}else {
			RealmWriter.writeRealmLog("SIP UA Receiver on_im_send_read_notify_response()  FixStatus on_pager_status_torronor smid = " + sm_id + " status != 200");
		}
	}

	@Override
	public void on_group_get_chat_info(long group_id, pj_str_t info) {
		super.on_group_get_chat_info(group_id, info);
		String groupinfo = PjSipService.pjStrToString(info);
		// Line one of the info text is the group name, line two the comma-separated numbers, and
		// an optional line three the photo URI. For example, "Team\n111, 222" gives the name Team,
		// users 111 and 222 after trimming, and no URI.
		if(!TextUtils.isEmpty(groupinfo)) {
			// Lines: group name, comma separated participants, optional photo uri
			String groupname = groupinfo.split("\n")[0];
			String[] split = groupinfo.split("\n")[1].split(",");
			ArrayList<String> users = new ArrayList<>(Arrays.asList(split));
			String uri = null;
			if(groupinfo.split("\n").length > 2) {
				uri = groupinfo.split("\n")[2];
			}
			
			ContentResolver contentResolver = pjService.service.getContentResolver();

			String selection = "_id = ?";
			String[] selectionArgs = { String.valueOf(group_id) };

			Cursor data = contentResolver.query(DBProvider.GROUP_URI, null, selection,
					selectionArgs , null);

			// For a known group, updates its name and URI but keeps the stored group_color, then
			// replaces the whole participant list.
			if(data != null && data.moveToFirst()) {
				// Known group: update it and replace its participants
				Group group;
				if(TextUtils.isEmpty(uri)) {
					 group = new Group(group_id, groupname, null);
				}else {
					group = new Group(group_id, groupname, uri);
				}
				
				ContentValues contentValues = group.getContentValues();
				contentValues.remove("group_color");
				contentResolver.update(DBProvider.GROUP_URI, contentValues, selection,
						selectionArgs);

				selection = "participant_group_id = ?";
				contentResolver.delete(DBProvider.PARTICIPANTS_URI, selection, selectionArgs);
				// One ContentValues is reused; both keys are overwritten on each pass, so each
				// insert carries only the current user.
				ContentValues contentValues1 = new ContentValues();
				for(String user : users) {
					contentValues1.put("participant_group_id", group_id);
					contentValues1.put("participant_buddy_number", user.trim());
					contentResolver.insert(DBProvider.PARTICIPANTS_URI,contentValues1);
				}

			}else {
				// New group: insert it with its participants and chat
				Group group;
				if(TextUtils.isEmpty(uri)) {
					 group = new Group(group_id, groupname, null);
				}else {
					group = new Group(group_id, groupname, uri);
				}
				

				// For a new group, inserts the group row and its participants, creates a group
				// chat, and links the chat's id back to the group row.
				ContentValues contentValues = group.getContentValues();
				contentResolver.insert(DBProvider.GROUP_URI, contentValues);

				ContentValues contentValues1 = new ContentValues();
				for(String user : users) {
					contentValues1.put("participant_group_id", group_id);
					contentValues1.put("participant_buddy_number", user.trim());
					contentResolver.insert(DBProvider.PARTICIPANTS_URI,contentValues1);
				}

				ContentValues contentValues2 = new Chat(true, group_id).getContentValues();

				Uri chatUri = contentResolver.insert(DBProvider.CHAT_URI, contentValues2);

				long chatId = Long.parseLong(chatUri.getLastPathSegment());

				ContentValues contentValues3 = new ContentValues();

				contentValues3.put("group_chat_id", chatId);

				selection = "_id = ?";

				contentResolver.update(DBProvider.GROUP_PARTI_BUDDIES_CONTACTS_URI,
						contentValues3, selection, selectionArgs);
			}
			if(data != null) {
				data.close();
			}
			// Tells listeners that group data changed; the date extra carries a resource id.
			Intent i = new Intent("get_group_name");
			i.putExtra("date", R.id.date);
			pjService.service.sendBroadcast(i);
			Log.w(THIS_FILE, "GRMSG " + group_id);
			Log.w(THIS_FILE, "GRMSG " + groupinfo);
			Log.w(THIS_FILE, "GRMSG " + groupname);
			Log.w(THIS_FILE, "GRMSG " + uri);
			Log.w(THIS_FILE, "GRMSG " + users.toString());
		}
	}

	@Override
	public void on_group_modify_chat(long val) {
		super.on_group_modify_chat(val);
		Intent intent = new Intent();
		intent.setAction("broadcast_group_modify_permission");
		Log.w(THIS_FILE, "ASFERT VAL = " + val);
		// A value of 1 adds the add extra and 2 the remove extra; any other value broadcasts with
		// no extra.
		if(val == 1){
			Log.w(THIS_FILE,"group was successfully modified add");
			intent.putExtra("broadcast_group_modify_add", val);
		}else if(val == 2){
			Log.w(THIS_FILE,"group was successfully modified remove");
			intent.putExtra("broadcast_group_modify_remove", val);
		}else{
			Log.w(THIS_FILE,"group was not modified");
		}
		pjService.service.sendBroadcast(intent);

	}

	@Override
	public void on_logout(long val) {
		super.on_logout(val);
		// Drops the number-to-buddy cache before telling the UI about the logout value.
		mBuddiesMap = new HashMap<>();
		Intent intent = new Intent();
		intent.setAction("broadcast_logout_or_remove_account_permission");
		intent.putExtra("broadcast_logout_or_remove_account_value", val);
		pjService.service.sendBroadcast(intent);
	}

	@Override
	public void on_syncdone() {
		super.on_syncdone();
		Log.i(THIS_FILE, "on_syncdone() ");

		// Clears the in-progress flag set by sync messages and resets the cache. The buffered
		// messages are flushed by on_pager_status_torronor, not here.
		Preferences.setSynchronizationInProgress(pjService.service, false);
		Intent intent = new Intent();
		intent.setAction("action.full_syncdone");
		mBuddiesMap = new HashMap<>();
		pjService.service.sendBroadcast(intent);
	}

	private void uploadMessageFile(long smid, String fileServer) {
		// Reads the sent message row by sm_id for its receiver, local path, hash and file row id;
		// the sender is the current account. The hash is passed as unsigned hex, so 255 gives "ff"
		// and -1 gives "ffffffff". Nothing is uploaded when no row matches.
		ContentResolver cr = pjService.service.getContentResolver();
		String[] projection = {"sender", "receiver", "file_id", "file_hash", "local_path"};
		String selection = "sm_id=?";
		String[] selectionArgs = { Long.toString(smid) };
		Cursor c = cr.query(DBProvider.MESSAGE_URI, projection, selection, selectionArgs, null);
		if(c != null && c.moveToFirst()) {
			String from = AccountManager.getInstance().getAccount().username;
			String to = DbUtils.getStringValue(c, "receiver", "");
			String localPath = DbUtils.getStringValue(c, "local_path", "");
			int hash = DbUtils.getIntValue(c, "file_hash", 0);
			long id = DbUtils.getLongValue(c, "file_id", 0L);
			ServiceHelper.getInstance().startUploadFileService(fileServer, localPath, Long.toString(smid), from, to,
					Integer.toHexString(hash), id);
		}
		if(c != null) {
			c.close();
		}
	}
	
	public int getVibrationOption() {
        // Reads the vibration column from the buddy-profile row with contact_id 0, and returns 0
        // when there is no row. on_incoming_call vibrates only for 1.
        int value = 0;
        ContentResolver cr = pjService.service.getContentResolver();

        String[] projection = new String[]{
                "vibration",
        };
        String selection = "contact_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(0)};

        Cursor c = cr.query(DBProvider.BUDDY_PROFILE_URI, projection, selection, selectionArgs, null);

        if(c != null && c.moveToFirst()) {
            value = DbUtils.getIntValue(c, "vibration", 0);
        }
        if(c != null) {
            c.close();
        }

        return value;
    }

}
