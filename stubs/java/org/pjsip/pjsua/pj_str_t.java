package org.pjsip.pjsua;

/**
 * Stand-in for the native pjsua binding (see pjsua.java): a pjsip string.
 */
public class pj_str_t {
    private final String mValue;

    public pj_str_t(String value) {
        mValue = value;
    }

    public String getPtr() {
        return mValue;
    }

    public int getSlen() {
        return mValue == null ? 0 : mValue.length();
    }
}
