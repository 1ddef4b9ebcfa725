package com.dorvotro.utils;

/**
 * Interface for a "getter" method that provides an object upon request.
 *
 */
public interface ObjectProvider<T>
{
	/**
	 * @return object to use
	 */
	T get();
}
