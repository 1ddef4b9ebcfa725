package com.dorvotro.utils;

/**
 * A Runnable that does nothing, for calls that need one but have nothing to do afterwards.
 */
public final class NoopRunnable implements Runnable {

    public static final NoopRunnable INSTANCE = new NoopRunnable();

    private NoopRunnable() {
    }

    @Override
    public void run() {
    }
}
