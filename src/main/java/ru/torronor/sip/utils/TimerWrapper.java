/*
 * Keeps at most one pending TimerTask per stack timer entry id, all run on one daemon Timer
 * thread. schedule replaces any earlier task for the same entry. A task drops itself from the map
 * before calling pj_timer_fire, so the entry no longer counts as pending once it fires.
 */
package ru.torronor.sip.utils;

import android.util.SparseArray;

import org.pjsip.pjsua.pjsua;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The timers that the stack asks the application to run (timer_schedule / timer_cancel): each
 * entry fires back into the stack after its timeout.
 */
public class TimerWrapper {

    private static final Timer sTimer = new Timer("SipTimers", true);
    private static final SparseArray<TimerTask> sTasks = new SparseArray<>();

    public static synchronized int schedule(final int nbr, final int entryId, int timeout) {
        // Cancelling first keeps one task per entry id; nbr plays no part in either method.
        cancel(nbr, entryId);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (TimerWrapper.class) {
                    sTasks.remove(entryId);
                }
                pjsua.pj_timer_fire(entryId);
            }
        };
        sTasks.put(entryId, task);
        // A negative timeout is clamped to zero, because Timer.schedule rejects negative delays.
        sTimer.schedule(task, Math.max(timeout, 0));
        return 0;
    }

    public static synchronized int cancel(int nbr, int entryId) {
        TimerTask task = sTasks.get(entryId);
        if (task == null) {
            return 0;
        }
        task.cancel();
        sTasks.remove(entryId);
        // Returns 1 when a pending task was cancelled and 0 when none was pending for the id.
        return 1;
    }
}
