package com.dorvotro.utils;

/**
 * Listener for changes to the progress of retrieving a particular, long-running operation.
 */
public interface LoadingProgressListener
{
	/**
	 * Shared listener for callers that don't track progress; every call is ignored, so callers
	 * need no null checks.
	 */
	public static final LoadingProgressListener NULL = new LoadingProgressListener()
	{
		@Override
		public void setGoal(int goal)
		{
			// Do nothing.
		}

		@Override
		public void incrementProgress(int increment)
		{
			// Do nothing.
		}

		@Override
		public void setProgress(int progress)
		{
			// Do nothing.
		}

		@Override
		public void setAction(final int actionStringRes, final int progressInt)
		{
			// Do nothing.
		}

		@Override
		public void completeProgress()
		{
			// Do nothing.
		}
	};

	/**
	 * Indicates the number of operations that need to complete; this may change out from under the caller (i.e. additional operations may
	 * be added while work is in progress)
	 *
	 * @param goal indicates how much work needs to eventually be done
	 */
	void setGoal(int goal);

	/**
	 * Increments progress towards the set goal by a specified value
	 *
	 * @param increment value to add to progress total
	 */
	void incrementProgress(int increment);

	/**
	 * Changes the progress towards the set goal by a specified value
	 *
	 * @param progress new progress value
	 */
	void setProgress(int progress);

	/**
	 * Changes the action that is being performed.  This is set on both start and completion of the work.
	 *
	 * @param actionStringRes R.string storing a short text string describing the work being done
	 * @param progressInt     progress value (for example, number of completed jobs or number of total items) for the action
	 */
	void setAction(int actionStringRes, int progressInt);

	/**
	 * Marks the tracked operation finished; what happens to goal and progress afterward is up to
	 * the implementation.
	 */
	void completeProgress();
}
