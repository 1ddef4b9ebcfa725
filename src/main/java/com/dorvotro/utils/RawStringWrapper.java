/*
 * Contract for types that expose a String through a single raw() method.
 */
package com.dorvotro.utils;

public interface RawStringWrapper
{
	String raw();
}
