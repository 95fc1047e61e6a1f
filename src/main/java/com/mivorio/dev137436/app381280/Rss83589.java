/*
 * Configures the shared RSS list screen for one feed. It supplies the feed URL and title from
 * string resources, the item action, an adapter given a 16:9 setting, layout and decoration
 * numbers, and the detail screen class that RSSActivityBase uses. It adds a swipe-to-refresh
 * gesture that reloads the feed, and the base class's clear and refresh-finished hooks turn the
 * refresh spinner on and off.
 */
package com.mivorio.dev137436.app381280;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss83589 extends RSSActivityBase {

    /**
     * Static and created lazily in getItemBindingUtils, so all instances of this activity in the
     * process share one helper, and it survives activity recreation.
     */
    private static ItemBindingUtilsImpl itemBindingUtils;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private boolean mediaSupported = true;
    /**
     * Items open their RSS content; getItemAction hands this value to the base class.
     */
    RSSActivityBase.ItemAction itemAction = RSSActivityBase.ItemAction.SHOW_RSS_CONTENT;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected final RSSActivityBase.ItemAction getItemAction() {
        return itemAction;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss83589_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return mediaSupported;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The same mediaSupported flag reported to the base class is passed to the adapter, so
        // both see one setting.
        return new ListCallbacks(this, this, this, mediaSupported, "16:9");
    }

    @Override
    protected final String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle() {
        return getString(R.string.Rss83589_activity_title);
    }

    @Override
    protected final void onRefreshFinished() {
        // swipeContainer is null when the layout has no swipe_container or before onCreate looks
        // it up, so both spinner hooks check it first.
        if (null != swipeContainer) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void clearFeedItems() {
        if (null != swipeContainer) {
            // Turns the spinner on whenever the base class clears items; onRefreshFinished turns
            // it off again.
            swipeContainer.setRefreshing(true);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }


    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180f;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected final Intent getUpIntent() {
        Intent upIntent = new Intent(this, Rss83589.class);
        // CLEAR_TOP reuses an existing copy of this activity in the task by removing the
        // activities above it; the HomeAsUp extra marks this start as an up navigation.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("HomeAsUp", true);
        return upIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss83589_activity_title);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (null != swipeContainer) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A swipe passes true to loadFeed; the base class decides what that argument
                    // changes.
                    loadFeed(true);
                }
            });
        }
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (null == itemBindingUtils) {
            itemBindingUtils = new ItemBindingUtilsImpl();
        }
        return itemBindingUtils;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
