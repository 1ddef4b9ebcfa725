/*
 * Generic cache base that runs every write, delete and clear on one background Handler thread.
 * Each public call runs the subclass hook inline when already on that thread and posts it there
 * otherwise. Subclasses supply storage through the four abstract _onCacheThread hooks. They call
 * generateExpirationTime when storing and returnCacheHitOrNot when reading, so expiry is an
 * absolute wall-clock time in milliseconds. A non-positive delta means entries never expire.
 * Results of put reach the caller through a Callback, and a no-op callback is used when none is
 * given.
 */
package com.dorvotro.models.caching;

import android.os.Handler;

import com.dorvotro.utils.Callback;
import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

import java.io.IOException;
import java.util.MissingResourceException;

public abstract class AbstractModelCache<T_CacheEntry> {
	private final long mExpirationDeltaInMillis;
	private final Handler mBackgroundThread;
	/**
	 * Passed as a delta, -1 is not positive, so generateExpirationTime returns Long.MAX_VALUE and
	 * entries never expire.
	 */
	protected static final Long NO_CACHE_EXPIRATION_TIME = Long.valueOf(-1);
	private static final String BACKGROUND_THREAD_NAME = "dorvotro_model_cache_thread";
	private static final Callback<Void> NOOP_PUT_CALLBACK = new Callback<Void>() {
		@Override
		public void onSuccess(Void item) {
		}

		@Override
		public void onFailure(Throwable e) {
		}
	};

	/**
	 * With USE_EXPIRED_CACHE_HIT an expired entry is still returned; with the other mode
	 * returnCacheHitOrNot turns it into null.
	 */
	public enum ExpirationMode {
		USE_EXPIRED_CACHE_HIT, DO_NOT_USE_EXPIRED_CACHE_HIT
	}

	protected abstract T_CacheEntry get_onCacheThread(String key,
			ExpirationMode expirationMode);

	protected abstract void put_onCacheThread(String key,
			T_CacheEntry entry) throws IOException;

	protected abstract void delete_onCacheThread(String key);

	protected abstract void clearWholeCache_onCacheThread();

	protected static Handler newAnonBackgroundHandler() {
		return Threading.newBackgroundHandler(BACKGROUND_THREAD_NAME);
	}

	public AbstractModelCache(long expirationDeltaInMillis) {
		this(newAnonBackgroundHandler(), expirationDeltaInMillis);
	}

	public AbstractModelCache(Handler backgroundThread,
			long expirationDeltaInMillis) {
		this.mExpirationDeltaInMillis = expirationDeltaInMillis;
		this.mBackgroundThread = backgroundThread;
	}

	public final Handler backgroundThread() {
		return this.mBackgroundThread;
	}

	/**
	 * Compares the calling thread with the handler's Looper thread; delete, put and
	 * clearWholeCache use this to choose between running inline and posting.
	 */
	public final boolean isOnCacheThread() {
		return Thread.currentThread().equals(
				backgroundThread().getLooper().getThread());
	}

	private long expirationDeltaInMillis() {
		return this.mExpirationDeltaInMillis;
	}

	/**
	 * An entry counts as expired at its expiration instant itself: with an expiration of 1000 and
	 * a current time of 1000, the result is true.
	 */
	private static boolean isExpired(long expirationTimeProvided) {
		return PojoUtils.currentTimeMillis() >= expirationTimeProvided;
	}

	/**
	 * Returns null only when the entry is expired and the caller did not ask for
	 * USE_EXPIRED_CACHE_HIT; otherwise the entry passes through unchanged, including a null entry.
	 */
	protected final T_CacheEntry returnCacheHitOrNot(T_CacheEntry cacheEntry,
			long expirationTime, ExpirationMode expiredMode) {
		if ((isExpired(expirationTime))
				&& (expiredMode != ExpirationMode.USE_EXPIRED_CACHE_HIT)) {
			cacheEntry = null;
		}
		return cacheEntry;
	}

	/**
	 * With a delta of 60000 at time 1,000,000 this returns 1,060,000; a delta of 0 or -1 yields
	 * Long.MAX_VALUE, which isExpired treats as never reached.
	 */
	protected final long generateExpirationTime() {
		if (expirationDeltaInMillis() > 0L) {
			return PojoUtils.currentTimeMillis() + expirationDeltaInMillis();
		}
		return Long.MAX_VALUE;
	}

	public final void delete(final String key) {
		if (isOnCacheThread()) {
			delete_onCacheThread(key);
		} else {
			runOnCacheThread(new Runnable() {
				public void run() {
					AbstractModelCache.this.delete_onCacheThread(key);
				}
			});
		}
	}

	/**
	 * Handler.post queues tasks in FIFO order, so operations posted from one thread run on the
	 * cache thread in the order they were called.
	 */
	public final void runOnCacheThread(Runnable r) {
		backgroundThread().post(r);
	}

	public final void put(final String key, final T_CacheEntry entry) {
		put(key, entry, NOOP_PUT_CALLBACK);
	}

	public final void put(final String key, final T_CacheEntry entry,
			final Callback<Void> callback) {
		if (isOnCacheThread()) {
			tryToPut_onCacheThread(key, entry, callback);
		} else {
			runOnCacheThread(new Runnable() {
				public void run() {
					AbstractModelCache.this.tryToPut_onCacheThread(key, entry,
							callback);
				}
			});
		}
	}

	/**
	 * Catches any Throwable from the subclass hook, not just IOException, and passes the outcome
	 * to the callback through Threading.postToMainIfNeeded.
	 */
	private void tryToPut_onCacheThread(final String key,
			final T_CacheEntry entry, final Callback<Void> callback) {
		try {
			put_onCacheThread(key, entry);
			Threading.postToMainIfNeeded(new Runnable() {
				public void run() {
					callback.onSuccess(null);
				}
			});
		} catch (final Throwable e) {
			Threading.postToMainIfNeeded(new Runnable() {
				public void run() {
					callback.onFailure(e);
				}
			});
		}
	}

	public final void clearWholeCache() {
		if (isOnCacheThread()) {
			clearWholeCache_onCacheThread();
		} else {
			runOnCacheThread(new Runnable() {
				public void run() {
					AbstractModelCache.this.clearWholeCache_onCacheThread();
				}
			});
		}
	}

	/**
	 * Builds a MissingResourceException that carries the concrete subclass name and the key.
	 */
	public MissingResourceException newCacheMissException(String key) {
		return new MissingResourceException(
				"Could not find cache entry for " + key, getClass()
						.getSimpleName(), key);
	}

	public MissingResourceException newCacheMissDueToFeatureFlagOff(String key) {
		return new MissingResourceException(
				"Feature flag is off for caching: " + key, getClass()
						.getSimpleName(), key);
	}

	/**
	 * A null entry is treated as a miss and reported through onFailure with
	 * newMissingResourceException.
	 */
	private void fireCallbackWithCacheEntry(String key, T_CacheEntry entry,
			Callback<T_CacheEntry> callback) {
		if (entry != null) {
			callback.onSuccess(entry);
		} else {
			callback.onFailure(newMissingResourceException(key));
		}
	}

	/**
	 * Unlike newCacheMissException, this uses a fixed class name because it is static and has no
	 * instance to ask.
	 */
	public static MissingResourceException newMissingResourceException(
			String key) {
		return new MissingResourceException(
				"Could not find cache entry for " + key,
				"AbstractModelCache", key);
	}
}
