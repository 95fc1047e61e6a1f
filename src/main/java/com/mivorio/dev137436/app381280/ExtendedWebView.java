/*
 * Web view that adds a horizontal scroll test worked out from the computed scroll offset, range
 * and extent.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
  public ExtendedWebView(Context context) {
    super(context);
  }

  public ExtendedWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * A negative direction asks about scrolling left. Example: range 1000 and extent 400 give
   * maxOffset 600, so offset 599 returns false for a positive direction because of the minus one.
   * Content that fits the view returns false both ways.
   */
  public final boolean canScrollHorizontallyInDirection(int direction) {
    int offset = computeHorizontalScrollOffset();
    int maxOffset = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
    if (maxOffset == 0) {
      return false;
    }
    if (direction < 0) {
      return offset > 0;
    } else {
      return offset < maxOffset - 1;
    }
  }
}
