/*
 * Makes one fragment page per cursor row. swapCursor replaces the cursor and asks the pager to
 * rebuild. getCount follows the cursor, and getItem moves the cursor to the row before the
 * subclass builds the page.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** A pager with one page per cursor row; getFragment gets the cursor moved to the page's row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getFragment(Cursor cursor);

    @Override
    public Fragment getItem(int position) {
        // getFragment must read the row right away, because the same cursor moves again for the
        // next page.
        cursor.moveToPosition(position);
        return getFragment(cursor);
    }

    @Override
    public int getCount() {
        // With no cursor there are no pages, so the pager asks for no items before swapCursor has
        // run.
        return cursor == null ? 0 : cursor.getCount();
    }

    /** Pages are built again from a new cursor. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }
}
