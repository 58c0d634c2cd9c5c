package ru.torronor.torronor.utils;

import android.text.TextUtils;

/**
 * Phone numbers as the app stores and shows them. The app keeps a number as its digits only
 * ("992931234567"), which is how buddies and local contacts are matched.
 */
public class FormatPhoneNumberUtil {

    /**
     * Anything written as a phone number: digits with an optional leading "+", spaces, dashes,
     * dots and brackets.
     */
    private static final String PHONE_NUMBER_PATTERN = "\\+?[0-9\\s\\-().]*[0-9][0-9\\s\\-().]*";

    /**
     * A phone number becomes its digits: "+992 (93) 123-45-67" gives "992931234567". Anything
     * else, such as a name, is returned as it is.
     */
    public static String getFormattedNumber(String number) {
        if (!isPhoneNumber(number)) {
            return number;
        }
        return number.replaceAll("\\D", "");
    }

    /**
     * A phone number as shown to the user: its digits after a "+", "+992931234567". Anything
     * else is returned as it is.
     */
    public static String formatPhoneNumberWithPlus(String number) {
        if (!isPhoneNumber(number)) {
            return number;
        }
        return "+" + getFormattedNumber(number);
    }

    private static boolean isPhoneNumber(String number) {
        return !TextUtils.isEmpty(number) && number.trim().matches(PHONE_NUMBER_PATTERN);
    }
}
