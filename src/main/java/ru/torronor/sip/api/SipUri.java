package ru.torronor.sip.api;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SIP contacts such as "Name" &lt;sip:123@host&gt;, &lt;sip:123@host&gt;, sip:123@host or a
 * bare number.
 */
public class SipUri {

    private static final Pattern SIP_CONTACT = Pattern.compile(
            "^(?:\"?([^<\"]*)\"?[ ]*)?<?(sips?):([^@>]*)(?:@([^>;]*))?[^>]*>?$", Pattern.CASE_INSENSITIVE);

    public static class ParsedSipContactInfos {
        public String displayName = "";
        public String userName = "";
        public String domain = "";
        public String scheme = "sip";
    }

    /**
     * Never null; a string that is no SIP address is taken whole as the user name.
     */
    public static ParsedSipContactInfos parseSipContact(String sipUri) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (!TextUtils.isEmpty(sipUri)) {
            Matcher m = SIP_CONTACT.matcher(sipUri.trim());
            if (m.matches()) {
                infos.displayName = m.group(1) == null ? "" : m.group(1).trim();
                infos.scheme = m.group(2);
                infos.userName = m.group(3);
                infos.domain = m.group(4) == null ? "" : m.group(4);
            } else {
                infos.userName = sipUri.trim();
            }
        }
        return infos;
    }

    public static String getPhoneNumber(ParsedSipContactInfos infos) {
        return infos == null ? null : infos.userName;
    }

    /**
     * "sip:123@host" gives "123".
     */
    public static String getUserSipContact(String sipUri) {
        return parseSipContact(sipUri).userName;
    }

    /**
     * The display name when the contact has one, else the user part.
     */
    public static String getDisplayedSimpleContact(String sipUri) {
        ParsedSipContactInfos infos = parseSipContact(sipUri);
        return TextUtils.isEmpty(infos.displayName) ? infos.userName : infos.displayName;
    }
}
