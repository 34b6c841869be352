package com.eldenia.yasari.PrincessShahrzad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval on the main thread. The owner posts task once and sets running;
 * clearing running (and removing task) stops the ticks.
 */
public class Blinker {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500;
    public final Runnable task;

    public Blinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after the tick, so the tick itself may clear running to make this its
                // last run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
