/*
 * A view pager that lets an ExtendedWebView under the finger decide whether a sideways drag
 * belongs to the page.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A pager that lets a page's web view scroll sideways before the pager turns the page. */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView) {
            // Passes -dx just as ViewPager's own check does: a finger moving right (dx > 0) asks
            // for content to the left. A true answer keeps the pager from turning.
            return ((ExtendedWebView) v).canScrollHorizontallyInDirection(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
