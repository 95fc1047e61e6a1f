/*
 * A WebView subclass that only passes both standard constructors through, so it can be created
 * from code or inflated from XML.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view base of ExtendedWebView. */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
