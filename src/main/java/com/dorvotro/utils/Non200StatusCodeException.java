/*
 * IOException that carries the HTTP status code, which also forms the message: 404 gives "Received
 * HTTP status code 404".
 */
package com.dorvotro.utils;

import java.io.IOException;

public class Non200StatusCodeException extends IOException
{
	private final int mStatusCode;

	public Non200StatusCodeException(final int statusCode)
	{
		super("Received HTTP status code " + statusCode);
		this.mStatusCode = statusCode;
	}

	public int statusCode()
	{
		return mStatusCode;
	}
}
