package com.dorvotro.utils;

/**
 * Class for a {@link Runnable} that only executes if some condition is met
 */
public abstract class ConditionalRunnable implements Runnable
{
	private final Runnable mWrappedRunnable;

	public ConditionalRunnable(final Runnable wrappedRunnable)
	{
		mWrappedRunnable = wrappedRunnable;
	}

	public abstract boolean condition();

	@Override
	public final void run()
	{
		// condition() is checked on every run, so one instance can skip now and run later.
		if (condition())
		{
			mWrappedRunnable.run();
		}
	}
}
