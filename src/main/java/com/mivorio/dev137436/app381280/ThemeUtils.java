/*
 * Static helpers that look up theme attributes and pick a readable text color for a background.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors from themes.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /** The resource an attribute of the context's theme points to, or 0 when it does not resolve. */
  public static int resolveThemeAttribute(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The true argument follows attribute references through to the final resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /** The primary color of a theme or style; attributes it does not set come from the context's theme. */
  public static int getThemeColor(Context context, int themeResId) {
    TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {R.attr.colorPrimary});
    try {
      return array.getColor(0, Color.BLACK);
    } finally {
      // The TypedArray must be recycled after use; the finally block does this even when getColor
      // throws.
      array.recycle();
    }
  }

  /** Black on light colors, white on dark ones. */
  public static int getContrastColor(int color) {
    double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    // Weighted brightness from 0 to 255: yellow (255,255,0) scores about 226 and gets black, blue
    // (0,0,255) about 29 and gets white, and mid gray 128 gets white.
    return luminance > 160 ? Color.BLACK : Color.WHITE;
  }
}
