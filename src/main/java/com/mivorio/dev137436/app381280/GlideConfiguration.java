package com.mivorio.dev137436.app381280;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override public final void a(f_2 builder) {
    // This requests PREFER_ARGB_8888, which uses four bytes per pixel for decoded bitmaps.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
