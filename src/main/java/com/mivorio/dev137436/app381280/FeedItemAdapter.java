/*
 * Keeps one shared cursor for a RecyclerView adapter. swapCursor replaces it and redraws all rows,
 * the item count follows it, and subclasses reach a row through getCursorAt.
 */
package com.mivorio.dev137436.app381280;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A list adapter over the rows of an items cursor. The listeners get the cursor moved to the row
 * of the position they are passed.
 */
public abstract class FeedItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private Cursor cursor;

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    /** The cursor moved to position, or null when there is no such row. */
    protected Cursor getCursorAt(int position) {
        // moveToPosition returns false for an index out of range, such as -1 from a removed row,
        // and that case gives null.
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
