/*
 * Drives RateLimitingTokenBucket on the Robolectric main looper with a refill every 4000 ms and a
 * recheck every 500 ms, with capacity set per test. Each job reports whether it started, and the
 * tests record which jobs ran and when.
 */
package com.dorvotro.models.crawling;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class RateLimitingTokenBucketTest {

    private static RateLimitingTokenBucket bucket(final int capacity) {
        return new RateLimitingTokenBucket(new RateLimitingTokenBucket.Config() {
            @Override public int maxCapacity() { return capacity; }
            @Override public long refillRateInMillis() { return 4000; }
            @Override public long recheckRateInMillis() { return 500; }
        });
    }

    @Test
    public void jobsBeyondCapacityWaitForTheRefill() {
        RateLimitingTokenBucket bucket = bucket(2);
        final List<Integer> started = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int job = i;
            bucket.runRateLimitedJob(token -> {
                started.add(job);
                return RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.STARTED;
            });
        }
        // With capacity 2, jobs 0 and 1 run at once inside runRateLimitedJob, while job 2 waits.
        assertEquals(List.of(0, 1), started);
        // At 3999 ms the 4000 ms refill has not come, so job 2 still waits.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(List.of(0, 1), started);
        // At 4599 ms in all, past the refill and more than one 500 ms recheck later, job 2 runs.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of(0, 1, 2), started);
    }

    @Test
    public void aJobThatDidNotStartGivesItsTokenBack() {
        RateLimitingTokenBucket bucket = bucket(1);
        // The first job takes the only token, and since it reports NOT_STARTED, the next job runs
        // at once without idling the looper, which only happens if that token was given back.
        bucket.runRateLimitedJob(token -> RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.NOT_STARTED);
        final List<String> started = new ArrayList<>();
        bucket.runRateLimitedJob(token -> {
            started.add("next");
            return RateLimitingTokenBucket.RateLimitedJob.JobStartStatus.STARTED;
        });
        assertEquals(List.of("next"), started);
    }
}
