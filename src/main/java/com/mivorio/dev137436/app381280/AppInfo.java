/*
 * Resolves the app's display name: the label's string resource when the manifest uses one,
 * otherwise the label the package manager reports.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;

/**
 * The app's name as the manifest gives it.
 */
public final class AppInfo {
  private AppInfo() {
  }

  /** The string resource of the application label, or 0 when the label is not a resource. */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  public static String getAppName(Context context, int nameId) {
    // A zero id means the manifest label is plain text and has no resource, so the package
    // manager's label is used instead.
    if (nameId > 0) {
      return context.getString(nameId);
    }
    return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
  }
}
