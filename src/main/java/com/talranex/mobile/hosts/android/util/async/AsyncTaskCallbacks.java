/*
 * Base for background tasks: subclasses supply doInBackground, and this class forwards
 * onPostExecute and onCancelled to whatever listener is set at that moment. setListener and
 * detachListener swap or drop the listener without touching the running task.
 */
package com.talranex.mobile.hosts.android.util.async;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the loaders: an AsyncTask that hands its result to a listener on the main thread. Once
 * the listener is detached, a late result or cancellation reaches nobody.
 */
public abstract class AsyncTaskCallbacks<Params, Result> extends AsyncTask<Params, Void, Result> {

  /**
   * Hears the outcome of a task, on the main thread.
   */
  public interface AsyncTaskListener<T> {
    void onAsyncTaskCompleted(T result);

    /**
     * Called instead of completion when the task was cancelled, with whatever result the task
     * produced.
     */
    void onAsyncTaskCancelled(T result);
  }

  /**
   * Nothing in this class sets or reads it; subclasses assign it.
   */
  protected Context context;

  /**
   * Read on the main thread in the callbacks; null means results are dropped.
   */
  private AsyncTaskListener<Result> listener;

  public void setListener(AsyncTaskListener<Result> listener) {
    this.listener = listener;
  }

  public void detachListener() {
    listener = null;
  }

  @Override
  protected void onPostExecute(Result result) {
    // A listener that was detached or never set makes this a no-op.
    if (listener != null) {
      listener.onAsyncTaskCompleted(result);
    }
  }

  @Override
  protected void onCancelled(Result result) {
    if (listener != null) {
      listener.onAsyncTaskCancelled(result);
    }
  }
}
