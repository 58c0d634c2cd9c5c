package ru.torronor.sip.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import ru.torronor.sip.api.SipUri;

/**
 * The address-book entry of a caller, looked up by the number of a SIP address.
 */
public class CallerInfo {

    public long personId;
    public String name;
    public String numberLabel;
    public int numberType;

    /**
     * Never null; name stays null when the address book does not know the number.
     */
    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        CallerInfo info = new CallerInfo();
        String number = SipUri.getPhoneNumber(SipUri.parseSipContact(sipUri));
        if (number == null || number.isEmpty()) {
            return info;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[] {PhoneLookup._ID,
                    PhoneLookup.DISPLAY_NAME, PhoneLookup.LABEL, PhoneLookup.TYPE}, null, null, null);
            if (c != null && c.moveToFirst()) {
                info.personId = c.getLong(0);
                info.name = c.getString(1);
                info.numberLabel = c.getString(2);
                info.numberType = c.getInt(3);
            }
        } catch (RuntimeException e) {
            // no address book to ask
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }
}
