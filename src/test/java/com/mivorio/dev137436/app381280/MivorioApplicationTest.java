/*
 * Checks that the application Robolectric creates is MivorioApplication and is what getAppContext
 * returns, that start-up counted one launch and stored an install date in the rating preferences,
 * and that VisibilityHandler reports the foreground across activity lifecycles.
 */
package com.mivorio.dev137436.app381280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {

  @Test
  public void startCountsALaunchAndReportsForeground() {
    Context app = RuntimeEnvironment.getApplication();
    assertTrue(app instanceof MivorioApplication);
    assertEquals(app, MivorioApplication.getAppContext());
    SharedPreferences p = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    assertEquals(1, p.getInt("android_rate_launch_times", 0));
    assertTrue(p.getLong("android_rate_install_date", 0) > 0);

    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
    assertTrue(VisibilityHandler.isInForeground());
    // The second activity is set up before the first stops, so there is never a moment with no
    // started activity; only after both stop does isInForeground turn false.
    ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
    first.pause().stop();
    assertTrue("switching activities keeps the app in the foreground", VisibilityHandler.isInForeground());
    second.pause().stop();
    assertFalse(VisibilityHandler.isInForeground());
  }
}
