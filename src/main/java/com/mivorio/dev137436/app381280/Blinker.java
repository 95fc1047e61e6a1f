/*
 * Repeats an action on the main thread every 500 ms. start posts the first tick, and each tick
 * runs the action and then posts itself again. stop clears the flag and removes any pending tick.
 */
package com.mivorio.dev137436.app381280;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at a fixed interval between start and stop, e.g. to make a
 * label blink.
 */
public class Blinker {
  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable action;
  private boolean running;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // The flag ends the chain even if a tick still runs after stop has been called.
      if (running) {
        action.run();
        handler.postDelayed(this, INTERVAL_MS);
      }
    }
  };

  public Blinker(Runnable action) {
    this.action = action;
  }

  /** A second start while running changes nothing. */
  public void start() {
    if (!running) {
      running = true;
      handler.postDelayed(tick, INTERVAL_MS);
    }
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
