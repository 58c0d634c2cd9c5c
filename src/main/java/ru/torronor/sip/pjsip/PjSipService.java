package ru.torronor.sip.pjsip;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.torronor_file_type;
import org.pjsip.pjsua.torronor_message_status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import ru.torronor.sip.api.MessageFile;
import ru.torronor.sip.api.SipMessage;
import ru.torronor.sip.api.SipProfile;
import ru.torronor.sip.service.SipService;
import ru.torronor.sip.service.impl.SipCallSessionImpl;
import ru.torronor.sip.utils.Log;
import ru.torronor.torronor.api.buddies.Buddy;
import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.utils.AvatarDisplayUtils;
import ru.torronor.torronor.utils.MessageUtils;

/**
 * The SIP stack as the service uses it: starts pjsua with UAStateReceiver as its callback, keeps
 * the accounts registered, and turns the service's requests into stack calls. Account ids of the
 * stack (pjsip ids) and of the accounts table (db ids) are mapped both ways.
 */
public class PjSipService {

    private static final String THIS_FILE = "PjSipService";

    public static final String ACTION_NEED_CONFIRMATION = "ru.torronor.sip.registration.action.NEED_CONFIRMATION";
    public static final String ACTION_SUCCESS = "ru.torronor.sip.registration.action.SUCCESS";

    public SipService service;
    public MediaManager mediaManager;

    private UAStateReceiver userAgentReceiver;
    private boolean created = false;
    private final Map<Long, Integer> mPjsipIdsByDbId = new HashMap<>();
    private final SparseArray<Long> mDbIdsByPjsipId = new SparseArray<>();
    private final SparseArray<String> mPendingDtmf = new SparseArray<>();
    private final SparseArray<ToneGenerator> mWaittoneGenerators = new SparseArray<>();
    private String mNatType = "";

    public PjSipService(SipService service) {
        this.service = service;
    }

    /**
     * Starts the stack once, with UAStateReceiver receiving its callbacks.
     */
    public boolean sipStart() {
        if (!created) {
            mediaManager = new MediaManager(service);
            userAgentReceiver = new UAStateReceiver();
            userAgentReceiver.initService(this);
            pjsua.setCallbackObject(userAgentReceiver);
            created = true;
        }
        return created;
    }

    public void sipStop() {
        if (created) {
            pjsua.setCallbackObject(null);
            userAgentReceiver.stopService();
            created = false;
        }
    }

    public UAStateReceiver getUserAgentReceiver() {
        return userAgentReceiver;
    }

    /**
     * Adds the account to the stack, replacing an earlier registration of the same row.
     */
    public void addAccount(SipProfile profile) {
        removeAccount(profile.id);
        int pjsipId = pjsua.acc_add(pjsua.pj_str_copy(profile.getUsername()), pjsua.pj_str_copy(profile.getPassword()));
        mPjsipIdsByDbId.put(profile.id, pjsipId);
        mDbIdsByPjsipId.put(pjsipId, profile.id);
        Log.d(THIS_FILE, "Account " + profile.id + " added as " + pjsipId);
    }

    public void removeAccount(long dbId) {
        Integer pjsipId = mPjsipIdsByDbId.remove(dbId);
        if (pjsipId != null) {
            mDbIdsByPjsipId.remove(pjsipId);
            pjsua.acc_del(pjsipId);
            service.getContentResolver().delete(ContentUris.withAppendedId(DBProvider.ACCOUNT_STATUS_ID_URI_BASE, dbId),
                    null, null);
        }
    }

    /**
     * The stack id of an accounts row, or -1 when the account is not in the stack.
     */
    public int getPjsipId(long dbId) {
        Integer pjsipId = mPjsipIdsByDbId.get(dbId);
        return pjsipId == null ? -1 : pjsipId;
    }

    /**
     * Never null: an empty string for a missing value.
     */
    public static String pjStrToString(pj_str_t str) {
        if (str == null || str.getPtr() == null) {
            return "";
        }
        return str.getPtr();
    }

    /**
     * The accounts row of a stack account, or -1.
     */
    public long getDbId(int pjsipId) {
        Long dbId = mDbIdsByPjsipId.get(pjsipId);
        return dbId == null ? -1 : dbId;
    }

    public SipProfile getAccountForPjsipId(int pjsipId) {
        Long dbId = mDbIdsByPjsipId.get(pjsipId);
        return dbId == null ? null : service.getAccount(dbId);
    }

    /**
     * Writes the account's registration state and tells the registration screen whether the
     * number is confirmed (SUCCESS) or waits for the code sent by SMS (NEED_CONFIRMATION).
     */
    public void updateProfileStateFromService(int pjsipId) {
        Long dbId = mDbIdsByPjsipId.get(pjsipId);
        if (dbId == null) {
            return;
        }
        pjsip_status_code status = pjsua.acc_get_status(pjsipId);
        ContentValues cv = new ContentValues();
        cv.put("pjsua_id", pjsipId);
        cv.put("status_code", status.swigValue());
        cv.put("status_text", status.name());
        service.getContentResolver().insert(ContentUris.withAppendedId(DBProvider.ACCOUNT_STATUS_ID_URI_BASE, dbId), cv);
        Log.d(THIS_FILE, "Registration of " + dbId + ": " + status);

        if (status == pjsip_status_code.PJSIP_SC_OK) {
            ContentValues account = new ContentValues();
            account.put("register_sip", 1);
            service.getContentResolver().update(ContentUris.withAppendedId(DBProvider.ACCOUNT_ID_URI_BASE, dbId),
                    account, null, null);
            service.sendBroadcast(new Intent(ACTION_SUCCESS));
        } else if (status == pjsip_status_code.PJSIP_SC_UNAUTHORIZED) {
            service.sendBroadcast(new Intent(ACTION_NEED_CONFIRMATION));
        }
    }

    public void setRegistrationCodec(long dbId, String code, String devId) {
        pjsua.acc_set_registration_codec(getPjsipId(dbId), pjsua.pj_str_copy(code), pjsua.pj_str_copy(devId));
    }

    public void askBalance(long dbId) {
        pjsua.acc_ask_balance(getPjsipId(dbId));
    }

    public void logout(long dbId, boolean removeAccount) {
        pjsua.acc_logout(getPjsipId(dbId), removeAccount ? 1 : 0);
    }

    /**
     * The buddies row of a number, created when the number is new to the phone; an address-book
     * contact with the number gives it its name.
     */
    public long findBuddyOrCreate(String number, long groupId) {
        long buddyId = -1;
        Cursor c = service.getContentResolver().query(DBProvider.BUDDY_URI, new String[] {"_id"},
                "phone_number = ?", new String[] {number}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                buddyId = c.getLong(0);
            }
            c.close();
        }
        if (buddyId > 0) {
            return buddyId;
        }
        ContentValues cv = null;
        Cursor local = service.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, null,
                "local_contact_number = ?", new String[] {number}, null);
        if (local != null) {
            if (local.moveToFirst()) {
                cv = Buddy.fromLocalContacts(local).getContentValues();
            }
            local.close();
        }
        if (cv == null) {
            cv = new ContentValues();
            cv.put("nickname", number);
        }
        cv.put("phone_number", number);
        cv.put("is_removed", false);
        cv.put("color", AvatarDisplayUtils.getRandomColor());
        Uri uri = service.getContentResolver().insert(DBProvider.BUDDY_URI, cv);
        return ContentUris.parseId(uri);
    }

    // ---- messages ----

    /**
     * Stores the outgoing message and hands it to the stack under its row id; the server's answer
     * (on_message_sent_torronor) gives the row its sm_id. A file is stored with the message and
     * uploaded once the server names its file server.
     */
    public void sendMessage(long dbId, String to, long groupId, String text, boolean viaGsm, int fileType,
                            String path) {
        SipProfile account = service.getAccount(dbId);
        int pjsipId = getPjsipId(dbId);
        if (account == null || pjsipId < 0) {
            Log.w(THIS_FILE, "No registered account " + dbId + " to send with");
            return;
        }
        long buddyTo = groupId > 0 ? 0 : findBuddyOrCreate(to, 0);
        MessageFile file = null;
        long fileId = 0;
        if (fileType > torronor_file_type.FILE_TYPE_NO.swigValue()) {
            File f = new File(path);
            file = new MessageFile(fileType, fileHash(f));
            file.setLocalPath(path);
            file.setName(f.getName());
            file.setIsUploading(true);
            ContentValues fileValues = file.getContentValues();
            fileValues.put(MessageFile.FIELD_SIZE, f.length());
            fileId = ContentUris.parseId(service.getContentResolver().insert(DBProvider.MESSAGE_FILE_URI, fileValues));
        }
        long now = System.currentTimeMillis();
        SipMessage message = new SipMessage(account.getUsername(), groupId > 0 ? String.valueOf(groupId) : to, 0,
                buddyTo, groupId, "", text, torronor_message_status.MSG_STATUS_UNKNOWN.swigValue(), now, file);
        message.setGsm(viaGsm ? 1 : 0);
        Uri uri = service.getContentResolver().insert(DBProvider.MESSAGE_URI, message.getContentValues(fileId));
        long msgId = ContentUris.parseId(uri);
        updateChat(groupId, buddyTo, MessageUtils.getSenderLastMessage(service, text, file), now);

        int hash = file == null ? 0 : file.getHash();
        if (groupId > 0) {
            pjsua.send_group_message(pjsipId, groupId, pjsua.pj_str_copy(text), msgId, fileType, hash);
        } else {
            pjsua.send_message(pjsipId, pjsua.pj_str_copy(to), pjsua.pj_str_copy(text), msgId, viaGsm ? 1 : 0,
                    fileType, hash);
        }
    }

    private void updateChat(long groupId, long buddyId, String lastMessage, long date) {
        ContentValues cv = new ContentValues();
        cv.put("chat_last_message", lastMessage);
        cv.put("chat_last_modified", date);
        if (groupId > 0) {
            service.getContentResolver().update(DBProvider.CHAT_URI, cv, "chat_group_id = ?",
                    new String[] {String.valueOf(groupId)});
        } else if (service.getContentResolver().update(DBProvider.CHAT_URI, cv, "chat_buddy_id = ?",
                new String[] {String.valueOf(buddyId)}) == 0) {
            cv.put("chat_buddy_id", buddyId);
            cv.put("chat_is_group", false);
            service.getContentResolver().insert(DBProvider.CHAT_URI, cv);
        }
    }

    /**
     * The CRC-32 of the file's content, the id under which the file server keeps it.
     */
    private static int fileHash(File file) {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w(THIS_FILE, "Cannot read " + file, e);
        }
        return (int) crc.getValue();
    }

    /**
     * Reports read every received message of the chat that the phone has not reported yet.
     */
    public void notifyMessageRead(long dbId, long buddyId, long groupId) {
        String selection;
        String[] selectionArgs;
        if (groupId > 0) {
            selection = "group_id = ? AND buddy_from != 0 AND status != ? AND sm_id > 0";
            selectionArgs = new String[] {String.valueOf(groupId),
                    String.valueOf(torronor_message_status.MSG_STATUS_READ.swigValue())};
        } else {
            selection = "buddy_from = ? AND group_id IS NULL AND status != ? AND sm_id > 0";
            selectionArgs = new String[] {String.valueOf(buddyId),
                    String.valueOf(torronor_message_status.MSG_STATUS_READ.swigValue())};
        }
        int pjsipId = getPjsipId(dbId);
        Cursor c = service.getContentResolver().query(DBProvider.MESSAGE_URI, new String[] {"sm_id"}, selection,
                selectionArgs, null);
        if (c != null) {
            while (c.moveToNext()) {
                pjsua.send_read_notify(pjsipId, c.getLong(0));
            }
            c.close();
        }
    }

    public void getGroupChatInfo(long groupId) throws RemoteException {
        pjsua.group_get_chat_info(activePjsipId(), groupId);
    }

    /**
     * The stack id of the phone's account: requests without an account id act for it.
     */
    public int activePjsipId() {
        return mDbIdsByPjsipId.size() > 0 ? mDbIdsByPjsipId.keyAt(0) : -1;
    }

    // ---- calls ----

    public int makeCall(long dbId, String number) {
        return pjsua.call_make_call(getPjsipId(dbId), pjsua.pj_str_copy(number));
    }

    public void callAnswer(int callId, int code) {
        pjsua.call_answer(callId, code);
    }

    public void callHangup(int callId, int code) {
        pjsua.call_hangup(callId, code, null, null);
    }

    public void callHold(int callId) {
        pjsua.call_set_hold(callId);
    }

    public void callReinvite(int callId, boolean unhold) {
        pjsua.call_reinvite(callId, unhold ? 1 : 0);
    }

    /**
     * Sends the digit now on a connected call; before that it waits for sendPendingDtmf.
     */
    public void sendDtmf(int callId, String digit) {
        SipCallSessionImpl call = userAgentReceiver.getCallInfo(callId);
        if (call != null && call.isOngoing()) {
            pjsua.call_dial_dtmf(callId, pjsua.pj_str_copy(digit));
        } else {
            String pending = mPendingDtmf.get(callId);
            mPendingDtmf.put(callId, pending == null ? digit : pending + digit);
        }
    }

    public void sendPendingDtmf(int callId) {
        String pending = mPendingDtmf.get(callId);
        if (!TextUtils.isEmpty(pending)) {
            mPendingDtmf.remove(callId);
            pjsua.call_dial_dtmf(callId, pjsua.pj_str_copy(pending));
        }
    }

    public void stopDialtoneGenerator(int callId) {
        mPendingDtmf.remove(callId);
    }

    /**
     * The tone a caller hears while the far side holds the call.
     */
    public void startWaittoneGenerator(int callId) {
        if (mWaittoneGenerators.get(callId) == null) {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            generator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            mWaittoneGenerators.put(callId, generator);
        }
    }

    public void stopWaittoneGenerator(int callId) {
        ToneGenerator generator = mWaittoneGenerators.get(callId);
        if (generator != null) {
            generator.stopTone();
            generator.release();
            mWaittoneGenerators.remove(callId);
        }
    }

    /**
     * No audio is recorded; recording marks the call so the screen shows it.
     */
    public void startRecording(int callId) {
        userAgentReceiver.updateRecordingStatus(callId, true, true);
    }

    public void stopRecording(int callId) {
        SipCallSessionImpl call = userAgentReceiver.getCallInfo(callId);
        if (call != null) {
            userAgentReceiver.updateRecordingStatus(callId, false, false);
        }
    }

    /**
     * Nothing is played into calls, so there is nothing to stop.
     */
    public void stopPlaying(int callId) {
    }

    /**
     * The phone keeps no mobile registration handler, so there is no port to reset.
     */
    public void resetMobRegHandlerPort() {
    }

    public void setAudioInCall(int beforeInit) {
        mediaManager.setAudioInCall();
    }

    public void unsetAudioInCall() {
        mediaManager.unsetAudioInCall();
    }

    public void setDetectedNatType(String natType, int status) {
        mNatType = natType;
    }

    public String getDetectedNatType() {
        return mNatType;
    }

    /**
     * 0 accepts the clock rate.
     */
    public int validateAudioClockRate(int clockRate) {
        return 0;
    }
}
