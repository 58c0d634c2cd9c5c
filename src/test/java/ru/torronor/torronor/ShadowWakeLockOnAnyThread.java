package ru.torronor.torronor;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Wake locks as Android has them, usable from several threads at once: UAStateReceiver takes and
 * gives back its lock on the stack's thread and on its worker. Robolectric's shadow synchronises
 * release but not acquire.
 */
@Implements(PowerManager.WakeLock.class)
public class ShadowWakeLockOnAnyThread extends ShadowPowerManager.ShadowWakeLock {

    @Implementation
    @Override
    protected synchronized void acquire() {
        super.acquire();
    }
}
