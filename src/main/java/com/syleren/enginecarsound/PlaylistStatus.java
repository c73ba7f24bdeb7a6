package com.syleren.enginecarsound;

/**
 * Where a playlist manager is with its work. The managers store the name in their preferences,
 * so renaming a constant breaks statuses already saved.
 */
public enum PlaylistStatus {
    /** Nothing has been recorded yet, or the stored status could not be read. */
    UNKNOWN,
    LOADING,
    /** The saved playlist was read and is recent enough to use. */
    FRESH,
    /** The saved playlist is older than the maximum age asked for (or dated in the future). */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
