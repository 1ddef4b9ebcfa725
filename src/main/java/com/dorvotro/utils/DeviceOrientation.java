package com.dorvotro.utils;

import android.content.res.Configuration;

public enum DeviceOrientation
{
	/** Orientation where the screen is wider than its height */
	LANDSCAPE,

	/** Orientation where the screen is taller than its width */
	PORTAIT;

	public static DeviceOrientation fromAndroidConfiguration(final Configuration config)
	{
		// Every value other than landscape, including undefined, maps to PORTAIT.
		return (config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? LANDSCAPE : PORTAIT;
	}
}
