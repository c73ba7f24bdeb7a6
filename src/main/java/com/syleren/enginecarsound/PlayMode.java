package com.syleren.enginecarsound;

/** How a remote sound is played by default (the DEFAULT_PLAY_MODE preference). */
public enum PlayMode {
    /** Played while it arrives. */
    STREAM,
    /** Saved to the cache first, then played. */
    DOWNLOAD
}
