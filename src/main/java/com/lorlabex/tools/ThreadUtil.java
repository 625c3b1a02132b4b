package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    private ThreadUtil() {
    }

    /** The same Handler as ThreadPools.getInstance().getMainHandler(). */
    public static Handler UIHandler() {
        return ThreadPools.getInstance().getMainHandler();
    }

    /** Runs the task now when on the main thread, else posts it there. */
    public static void runOnUI(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            UIHandler().post(task);
        }
    }

    public static void runOnUI(Runnable task, long delayMillis) {
        UIHandler().postDelayed(task, delayMillis);
    }
}
