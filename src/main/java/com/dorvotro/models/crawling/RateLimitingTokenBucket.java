/*
 * Limits how often jobs run by handing each job a token from a bounded bucket that starts full and
 * refills one token per interval. runRateLimitedJob tries at once; when the bucket is empty it
 * re-posts itself to the main thread every recheck interval until a token is free. A job that
 * reports STARTED uses up its token and starts the refill loop. A job that reports NOT_STARTED
 * gives the token back.
 */
package com.dorvotro.models.crawling;

import com.dorvotro.utils.Threading;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an implemention of the Token Bucket Algorithm (Or almost an implementation anyway.)
 *
 * Try to perform an operation; if there are sufficient tokens in
 * the token bucket at the time a request is received, remove the
 * necessary number of tokens and perform the operation.
 */
public class RateLimitingTokenBucket {
    public static final String LOG_TAG = "RATE_LIMITING";
    static final long RATE_LIMITED_JOB_MIN_WAIT_TIME = 1L;

    private final List<RateLimitingToken> mRawBucket;
    private final Config mConfig;
    /**
     * True while a refill runnable is posted; it stops a second loop from starting.
     */
    private boolean mRunningBucketRefillLoop = false;

    RateLimitingTokenBucket(Config config) {
        mConfig = config;
        mRawBucket = new ArrayList<>();
        fillBucketToMaxCapacity();
    }

    private void fillBucketToMaxCapacity() {
        while (!isAtCapacity()) {
            addNewTokenToBucket();
        }
    }

    /**
     * Does nothing when the bucket is full or a loop is already running. Example: with capacity 5
     * and refill 4000 ms, five jobs run at once. A sixth is rechecked every 250 ms until a token
     * arrives 4000 ms after the first job took one.
     */
    private void startBucketFillingLoop() {
        if (!isAtCapacity() && !isFilling()) {
            mRunningBucketRefillLoop = true;
            Threading.postToMainDelayed(new Runnable() {
                private boolean shouldStopFilling() {
                    // stop the refill loop once the bucket is full
                    if (isAtCapacity()) {
                        mRunningBucketRefillLoop = false;
                        return true;
                    }
                    return false;
                }

                @Override
                public void run() {
                    if (!shouldStopFilling()) {
                        addNewTokenToBucket();
                        debugMessage("NEW TOKEN ADDED");
                        // Checked again after adding, so the loop stops and clears its flag on the
                        // token that fills the bucket, not one interval later.
                        if (!shouldStopFilling()) {
                            Threading.postToMainDelayed(this, mConfig.refillRateInMillis());
                        }
                    }
                }
            }, mConfig.refillRateInMillis());
        }
    }

    private void addNewTokenToBucket() {
        RateLimitingToken newToken = new RateLimitingToken();
        mRawBucket.add(newToken);
    }

    Config config() {
        return mConfig;
    }

    boolean isAtCapacity() {
        // With maxCapacity zero or less the bucket starts empty and the loop never starts, so jobs
        // keep rechecking.
        return mRawBucket.size() >= config().maxCapacity();
    }

    boolean isFilling() {
        return mRunningBucketRefillLoop;
    }

    boolean isEmpty() {
        return mRawBucket.size() == 0;
    }

    public void runRateLimitedJob(final RateLimitedJob rateLimitedJob) {
        // The first attempt runs on the caller's thread; only retries go through the main-thread
        // queue.
        new Runnable() {
            @Override
            public void run() {
                if (!runIfTokenIsAvailable(rateLimitedJob)) {
                    Threading.postToMainDelayed(this, mConfig.recheckRateInMillis());
                }
            }
        }.run();
    }

    private boolean runIfTokenIsAvailable(RateLimitedJob rateLimitedJob) {
        if (mRawBucket.size() > 0) {
            //remove the oldest Token
            RateLimitingToken token = mRawBucket.remove(0);
            // Either way the result is true because a token was available, so a NOT_STARTED job is
            // not retried here. The token goes back to the front.
            if (rateLimitedJob.run(token) == RateLimitedJob.JobStartStatus.NOT_STARTED) {
                mRawBucket.add(0, token);
                debugMessage("runIfTokenIsAvailable() JOB STARTED BUT TOKEN NOT USED");
            } else {
                startBucketFillingLoop();
                debugMessage("runIfTokenIsAvailable() JOB STARTED AND TOKEN USED");
            }
            return true;
        } else {
            debugMessage("runIfTokenIsAvailable() BUCKET EMPTY");
            return false;
        }
    }

    private static void debugMessage(String msg) {
    }

    public static interface Config {
        int maxCapacity();
        long refillRateInMillis();
        long recheckRateInMillis();
    }

    public static interface RateLimitedJob {
        JobStartStatus run(RateLimitingToken token);

        enum JobStartStatus {
            NOT_STARTED,
            STARTED
        }
    }
}
