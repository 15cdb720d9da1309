/*
 * Checks that AsyncTaskCallbacks passes a finished task's result to its listener only when the
 * main looper runs the delivery, and that a listener detached before then hears nothing.
 */
package com.talranex.mobile.hosts.android.util.async;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talranex.mobile.hosts.android.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskCallbacksTest {

    /**
     * Returns twice its first parameter, so 21 gives the 42 checked below.
     */
    static final class Doubler extends AsyncTaskCallbacks<Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            return params[0] * 2;
        }
    }

    final List<Object> heard = new ArrayList<>();

    /**
     * Both callbacks add to heard, so its size counts every delivery, completed or cancelled.
     */
    final AsyncTaskCallbacks.AsyncTaskListener<Integer> listener =
            new AsyncTaskCallbacks.AsyncTaskListener<Integer>() {
                @Override
                public void onAsyncTaskCompleted(Integer result) {
                    heard.add(result);
                }

                @Override
                public void onAsyncTaskCancelled(Integer result) {
                    heard.add(result);
                }
            };

    @Test
    public void resultReachesTheListenerUnlessDetached() throws Exception {
        Doubler task = new Doubler();
        task.setListener(listener);
        // get() only waits for doInBackground; the result reaches the listener when idle() runs
        // the queued delivery on the main looper.
        AppUtils.executeAsyncTask(task, 21).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, heard.size());
        assertEquals(42, heard.get(0));

        // Detached after the work is done but before the result is handed over, as a closing
        // screen does: the late result reaches nobody.
        Doubler detached = new Doubler();
        detached.setListener(listener);
        AppUtils.executeAsyncTask(detached, 1).get();
        detached.detachListener();
        shadowOf(Looper.getMainLooper()).idle();
        // heard still holds only 42; the 2 that the detached task computed never arrives.
        assertEquals(1, heard.size());
    }
}
