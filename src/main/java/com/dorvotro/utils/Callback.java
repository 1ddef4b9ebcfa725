package com.dorvotro.utils;

public abstract class Callback<T_Result>
{
	// Doesn't matter if these are mutable objects as long as they are thread safe (because they can do nothing)
	private static final Callback<Void> VOID_CALLBACK = new Callback<Void>()
	{
		@Override
		public void onSuccess(Void result)
		{
			// Do nothing.
		}

		@Override
		public void onFailure(Throwable exception)
		{
			// Do nothing.
		}
	};

	/**
	 * Shared by every caller; both results and failures are discarded.
	 */
	public static Callback<Boolean> NOOP_BOOLEAN_CALLBACK = new Callback<Boolean>()
	{

		@Override
		public void onSuccess(final Boolean result)
		{

		}

		@Override
		public void onFailure(final Throwable exception)
		{

		}
	};

	public static Callback<Void> voidCallback()
	{
		return VOID_CALLBACK;
	}

	public static <T_Result> Callback<T_Result> noOpCallback()
	{
		// A new instance per call; anything passed to it is discarded.
		return new Callback<T_Result>()
		{
			@Override
			public void onSuccess(T_Result result)
			{
				// Do nothing.
			}

			@Override
			public void onFailure(Throwable exception)
			{
				// Do nothing.
			}
		};
	}

	public abstract void onSuccess(T_Result result);

	public abstract void onFailure(Throwable exception);
}
