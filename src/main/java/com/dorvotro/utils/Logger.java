/*
 * Static logging front end that sends every logging call, whatever its overload, into one
 * synchronized method that writes to a java.util.logging logger backed by a size-capped file in
 * the cache directory. The first call sets up the file handler lazily. After that, each message is
 * filtered by level, stamped with the current date and its tag, and mapped onto a
 * java.util.logging level. Exception overloads log the throwable's full stack trace as the
 * message, and Class overloads use the class's canonical name as the tag.
 */
package com.dorvotro.utils;

import android.os.Environment;
import android.util.Log;

import com.dorvotro.app.BzApp;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;

public class Logger
{
	/**
	 * Size limit handed to the FileHandler: 1024 * 1024 = 1,048,576 bytes for the single log file.
	 */
	private static final int FILE_SIZE = (1024 * 1024);

	private static final String LOG_TAG = "Dorvotro";

	private final static String DEFAULT_TAG = "DEFAULT_TAG";

	public enum LogLevel
	{
		VERBOSE, INFO, DEBUG, WARN, ERROR, ;

		/**
		 * Only DEBUG, WARN and ERROR pass, so writeLogMessageToDisk always drops VERBOSE and INFO
		 * messages.
		 */
		public boolean shouldLogInRelease()
		{
			return (this == DEBUG) || (this == ERROR) || (this == WARN);
		}
	}

	/**
	 * Set before the handler setup is attempted, so a setup that throws is not retried on later
	 * calls.
	 */
	private static boolean isInitialized;

	private static java.util.logging.Logger mLogger = java.util.logging.Logger.getLogger(Logger.class.getName());

	private static String getFullStackTrace(final Throwable t)
	{
		return Throwables.getStackTraceAsString(t);
	}

	public static void d(final String msg)
	{
		log(LogLevel.DEBUG, DEFAULT_TAG, msg);
	}

	public static void d(final Exception ex)
	{
		d(getFullStackTrace(ex));
	}

	public static void e(final String msg)
	{
		log(LogLevel.ERROR, DEFAULT_TAG, msg);
	}

	public static void e(final Class cls, final String msg)
	{
		log(LogLevel.ERROR, cls, msg);
	}

	public static void e(final String tag, final String msg)
	{
		log(LogLevel.ERROR, tag, msg);
	}

	public static void e(final Throwable t)
	{
		e(getFullStackTrace(t));
	}

	public static void w(final String msg)
	{
		log(LogLevel.WARN, DEFAULT_TAG, msg);
	}

	public static void w(final Exception ex)
	{
		w(getFullStackTrace(ex));
	}

	public static void i(final String msg)
	{
		log(LogLevel.INFO, DEFAULT_TAG, msg);
	}

	public static void i(final Class cls, final String msg)
	{
		log(LogLevel.INFO, cls, msg);
	}

	public static void i(final String tag, final String msg)
	{
		log(LogLevel.INFO, tag, msg);
	}

	public static void i(final Exception ex)
	{
		i(getFullStackTrace(ex));
	}

	public static void v(final String msg)
	{
		log(LogLevel.VERBOSE, DEFAULT_TAG, msg);
	}

	public static void v(final Class cls, final String msg)
	{
		log(LogLevel.VERBOSE, cls, msg);
	}

	public static void v(final String tag, final String msg)
	{
		log(LogLevel.VERBOSE, tag, msg);
	}

	public static void v(final Exception ex)
	{
		v(getFullStackTrace(ex));
	}

	public static void d(final Class cls, final String msg)
	{
		log(LogLevel.DEBUG, cls, msg);
	}

	public static void d(final String tag, final String msg)
	{
		log(LogLevel.DEBUG, tag, msg);
	}

	private static void log(final LogLevel logLevel, Class cls, final String msg)
	{
		writeLogMessageToDisk(logLevel, cls.getCanonicalName(), msg, null);
	}

	public static void log(final LogLevel logLevel, final String tag, final String msg)
	{
		writeLogMessageToDisk(logLevel, tag, msg, null);
	}

	private static void log(final LogLevel logLevel, final String tag, final String msg, final Throwable error)
	{
		writeLogMessageToDisk(logLevel, tag, msg, error);
	}

	public static File getLogFile()
	{
		// A directory sitting at the log path is deleted so a file can take its place; File.delete
		// only succeeds on an empty directory. The parent logs folder is created whenever the file
		// is missing.
		final File logFile = new File(BzApp.get().getCacheDir().getPath() + "/logs", "app.log");
		if (logFile.isDirectory())
		{
			logFile.delete();
		}
		if (!logFile.exists())
		{
			logFile.getParentFile().mkdirs();
		}
		return logFile;
	}

	public static File getPublicLogFile()
	{
		// Same checks as getLogFile, but for a file in the shared Downloads directory; no method
		// in this class writes to it.
		final File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dorvotro.log");
		if (logFile.isDirectory())
		{
			logFile.delete();
		}
		if (!logFile.exists())
		{
			logFile.getParentFile().mkdirs();
		}
		return logFile;
	}

	private static synchronized void writeLogMessageToDisk(final LogLevel logLevel, final String tag, final String msg, final Throwable error)
	{
		// The method holds the class lock, so concurrent first calls cannot add two file handlers.
		if (!isInitialized)
		{
			isInitialized = true;
			mLogger.setLevel(Level.ALL);
			try
			{
				// Append mode, with one file of at most FILE_SIZE bytes. Turning off parent
				// handlers keeps messages out of the root logger's handlers.
				final FileHandler logFileHandler = new FileHandler(getLogFile().getAbsolutePath(), FILE_SIZE, 1, true);
				logFileHandler.setFormatter(new LoggerFormatter());
				mLogger.addHandler(logFileHandler);
				mLogger.setUseParentHandlers(false);
			}
			catch (IOException ex)
			{
				// If the handler can't be created, setUseParentHandlers(false) is never reached,
				// so messages still go to the parent handlers instead of the file.
				Log.e(LOG_TAG, "Error trying to initialize log handler!", ex);
			}
		}

		// The level filter runs after initialization, so even a dropped INFO call sets up the file
		// handler.
		if (!logLevel.shouldLogInRelease())
		{
			return;
		}

		final String message = new Date().toString() + " - " + tag + ": " + msg;

		// DEBUG is written at info level, the same as INFO; WARN maps to warning and ERROR maps to
		// severe.
		switch (logLevel)
		{
			case VERBOSE:
				mLogger.fine(message);
				break;

			case DEBUG:
				mLogger.info(message);
				break;

			case INFO:
				mLogger.info(message);
				break;

			case WARN:
				mLogger.warning(message);
				break;

			case ERROR:
				mLogger.severe(message);
				break;
		}
	}
}
