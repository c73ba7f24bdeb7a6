package com.syleren.enginecarsound;

/**
 * Fills the track info from Shoutcast stream details, then swaps dialog 3 for dialog 2.
 */
final class Audio70349$1 implements ShoutcastInfoFetcher.Listener {
    final Audio70349 outer;
    final AudioItem item;

    Audio70349$1(final Audio70349 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info) {
        outer.removeDialog(3);
        Audio70349.cancelTrackInfoTask(outer);

        // Compared by reference, so only the instance from empty() counts as empty. Both empty
        // cases show just the item title.
        if (info == null  ||  info == ShoutcastInfo.empty())
        {
            outer.trackInfoTitle = item.getTitle();
            outer.trackInfoShoutcast = "";
        }
        else
        {
            final String newline = System.getProperty("line.separator");
            // The song title goes under the item title after a blank line, as in "Title", newline,
            // newline, "Song".
            if (info.getSongTitle().length() > 0)
                outer.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            else
                outer.trackInfoTitle = item.getTitle();

            // A non-zero stream status reads as online. The text has five lines: status, current
            // and unique listeners, peak, max and bitrate.
            outer.trackInfoShoutcast = (info.getStreamStatus() != 0 ? outer.getString(R.string.metadata_status_online) : outer.getString(R.string.metadata_status_offline))
                    + newline + outer.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline + outer.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                    + newline + outer.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline + outer.getString(R.string.metadata_bitrate, info.getBitrate());
        }

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoPath = item.getPath();
        // The fields are filled before applyTrackInfo and the view update, so dialog 2 shows the
        // new values.
        Audio70349.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio70349.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
