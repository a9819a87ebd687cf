/*
 * Repeats a caller's Runnable on the main looper every 500 ms from start until stop; start and
 * stop share the running flag and the single tick Runnable.
 */
package com.dj.walker.hits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle, such as flipping a view's visibility, over and over on the main thread until
 * stopped.
 */
public class Blinker {

    /** Time between two runs of the toggle, in milliseconds. */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            // The tick always reschedules itself; the chain ends only when stop removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    /**
     * @param toggle run once per interval while the blinker is started
     */
    public Blinker(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Runs the toggle now and then once per interval. Does nothing if already started.
     */
    public void start() {
        // Guards against a second self-posting chain, which would run the toggle twice per
        // interval.
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    /**
     * Stops the runs; the toggle is not run again until the next start.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
