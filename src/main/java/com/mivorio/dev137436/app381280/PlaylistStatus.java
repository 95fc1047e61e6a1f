/*
 * Because the name is what gets stored, renaming a constant changes the stored values.
 */
package com.mivorio.dev137436.app381280;

/**
 * Step a playlist manager last reached; the managers store its name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, SAVED, ERROR_SAVING
}
