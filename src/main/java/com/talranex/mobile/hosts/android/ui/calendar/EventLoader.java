package com.talranex.mobile.hosts.android.ui.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class EventLoader {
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
}
