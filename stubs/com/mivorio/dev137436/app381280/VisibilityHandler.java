// Stand-in for the AirBop push-notification service's foreground/background hook, which is not
// served here. It only remembers whether the app was last reported in the foreground.
package com.mivorio.dev137436.app381280;

import android.content.Context;

public final class VisibilityHandler {
  private static volatile boolean inForeground;

  private VisibilityHandler() {
  }

  public static void onEnterForeground() {
    inForeground = true;
  }

  public static void onEnterBackground(Context context) {
    inForeground = false;
  }

  public static boolean isInForeground() {
    return inForeground;
  }
}
