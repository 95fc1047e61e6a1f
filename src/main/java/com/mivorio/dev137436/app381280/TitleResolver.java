package com.mivorio.dev137436.app381280;

import android.content.Context;

/** Turns title ids into title text. */
public final class TitleResolver {

    private TitleResolver() {
    }

    /** The string of titleId, or null for -1 (no title). */
    public static String resolve(Context context, int titleId) {
        return titleId == -1 ? null : context.getString(titleId);
    }
}
