package com.syleren.enginecarsound;

import android.content.Context;

/**
 * Reads a live stream's details from its Shoutcast server: the title is the song playing, the
 * Shoutcast text tells the stream's status, listeners and bitrate.
 */
final class LiveStreamInfoTask extends TrackInfoLoader<String, ShoutcastInfo> {
    LiveStreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return ShoutcastInfoFetcher.fetch(uris[0]);
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            deliver("", "", "", "", "", "");
        } else {
            deliver(info.getSongTitle(), "", "", "", describe(appContext(), info), "");
        }
    }

    /**
     * Five lines: status (online when non-zero), current and unique listeners, peak, max, bitrate;
     * "" without a context.
     */
    static String describe(Context context, ShoutcastInfo info) {
        if (context == null) return "";
        String newline = System.getProperty("line.separator");
        return context.getString(info.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + context.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
                + newline + context.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                + newline + context.getString(R.string.metadata_max_listeners, info.getMaxListeners())
                + newline + context.getString(R.string.metadata_bitrate, info.getBitrate());
    }
}
