/*
 * Opens a screen from the given activity by passing the intent straight to startActivity, with no
 * flags or checks added.
 */
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's own screens. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /** Throws ActivityNotFoundException when no activity handles intent. */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
