/*
 * Sets up a grid list after the base screen has inflated the layout. onCreate derives the column
 * count from the screen width in dp and from the subclass's size and span limits, adds uniform
 * spacing when asked, and then attaches the adapter. swapCursor later feeds that same adapter, so
 * it must only be called after onCreate has run.
 */
package com.mivorio.dev137436.app381280;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView (R.id.recycler), laid out as a grid from the layout
 * hooks and filled by the adapter from createAdapter.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    /** Narrowest column in dp; 0 means getLayoutColumns columns. */
    protected abstract float getLayoutMinSpanSize();

    /** Widest column in dp; 0 means no limit. */
    protected abstract float getLayoutMaxSpanSize();

    /** 0 means no decoration, otherwise getDecorationSize dp of space around each item. */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        float minSize = getLayoutMinSpanSize();
        float maxSize = getLayoutMaxSpanSize();
        // Worked example: a 411 dp wide screen with minSize 120 gives 3 columns. A maxSize of 100
        // raises this to ceil(4.11) = 5 before the orientation cap is applied.
        int spans = minSize > 0 ? (int) (widthDp / minSize) : getLayoutColumns();
        if (maxSize > 0) {
            spans = Math.max(spans, (int) Math.ceil(widthDp / maxSize));
        }
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The orientation cap can only lower the count. The floor of 1 keeps GridLayoutManager,
        // which needs at least one span, working when the screen is narrower than one minimum
        // column or a cap is 0.
        spans = Math.max(1, Math.min(spans, landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait()));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, spans));
        if (getDecorationType() != 0) {
            // Converts dp to pixels, truncating: 4 dp at density 2.625 gives 10 px. Every side of
            // every item gets this space, so neighbouring items end up 2 × space apart.
            final int space = (int) (getDecorationSize() * metrics.density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // The adapter is kept in a field so that swapCursor can reach it after onCreate.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    /** Shows the rows of cursor; null empties the list. */
    public void swapCursor(Cursor cursor) {
        ((FeedItemAdapter) adapter).swapCursor(cursor);
    }
}
