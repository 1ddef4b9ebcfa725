package com.dorvotro.utils;

/**
 * Simple struct for holding an ip address that our http client reported, and whether that ip address fell within any known ranges
 */
public class IpAddressWithRangeCheck
{
	/**
	 * Shared placeholder for when no address was reported; never counts as within a range.
	 */
	public static final IpAddressWithRangeCheck NOT_APPLICABLE = new IpAddressWithRangeCheck("<unknown>", false);

	public final String requestIp;

	public final boolean ipWithinRanges;

	public IpAddressWithRangeCheck(final String requestIp, final boolean ipWithinRanges)
	{
		this.requestIp = requestIp;
		this.ipWithinRanges = ipWithinRanges;
	}

	@Override
	public String toString()
	{
		// Prints only the address; the range flag is left out.
		return requestIp;
	}
}
