/*
 * Holds the system KeyguardManager, fetched from the context when the wrapper is built;
 * getKeyguardManager builds a new wrapper on every call.
 */
package ru.torronor.sip.utils.keyguard;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Access to the keyguard for the in-call screen.
 */
public class KeyguardWrapper {

    private final KeyguardManager mKeyguardManager;

    private KeyguardWrapper(Context context) {
        mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    public static KeyguardWrapper getKeyguardManager(Context context) {
        return new KeyguardWrapper(context);
    }
}
