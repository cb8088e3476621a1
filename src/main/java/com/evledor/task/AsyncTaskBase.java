package com.evledor.task;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: an {@link AsyncTask} whose work takes a single parameter.
 * {@link #execute} runs {@link #doInBackground(Object)} off the main thread with the first
 * parameter given (null when none), then {@link #onPostExecute} or {@link #onCancelled()} on the
 * main thread.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * @return the name the task logs under
     */
    public abstract String getClassname();

    protected abstract Result doInBackground(Params param);

    @Override
    @SafeVarargs
    protected final Result doInBackground(Params... params) {
        return doInBackground((params == null || params.length == 0) ? null : params[0]);
    }

    /**
     * Cancels the task, interrupting its background work if it is running.
     */
    public boolean cancel() {
        return cancel(true);
    }
}
