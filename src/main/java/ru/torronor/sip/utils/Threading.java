package ru.torronor.sip.utils;

import android.os.HandlerThread;

public class Threading {

    private static final String THIS_FILE = "Threading";

    /**
     * Quits the thread's looper and, when asked, waits for the thread to end.
     */
    public static void stopHandlerThread(HandlerThread handlerThread, boolean wait) {
        if (handlerThread == null) {
            return;
        }
        handlerThread.quit();
        if (wait) {
            try {
                handlerThread.join(500);
            } catch (InterruptedException e) {
                Log.e(THIS_FILE, "Interrupted while stopping " + handlerThread.getName());
            }
        }
    }
}
