/*
 * Runnable with a one-way cancellation flag that search code polls between steps; once cancelled
 * it never resets.
 */
package com.dorvotro.models.core.taxonomy;

abstract class TaxonomySearchRunnable implements Runnable {
    static final TaxonomySearchRunnable NOOP = new TaxonomySearchRunnable() {
        @Override
        public void run() {
        }
    };

    private boolean mCancelled = false;

    void cancel() {
        mCancelled = true;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    boolean shouldContinueSearch() {
        return false == isCancelled();
    }
}
