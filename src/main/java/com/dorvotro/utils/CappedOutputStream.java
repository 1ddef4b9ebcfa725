package com.dorvotro.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Like a regular OutputStream, but it will only write up to a given {@code maxBytes} number of bytes to the delegate stream.  Once
 * that number is reached, it silently drops every subsequent write.
 */
public class CappedOutputStream extends OutputStream
{
	private final OutputStream delegate;
	private final int maxBytes;
	private int numBytesWritten = 0;

	public CappedOutputStream(final int maxBytes, final OutputStream delegate)
	{
		this.maxBytes = maxBytes;
		this.delegate = delegate;
	}

	/**
	 * Only the single-byte write is overridden, so OutputStream's array writes pass through here
	 * byte by byte.
	 */
	@Override
	public void write(final int oneByte) throws IOException
	{
		// Dropped bytes still advance the counter; with maxBytes 3 and five bytes written, only
		// the first three reach the delegate.
		if (numBytesWritten++ < maxBytes)
		{
			delegate.write(oneByte);
		}
	}
}
