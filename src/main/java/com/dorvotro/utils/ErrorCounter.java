/*
 * Counts errors and keeps only the first error's message. addParsingError builds a label from a
 * throwable and an API URL through Events and passes it to addError.
 */
package com.dorvotro.utils;

import com.dorvotro.app.Events;
import com.dorvotro.models.v2api.V2ApiUrl;

/**
 * Utility class for keeping track of errors
 */
public class ErrorCounter
{
	public void addParsingError(final Throwable t, final V2ApiUrl v2ApiURL)
	{
		addError(Events.generateParsingErrorLabel(t, v2ApiURL));
	}

	private void addError(String errorMessage)
	{
		// Later messages are dropped, but a null label leaves this slot open for the next error to
		// fill.
		if (mFirstErrorMessage == null)
		{
			mFirstErrorMessage = errorMessage;
		}
		mErrorCount++;
	}

	public int errorCount()
	{
		return mErrorCount;
	}

	public String errorMessage()
	{
		return mFirstErrorMessage;
	}

	public boolean hasError()
	{
		// Both checks are needed: a count above zero whose labels were all null still reports no
		// error.
		return (mErrorCount > 0) && (mFirstErrorMessage != null);
	}

	private String mFirstErrorMessage = null;
	private int mErrorCount = 0;
}
