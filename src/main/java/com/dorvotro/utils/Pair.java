/*
 * Immutable pair of two final values. setFirst, setSecond and copy return new pairs that share the
 * same element references.
 */
package com.dorvotro.utils;

public class Pair<T, S>
{
	public final T first;

	public final S second;

	public static <T, S> Pair<T, S> of(final T first, final S second)
	{
		return new Pair<>(first, second);
	}

	public Pair(final T first, final S second)
	{
		this.first = first;
		this.second = second;
	}

	public Pair<T, S> setFirst(final T newFirst)
	{
		return new Pair<>(newFirst, second);
	}

	public Pair<T, S> setSecond(final S newSecond)
	{
		return new Pair<>(first, newSecond);
	}

	public Pair<T, S> copy()
	{
		return Pair.of(first, second);
	}
}
