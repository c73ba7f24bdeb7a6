package com.syleren.enginecarsound;

/**
 * What a Shoutcast server tells of its stream: the song playing, whether the stream is up, its
 * listeners and its bitrate (kbps).
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int streamStatus;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    ShoutcastInfo(String songTitle, int streamStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle == null ? "" : songTitle;
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one instance that stands for "nothing could be read". */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /** 1 when the stream is up, 0 when it is down. */
    int getStreamStatus() {
        return streamStatus;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getBitrate() {
        return bitrate;
    }
}
