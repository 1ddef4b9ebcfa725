/*
 * Helpers for moving work between threads: posting to the Android main looper, starting plain
 * background threads, and creating handlers on new looper threads. A single main-thread Handler is
 * built when the class loads, and every main-thread post goes through it. ThreadingMode lets
 * callers choose whether Callback results are delivered on the main thread or on whatever thread
 * produced them.
 */
package com.dorvotro.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class Threading {

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread in posting order.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());

    public static void postToMain(Runnable runnable) {
        postToMainDelayed(runnable, 0);
    }

    public static Handler getMainThreadHandler() {
        return sMainThreadHandler;
    }

    /**
     * A null runnable is dropped silently. The delay is in milliseconds, and 0 still queues the
     * runnable rather than running it now.
     */
    public static void postToMainDelayed(Runnable runnable, long delay) {
        if (runnable != null) {
            sMainThreadHandler.postDelayed(runnable, delay);
        }
    }

    public static boolean isOnMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * Runs the runnable synchronously when already on the main thread, so it finishes before this
     * returns; otherwise it is queued and runs later.
     */
    public static void postToMainIfNeeded(Runnable runnable){
        if (isOnMainThread()) {
            runnable.run();
        }
        else {
            postToMain(runnable);
        }
    }

    /**
     * Starts a new unnamed thread on each call, with no pooling or handle returned.
     */
    public static void postToAnonThread(Runnable runnable){
        new Thread(runnable).start();
    }

    /**
     * Picks the thread on which Callback results are delivered.
     */
    public enum ThreadingMode {
        RETURN_ON_MAIN_THREAD, RETURN_ON_ANY_THREAD;

        /**
         * With RETURN_ON_MAIN_THREAD the callback runs inline if the caller is already on main,
         * otherwise it is posted there. With RETURN_ON_ANY_THREAD it runs on the calling thread.
         */
        public <T_Model> void callSuccessOnAppropriateThread(final T_Model model, final Callback<T_Model> callback){
            if (this == RETURN_ON_MAIN_THREAD) {
                if (isOnMainThread()) {
                    callback.onSuccess(model);
                }
                else {

                    postToMain(new Runnable() {

                        @Override
                        public void run() {
                            callback.onSuccess(model);
                        }
                    });
                }
            }
            else {
                callback.onSuccess(model);
            }
        }

        /**
         * Same thread choice as the success path, applied to onFailure.
         */
        public void callFailureOnAppropriateThread(final Throwable e, final Callback<?> callback){
            if (this == RETURN_ON_MAIN_THREAD) {
                if (isOnMainThread()) {
                    callback.onFailure(e);
                }
                else {
                    postToMain(new Runnable() {

                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
            else {
                callback.onFailure(e);
            }
        }
    }

    /**
     * getLooper blocks until the started thread has its looper ready. The thread keeps running
     * until that looper is quit through the returned handler.
     */
    public static Handler newBackgroundHandler(String threadName) {
        HandlerThread handlerThread = new HandlerThread(threadName);
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }
}
