package com.dorvotro.app;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test helper, a Robolectric plugin (src/test/resources/META-INF/services): before each test's
 * application is set up, waits (10 s at most) for the work that the previous test's app left in flight
 * (its requests and background threads) to end. What that work posts to the main looper then goes with
 * the previous test's looper state, which Robolectric resets next, instead of running during the new
 * test's setup (where it laid out an old activity and found no application).
 */
public class LeftoverAppWork implements TestEnvironmentLifecyclePlugin {
    private static final long LIMIT_MILLIS = 10000;

    @Override
    public void onSetupApplicationState() {
        final long end = System.currentTimeMillis() + LIMIT_MILLIS;
        try {
            while (inFlight() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether another thread runs the app's code or one of its requests. */
    private static boolean inFlight() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.dorvotro.") || frame.getClassName().equals("okhttp3.RealCall$AsyncCall")) {
                    return true;
                }
            }
        }
        return false;
    }
}
