package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the calendar's loads on one worker thread and hands each result back to the thread that
 * built it. Only the newest request counts: an older one still queued, or whose result is not yet
 * delivered, is dropped.
 */
public class EventLoader {
    /**
     * Queued by stopBackgroundThread to end the worker.
     */
    private static final Object STOP = new Object();

    private Handler handler;
    private AtomicInteger counter;
    private Context context;
    private LinkedBlockingQueue<Object> queue;
    private ContentResolver contentResolver;

    /**
     * Build this on a thread with a Looper, since the no-argument Handler binds to the current
     * thread's looper.
     */
    public EventLoader(Context context) {
        handler = new Handler();
        counter = new AtomicInteger();
        this.context = context;
        queue = new LinkedBlockingQueue<Object>();
        contentResolver = context.getContentResolver();
    }

    public void startBackgroundThread() {
        new LoaderThread().start();
    }

    public void stopBackgroundThread() {
        // A new number makes every queued request stale.
        counter.incrementAndGet();
        queue.add(STOP);
    }

    /**
     * Queues a load: load runs on the worker, then done runs on this loader's thread, unless a
     * newer request came in meanwhile.
     */
    public void loadInBackground(Runnable load, Runnable done) {
        queue.add(new LoadRequest(counter.incrementAndGet(), load, done));
    }

    private static final class LoadRequest {
        final int id;
        final Runnable load;
        final Runnable done;

        LoadRequest(int id, Runnable load, Runnable done) {
            this.id = id;
            this.load = load;
            this.done = done;
        }
    }

    private final class LoaderThread extends Thread {
        @Override
        public void run() {
            while (true) {
                Object next;
                try {
                    next = queue.take();
                } catch (InterruptedException e) {
                    return;
                }
                if (next == STOP) {
                    return;
                }
                final LoadRequest request = (LoadRequest) next;
                if (request.id != counter.get()) {
                    continue;
                }
                request.load.run();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.id == counter.get()) {
                            request.done.run();
                        }
                    }
                });
            }
        }
    }
}
