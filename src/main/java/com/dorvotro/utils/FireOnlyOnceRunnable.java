package com.dorvotro.utils;

/**
 * Class for a {@link Runnable} that can only execute one time.  If the {@link #run()} method is invoked, any further attempt to invoke that
 * method will do nothing.
 */
public class FireOnlyOnceRunnable implements Runnable
{
	private final Runnable mWrappedRunnable;

	private boolean mHasFired = false;

	public FireOnlyOnceRunnable(final Runnable wrappedRunnable)
	{
		mWrappedRunnable = wrappedRunnable;
	}

	@Override
	public final void run()
	{
		if (!mHasFired)
		{
			// The flag is set before running, so a throwing or re-entrant call never runs the
			// wrapped task twice.
			mHasFired = true;
			mWrappedRunnable.run();
		}
	}
}
