/*
 * Sends an ACTION_VIEW intent for the parsed URL and lets the system choose an app to show it.
 */
package com.mivorio.dev137436.app381280;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens links in the browser. */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /** Throws ActivityNotFoundException when there is no browser. */
    public static void open(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
