/*
 * RecyclerView that drops its adapter whenever it is detached from the window. Passing true to
 * swapAdapter removes and recycles the current item views, and the three constructors only pass
 * their arguments through to RecyclerView.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    swapAdapter(null, true);  // release the adapter once the view leaves the window
  }
}
