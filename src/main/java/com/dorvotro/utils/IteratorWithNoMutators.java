/*
 * Wraps a list's own iterator and forwards hasNext and next to it, while remove always throws
 * UnsupportedOperationException, so the list cannot be changed through this iterator.
 */
package com.dorvotro.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator that does not allow the 'remove' operation.
 */
public class IteratorWithNoMutators<T> implements Iterator<T>
{
	final Iterator<T> mDefault;

	public IteratorWithNoMutators(final List<T> list)
	{
		this.mDefault = list.iterator();
	}

	@Override
	public boolean hasNext()
	{
		return mDefault.hasNext();
	}

	@Override
	public T next()
	{
		return mDefault.next();
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Cannot remove through an immutable iterator.");
	}
}
