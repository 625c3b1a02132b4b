package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The SDK's threads: one main-thread Handler, a pool for work and a small bounded pool. */
public final class ThreadPools {

    private static final ThreadPools INSTANCE = new ThreadPools();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ThreadPoolExecutor limited = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPools() {
        limited.allowCoreThreadTimeOut(true);
    }

    public static ThreadPools getInstance() {
        return INSTANCE;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** Runs the task on a pool of two threads, for work that must not crowd the others. */
    public void limitExecute(Runnable task) {
        limited.execute(task);
    }

    public static void postToUI(Runnable task) {
        INSTANCE.mainHandler.post(task);
    }
}
