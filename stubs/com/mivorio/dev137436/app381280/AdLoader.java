// Stand-in for the ad service, which is not served here: it shows no ads and leaves the ad
// container empty.
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public final class AdLoader {
  private AdLoader() {
  }

  public static void initialize(Context context) {
  }

  public static void load(Activity activity, LinearLayout adLayout) {
    load(activity, adLayout, AdConfig.AdPlacement.NONE, false);
  }

  public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement, boolean suppressAdmob) {
  }

  /** Shows no ad before the action, so it runs at once. */
  public static void launch(Activity activity, StartActivityAction action) {
    action.run();
  }

  public static void onActivityStopped(Activity activity) {
  }

  public static void onRestart() {
  }
}
