/*
 * NullPointerException that also implements ThrowableWithAnonymizedMessage and keeps the given
 * detail message.
 */
package com.dorvotro.utils;

public class NullPointerExceptionWithAnonymizedMessage extends NullPointerException implements ThrowableWithAnonymizedMessage
{
	public NullPointerExceptionWithAnonymizedMessage(final String detailMessage)
	{
		super(detailMessage);
	}
}
