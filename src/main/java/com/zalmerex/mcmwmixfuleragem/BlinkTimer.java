package com.zalmerex.mcmwmixfuleragem;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start() until stop(); the screens use it
 * to blink the current time label.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Reposts itself after each run, so the task repeats every 500 ms until stop removes it.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // Clears any pending tick first, so a second start doesn't run two chains at double rate;
        // the first run comes 500 ms after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(tick);
    }
}
