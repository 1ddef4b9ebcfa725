/*
 * Runs a one-minute trial of RateLimitingTokenBucket with capacity 5, one token refilled every
 * 4000 ms and retries every 250 ms, then logs how many jobs completed. A single job chain takes a
 * token and posts its completion 4000 ms later. The completion then resubmits the same job until
 * 60000 ms have passed since the start.
 */
package com.dorvotro.models.crawling;

import android.util.Log;

import com.dorvotro.utils.PojoUtils;
import com.dorvotro.utils.Threading;

import org.apache.commons.lang.mutable.MutableInt;

public class RateLimitingExperiment {
    /**
     * Private, so the class is used only through the static run.
     */
    private RateLimitingExperiment() {}

    public static void run() {
        Log.e(RateLimitingTokenBucket.LOG_TAG, "Starting experiment");
        final RateLimitingTokenBucket tokenBucket = new RateLimitingTokenBucket(new RateLimitingTokenBucket.Config()  {
            @Override
            public int maxCapacity() {
                return 5;
            }

            @Override
            public long refillRateInMillis() {
                return 4000;
            }

            @Override
            public long recheckRateInMillis() {
                return 250;
            }
        });
        final MutableInt jobCompletedCount = new MutableInt(0);
        final long experimentStartTime = PojoUtils.currentTimeMillis();
        tokenBucket.runRateLimitedJob(new RateLimitingTokenBucket.RateLimitedJob() {
            @Override
            public JobStartStatus run(RateLimitingToken token) {
                // Captured so the posted Runnable can resubmit this job; inside the Runnable, this
                // would mean the Runnable itself.
                final RateLimitingTokenBucket.RateLimitedJob thisJob = this;
                Threading.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jobCompletedCount.increment();
                        long currentTime = PojoUtils.currentTimeMillis();
                        // A single chain spends one token per 4000 ms and the refill adds one per
                        // 4000 ms, so the bucket does not run dry. About 15 completions are
                        // counted before this check fails.
                        if (PojoUtils.currentTimeMillis() - experimentStartTime < 60000) {
                            tokenBucket.runRateLimitedJob(thisJob);
                        } else {
                            Log.e(RateLimitingTokenBucket.LOG_TAG, "Time: " + currentTime + ", Jobs Completed: " + jobCompletedCount);
                        }
                    }
                }, 4000);

                return JobStartStatus.STARTED;
            }
        });
    }
}
