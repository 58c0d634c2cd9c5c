/*
 * The phone's SIP account, built either from a user name and password for a new account or from a
 * cursor row of the accounts table. getDbContentValues turns it back into a row, with id included
 * only for a stored account. Booleans are kept in the table as 1/0 ints.
 */
package ru.torronor.sip.api;

import android.content.ContentValues;
import android.database.Cursor;

import ru.torronor.torronor.database.DbUtils;

/**
 * The SIP account of this phone: a row of the accounts table.
 */
public class SipProfile {

    public static final String DEFAULT_DOMAIN = "sip.torronor.ru";

    /**
     * -1 means the account has no row yet.
     */
    public long id = -1;
    public String acc_id;
    public String username;
    /**
     * Holds the password, returned by getPassword.
     */
    public String data;
    public String display_name;
    public String photo_url;
    public boolean active = true;
    public boolean register_sip;
    public boolean register_contact;
    public boolean home_abonent;
    public double balance;

    public SipProfile(String username, String password) {
        this.username = username;
        this.data = password;
        this.acc_id = "sip:" + username + "@" + DEFAULT_DOMAIN;
    }

    public SipProfile(Cursor c) {
        id = DbUtils.getLongValue(c, "id", -1);
        acc_id = DbUtils.getStringValue(c, "acc_id", null);
        username = DbUtils.getStringValue(c, "username", null);
        data = DbUtils.getStringValue(c, "data", null);
        display_name = DbUtils.getStringValue(c, "display_name", null);
        photo_url = DbUtils.getStringValue(c, "photo_url", null);
        // Only a stored 1 counts as true; a missing column reads as 0, so active is false then,
        // unlike its default for a new account.
        active = DbUtils.getIntValue(c, "active", 0) == 1;
        register_sip = DbUtils.getIntValue(c, "register_sip", 0) == 1;
        register_contact = DbUtils.getIntValue(c, "register_contact", 0) == 1;
        home_abonent = DbUtils.getIntValue(c, "home_abonent", 0) == 1;
        int balanceIndex = c.getColumnIndex("balance");
        // A missing balance column or a NULL value gives 0.
        balance = balanceIndex < 0 || c.isNull(balanceIndex) ? 0 : c.getDouble(balanceIndex);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return data;
    }

    public String getDefaultDomain() {
        return DEFAULT_DOMAIN;
    }

    public String getProfileName() {
        return display_name;
    }

    public double getBalance() {
        return balance;
    }

    public ContentValues getDbContentValues() {
        ContentValues cv = new ContentValues();
        // Leaving id out lets an insert of a new account get a fresh row id.
        if (id != -1) {
            cv.put("id", id);
        }
        cv.put("acc_id", acc_id);
        cv.put("username", username);
        cv.put("data", data);
        cv.put("display_name", display_name);
        cv.put("photo_url", photo_url);
        cv.put("active", active ? 1 : 0);
        cv.put("register_sip", register_sip ? 1 : 0);
        cv.put("register_contact", register_contact ? 1 : 0);
        cv.put("home_abonent", home_abonent ? 1 : 0);
        cv.put("balance", balance);
        return cv;
    }
}
