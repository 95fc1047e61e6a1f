/*
 * Looks up display titles in string resources, either by id or by a name built from an entry of
 * the activity class list.
 */
package com.mivorio.dev137436.app381280;

import android.content.Context;

/** Turns title ids into title text. */
public final class TitleResolver {

    private TitleResolver() {
    }

    /** The string of titleId, or null for -1 (no title). */
    public static String resolve(Context context, int titleId) {
        // getString throws for an id that names no string resource.
        return titleId == -1 ? null : context.getString(titleId);
    }

    /**
     * The title of the main screen at activityIndex in R.array.activity_000_classes, from its
     * string "<class>_activity_title"; the class name when it has none, null for an index outside
     * the list.
     */
    public static String getActivityTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classes.length) {
            return null;
        }
        // The name is looked up at run time among this package's strings: for class "Main" it is
        // "Main_activity_title", and 0 means no such string exists.
        int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : classes[activityIndex];
    }
}
