/*
 * Static helpers for string cleanup, parsing, lookups and dates. Case changes use the English
 * locale and date formats use the US locale, so results don't shift with the device language. The
 * one piece of shared state is a millisecond offset: bumpSystemTimeForTests raises it, and
 * currentTimeMillis adds it to the system clock.
 */
package com.dorvotro.utils;

import android.util.Log;

import com.dorvotro.app.BzApp;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Collection of static utility methods
 */
public final class PojoUtils
{
	public static final Locale ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS = Locale.ENGLISH;

	public static final String FALSE_STRING = "false";

	public static final String TRUE_STRING = "true";

	private static final String ELLIPSIS_CHARACTER = "\u2026";

	private static Pattern DIACRITIC_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	private static Pattern ARTICLE_PATTERN = Pattern.compile("^(a|an|the|de|der|die|das|la|le)\\s+");

	/**
	 * Added to every currentTimeMillis result. Only bumpSystemTimeForTests changes it, and nothing
	 * in this class resets it.
	 */
	private static long sCurrentTimeMillisOffset = 0;

	private static final Locale US_LOCALE_FOR_DATE_PARSING_METHODS = Locale.US;

	private PojoUtils()
	{
		// Don't let anyone make an object out of this utility class.
	}

	/**
	 * English-locale {@link String#toLowerCase()}.
	 */
	public static String toEnglishLowerCase(final String s)
	{
		return s.toLowerCase(ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS);
	}

	/**
	 * English-locale {@link String#toUpperCase()}.
	 */
	public static String toEnglishUpperCase(final String s)
	{
		return s.toUpperCase(ENGLISH_LOCALE_FOR_STRING_TRANSFORM_METHODS);
	}

	public static String shortenFullTitleIfNeeded(final String fullTitle, final int maxTitleLength)
	{
		if (fullTitle.length() > maxTitleLength)
		{
			// Cuts to maxTitleLength characters, trims, then appends one ellipsis, so the result
			// is at most maxTitleLength + 1 characters: "Abcdefgh" with 5 gives "Abcde" plus the
			// ellipsis.
			return fullTitle.substring(0, maxTitleLength).trim() + ELLIPSIS_CHARACTER;
		}
		else
		{
			return fullTitle;
		}
	}

	public static String trimMultilineWhitespace(String input)
	{
		// Splits on \n or \r\n and trims each line. Blank lines that come after the first text are
		// kept, so "a\n\nb" stays "a\n\nb".
		String[] parts = input.split("\\r?\\n");
		// Newlines are only added once the result holds text, so leading blank lines are dropped.
		String result = "";

		for (String line : parts)
		{
			line = line.trim();
			if (StringUtils.isNotEmpty(result))
			{
				result += "\n";
			}
			result += line;
		}

		return result;
	}

	public static void systemExit(final int exitCode)
	{
		// Under unit tests the exit is only logged, so the test process keeps running.
		if (BzApp.get().isRunningUnitTests())
		{
			Log.w("PojoUtils", "Simulating app exit with code: " + exitCode);
		}
		else
		{
			System.exit(exitCode);
		}
	}

	/**
	 * Returns the enum constant associated with a given serialized string representation.
	 */
	public static <T_Enum extends Enum<?> & SerializableEnum> T_Enum enumFromString(final String serializedVersion, final Class<T_Enum> cls)
	{
		// Linear scan of the enum constants that compares serialization keys without regard to
		// case. It returns the first match, or null when nothing matches, including when the input
		// is null.
		for (final T_Enum value : cls.getEnumConstants())
		{
			if (value.serializationKey().equalsIgnoreCase(serializedVersion))
			{
				return value;
			}
		}

		return null;
	}

	public static boolean parseBoolean(final String serializedVersion)
	{
		// Only "true" in any letter case gives true; null, "yes" or "1" give false.
		return (serializedVersion != null) && serializedVersion.equalsIgnoreCase(TRUE_STRING);
	}

	public static int parseInt(String s, int defaultValue)
	{
		// Null, empty and unparseable input all return defaultValue; for example "12a" and the
		// out-of-range "3000000000" both fall back.
		if ((s == null) || s.isEmpty())
		{
			return defaultValue;
		}

		try
		{
			return Integer.parseInt(s);
		}
		catch (Throwable unparseableInt)
		{
			return defaultValue;
		}
	}

	public static String toBooleanString(final boolean b)
	{
		return b ? TRUE_STRING : FALSE_STRING;
	}

	public static String simplifyStringForSearch(String input)
	{
		// Lowercasing comes first so the article pattern, which lists only lowercase words, can
		// match: "The Café" becomes "cafe" after the accent and article steps.
		input = toEnglishLowerCase(input);

		// Replace the ampersand between two words with "and"
		input = input.replaceAll("\\B&\\B", "and");

		// Removes accents. Uses unicode standard decomposition.
		input = Normalizer.normalize(input, Normalizer.Form.NFD);
		input = DIACRITIC_PATTERN.matcher(input).replaceAll("");

		// Check for an article at the beginning and remove, if found.
		input = ARTICLE_PATTERN.matcher(input).replaceAll("");

		return input;
	}

	public static SimpleDateFormat newSimpleDateFormat(final String format)
	{
		return new SimpleDateFormat(format, US_LOCALE_FOR_DATE_PARSING_METHODS);
	}

	public static boolean instanceOf(final Class<?> object, final Class<?> clazz)
	{
		// Checks reference equality first, then isAssignableFrom, so a subclass or implementing
		// class also counts as an instance of its supertype.
		if (object == clazz)
		{
			return true;
		}
		else
		{
			return clazz.isAssignableFrom(object);
		}
	}

	public static long currentTimeMillis()
	{
		// Real clock plus the test offset, so code that reads time through this method sees the
		// bumped time.
		return System.currentTimeMillis() + sCurrentTimeMillisOffset;
	}

	public static void bumpSystemTimeForTests(final long millisToBump)
	{
		sCurrentTimeMillisOffset += millisToBump;
	}

	public static boolean arrayContainsString(final String[] stringArray, final String toLookFor)
	{
		for (final String candidate : stringArray)
		{
			if (candidate.equals(toLookFor))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean arrayContainsInt(final int[] intArray, final int toLookFor)
	{
		for (final int candidate : intArray)
		{
			if (candidate == toLookFor)
			{
				return true;
			}
		}

		return false;
	}

	public static int daysUntil(final long millis)
	{
		final Date date = new Date(millis);
		return daysUntil(date);
	}

	public static int daysUntil(final Date date)
	{
		// A null date gives 0. Otherwise Joda counts whole days from now: 36 hours ahead gives 1,
		// and a past date gives a negative count.
		if (date != null)
		{
			DateTime now = DateTime.now();
			DateTime other = new DateTime(date);
			return Days.daysBetween(now, other).getDays();
		}

		return 0;
	}

	public static boolean coinFlip()
	{
		// The comparison is strict, so a value of exactly 0.5 counts as false.
		return Math.random() > 0.5;
	}

	public static String randomUuidString()
	{
		return UUID.randomUUID().toString();
	}

	public static int compareInts(final int first, final int second)
	{
		// Compares rather than subtracts, because first - second would overflow for values such as
		// Integer.MIN_VALUE and 1.
		return (first < second) ? -1 : ((first == second) ? 0 : 1);
	}
}
