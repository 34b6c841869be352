package com.eldenia.yasari.PrincessShahrzad;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks. The load runs in the background and its result is reported
 * on the main thread; a task stopped with cancel reports nothing.
 */
abstract class AsyncLoadTask<P, R> extends AsyncTask<P, Void, R> {
    /** Loads the result for the task's one parameter; null or an exception means failure. */
    abstract R load(P param) throws Exception;

    /** Reports the result, or a failure when it is null. */
    abstract void report(R result);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return load(params[0]);
        } catch (Exception e) {
            // Every exception becomes a null result; only the stack trace shows the cause.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        report(result);
    }
}
