package com.syleren.enginecarsound;

/**
 * Receives the tags read from a track (null when none could be read).
 */
interface TrackMetadataListener {
    void onMetadataReceived(TrackMetadata info);
}
