package ru.torronor.torronor.managers;

import android.database.Cursor;

import ru.torronor.sip.api.SipProfile;
import ru.torronor.torronor.TorronorApplication;
import ru.torronor.torronor.database.DBProvider;

/**
 * The phone's SIP account, read from the accounts table.
 */
public class AccountManager {

    private static AccountManager sInstance;

    public static synchronized AccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new AccountManager();
        }
        return sInstance;
    }

    /**
     * The first account row, or null when there is none.
     */
    public SipProfile getAccount() {
        SipProfile account = null;
        Cursor c = TorronorApplication.getContext().getContentResolver()
                .query(DBProvider.ACCOUNT_URI, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                account = new SipProfile(c);
            }
            c.close();
        }
        return account;
    }

    /**
     * An account is active once the SIP server has confirmed its number and the contact server
     * has registered it.
     */
    public boolean hasActiveAccount() {
        SipProfile account = getAccount();
        return account != null && account.active && account.register_sip && account.register_contact;
    }
}
