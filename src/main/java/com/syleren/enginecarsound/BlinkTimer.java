package com.syleren.enginecarsound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every {@link #INTERVAL_MS} ms, from start() until stop().
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a timer that is already running is left as it is. */
    public void start() {
        if (running) return;
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
