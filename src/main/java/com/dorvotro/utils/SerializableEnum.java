package com.dorvotro.utils;

/**
 * Convenience interface for providing a simple serialized string representation to an enum.
 */
public interface SerializableEnum
{
	/**
	 * Returns the serialization key that uniquely (within an enum declaration) identifies an enum value.
	 */
	String serializationKey();
}
