/*
 * Builds rows for the system call log from SIP call data and inserts them. logValuesForCall and
 * logValuesForMissedCall each fill a ContentValues with number, date, type, new flag, duration,
 * account and SIP status, plus cached name, label and number type when caller info is found. The
 * builders never insert anything, so callers pass their result to addCallLog. addCallLog inserts
 * the row and, when the insert yields a URI, broadcasts that URI with an optional provider name.
 */
package ru.torronor.sip.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torronor.torronor.database.DBProvider;
import ru.torronor.torronor.managers.AccountManager;
import ru.torronor.sip.api.SipCallSession;
import ru.torronor.sip.models.CallerInfo;

public class CallLogHelper {
    private static final String THIS_FILE = "CallLogHelper";
    /**
     * Action of the broadcast sent after each successful insert, with the new row's URI under
     * EXTRA_CALL_LOG_URI.
     */
    private static final String ACTION_ANNOUNCE_SIP_CALLLOG = "de.ub0r.android.callmeter.SAVE_SIPCALL";
    private static final String EXTRA_CALL_LOG_URI = "uri";
    public static final String EXTRA_SIP_PROVIDER = "provider";

    /**
     * Register a new call log entry
     * @param context The android context
     * @param values The values to log
     * @param optDetails Optionnal details if available...used only for callmeter notification
     */
    public static void addCallLog(Context context, ContentValues values, ContentValues optDetails) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri res = null;
        // An IllegalArgumentException from the insert is logged and leaves res null, so no
        // broadcast is sent for that entry.
        try{
            res = contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
        }catch(IllegalArgumentException e){
            Log.w(THIS_FILE, "Cannot insert call log entry. Probably not a phone", e);
        }
        if(res != null) {
            //Notify callmeter
            Intent intent = new Intent(ACTION_ANNOUNCE_SIP_CALLLOG);
            intent.putExtra(EXTRA_CALL_LOG_URI, res.toString());
            // optDetails is read whenever the insert succeeded, so it must be non-null even when
            // it holds no provider name.
            String providerName = optDetails.getAsString(EXTRA_SIP_PROVIDER);
            if(providerName != null) {
                intent.putExtra(EXTRA_SIP_PROVIDER, providerName);
            }
            context.sendBroadcast(intent);
        }
    }

    /*
     * Call log entry for a session
     *
     * @param context App context
     * @param call Call session to log
     * @param callStart the call start time
     */
    public static ContentValues logValuesForCall(Context context, SipCallSession call, long callStart) {

        // Returns values only; the caller must still pass them to addCallLog to store them.
        ContentValues cv = new ContentValues();
        String remoteContact = call.getRemoteContact();
        cv.put(Calls.NUMBER, remoteContact);

        String cachedName;

        Pattern p = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*@[^>]*)(?:>)?", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(remoteContact);
        if(m.matches()) {
            cachedName = m.group(2);
        }else {
            cachedName = remoteContact;
        }
        int indexOfDog = cachedName.indexOf("@");
        if (indexOfDog >= 0) {
            cachedName = cachedName.substring(0, indexOfDog);
        }

        // A callStart of zero or less means the call never connected, so the current time is used
        // as the date.
        cv.put(Calls.DATE, (callStart > 0) ? callStart : System.currentTimeMillis());

        int type;
        int isRead;
        // Outgoing calls are OUTGOING with NEW 0; incoming calls with callStart > 0 are INCOMING;
        // unconnected incoming calls are MISSED with NEW 1 unless the last status is DECLINE or
        // BUSY_HERE or the last reason code is OK, which log them as INCOMING with NEW 0.
        if (!call.isIncoming()) {
            type = Calls.OUTGOING_TYPE;
            isRead = 0;
        } else {
            if (callStart > 0) {
                type = Calls.INCOMING_TYPE;
                isRead = 0;
            } else {
                type = Calls.MISSED_TYPE;
                isRead = 1;
                if (call.getLastStatusCode() == SipCallSession.StatusCode.DECLINE ||
                        call.getLastStatusCode() == SipCallSession.StatusCode.BUSY_HERE ||
                        call.getLastReasonCode() == SipCallSession.StatusCode.OK) { //User canceled
                    type = Calls.INCOMING_TYPE;
                    isRead = 0;
                }
            }
        }
        //auto answerer
        if (0 == call.getLastStatusCode()) {
            isRead = 0;
        }

        cv.put(Calls.TYPE, type);
        cv.put(Calls.NEW, isRead);

        // Whole seconds since callStart, truncated: a start 10 500 ms ago gives 10; unconnected
        // calls get 0.
        cv.put(Calls.DURATION, (callStart > 0) ? (System.currentTimeMillis() - callStart) / 1000 : 0);

        // Columns beyond the standard CallLog.Calls set, written under these literal names.
        cv.put("account_id", call.getAccId());
        cv.put("status_code", call.getLastStatusCode());
        cv.put("status_text", call.getLastStatusComment());
        CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context, remoteContact);

        // We may have more information
        if (callerInfo != null) {
            cv.put("contact_id", callerInfo.personId);
            // With no name from caller info, the stripped user part is looked up in the app's
            // local contacts and then in its buddies.
            if (callerInfo.name == null) {
                // Default name, kept only if both lookups below find no row.
                cv.put(CallLog.Calls.CACHED_NAME, cachedName);
                String selection = "local_contact_number = ?";
                String[] selectionArgs = new String[] {cachedName};
                String[] projection = new String[] {"local_contact_nickname"};
                // Both queries run before either result is checked; a local-contact match takes
                // precedence over a buddy match.
                Cursor userCursor = context.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, projection, selection, selectionArgs, null);
                selection = "phone_number = ?";
                String[] projection1 = new String[] {"nickname"};
                Cursor budyCursor = context.getContentResolver().query(DBProvider.BUDDY_URI, projection1, selection, selectionArgs, null);
                if (userCursor != null && userCursor.moveToFirst()) { // Если это свой контакт
                    cv.put(CallLog.Calls.CACHED_NAME, userCursor.getString(userCursor.getColumnIndex("local_contact_nickname")));
                } else if (budyCursor != null && budyCursor.moveToFirst()) { // Если это контакт-друг
                    cv.put(CallLog.Calls.CACHED_NAME, budyCursor.getString(budyCursor.getColumnIndex("nickname")));
                } else {
                    cv.put(CallLog.Calls.CACHED_NAME, cachedName);
                }
                // Each cursor is closed only after the name has been read from it.
                if (userCursor != null) {
                    userCursor.close();
                }
                if (budyCursor != null) {
                    budyCursor.close();
                }
            } else {
                cv.put(Calls.CACHED_NAME, callerInfo.name);
            }
            // Label and number type are copied from caller info even when the name came from the
            // local tables.
            cv.put(Calls.CACHED_NUMBER_LABEL, callerInfo.numberLabel);
            cv.put(Calls.CACHED_NUMBER_TYPE, callerInfo.numberType);
        }
        Log.d(THIS_FILE, "logValuesForCall: cv = " + cv.toString());
        return cv;
    }

    /**
     * Missed-call variant built from a bare contact string: the date is now, duration is 0, type
     * is MISSED with NEW 1, and the account is the one AccountManager currently returns.
     */
    public static ContentValues logValuesForMissedCall(Context context, String remoteContact) {
        ContentValues cv = new ContentValues();
        cv.put(Calls.NUMBER, remoteContact);

        cv.put(Calls.DATE, System.currentTimeMillis());

        int type = Calls.MISSED_TYPE;
        int isRead = 1;

        cv.put(Calls.TYPE, type);
        cv.put(Calls.NEW, isRead);

        cv.put(Calls.DURATION, 0);

        cv.put("account_id",  AccountManager.getInstance().getAccount().acc_id);

        // Fixed status code and text recorded for every entry built here, paired as shown.
        int cancelCode = 487;
        String cancelText = "Request Terminated";
        cv.put("status_code", cancelCode);
        cv.put("status_text", cancelText);
        CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(context, remoteContact);

        // We may have more information
        if (callerInfo != null) {
            cv.put("contact_id", callerInfo.personId);
            if (callerInfo.name == null) {
                // Unlike logValuesForCall, the full remoteContact is used with no regex or '@'
                // stripping, so lookups only match rows storing that exact string.
                cv.put(CallLog.Calls.CACHED_NAME, remoteContact);
                String selection = "local_contact_number = ?";
                String[] selectionArgs = new String[] {remoteContact};
                String[] projection = new String[] {"local_contact_nickname"};
                Cursor userCursor = context.getContentResolver().query(DBProvider.LOCAL_CONTACT_URI, projection, selection, selectionArgs, null);
                selection = "phone_number = ?";
                String[] projection1 = new String[] {"nickname"};
                Cursor budyCursor = context.getContentResolver().query(DBProvider.BUDDY_URI, projection1, selection, selectionArgs, null);
                if (userCursor != null && userCursor.moveToFirst()) { // Если это свой контакт
                    cv.put(CallLog.Calls.CACHED_NAME, userCursor.getString(userCursor.getColumnIndex("local_contact_nickname")));
                } else if (budyCursor != null && budyCursor.moveToFirst()) { // Если это контакт-друг
                    cv.put(CallLog.Calls.CACHED_NAME, budyCursor.getString(budyCursor.getColumnIndex("nickname")));
                } else {
                    cv.put(CallLog.Calls.CACHED_NAME, remoteContact);
                }
                if (userCursor != null) {
                    userCursor.close();
                }
                if (budyCursor != null) {
                    budyCursor.close();
                }
            } else {
                cv.put(Calls.CACHED_NAME, callerInfo.name);
            }
            cv.put(Calls.CACHED_NUMBER_LABEL, callerInfo.numberLabel);
            cv.put(Calls.CACHED_NUMBER_TYPE, callerInfo.numberType);
        }
        Log.d(THIS_FILE, "logValuesForCall: cv = " + cv.toString());
        return cv;
    }

}
