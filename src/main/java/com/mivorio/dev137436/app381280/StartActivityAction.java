/*
 * Holds an activity and an intent and, when run, starts the intent from that activity; nothing
 * happens before run is called.
 */
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdLoader.launch, which runs it once any ad is done.
 */
public class StartActivityAction implements Runnable {
  private final Activity activity;
  private final Intent intent;

  public StartActivityAction(Activity activity, Intent intent) {
    this.activity = activity;
    this.intent = intent;
  }

  @Override
  public void run() {
    activity.startActivity(intent);
  }
}
