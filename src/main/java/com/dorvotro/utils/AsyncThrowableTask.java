/*
 * AsyncTask base whose subclasses may throw from background work. The final varargs doInBackground
 * passes the params on as a List, stores any Throwable and returns null. The final onPostExecute
 * then hands that Throwable, or null, and the result to an overridable two-argument hook on the
 * main thread.
 */
package com.dorvotro.utils;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

public abstract class AsyncThrowableTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Throwable exception;

    @Override
    final protected Result doInBackground(Params... params) {
        try {
            return doInBackground(Arrays.asList(params));
        } catch (Throwable e) {
            this.exception = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        onPostExecute(this.exception, result);
    }

    protected abstract Result doInBackground(List<Params> params) throws Throwable;

    protected void onPostExecute(Throwable t, Result result) {}
}
