package com.syleren.enginecarsound;

/**
 * Fills the track info from Shoutcast stream details, then swaps the progress dialog for the info dialog.
 */
final class ShoutcastTrackInfoListener implements ShoutcastInfoFetcher.Listener {
    final Audio70349 activity;
    final AudioItem item;

    ShoutcastTrackInfoListener(final Audio70349 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(final ShoutcastInfo info) {
        activity.removeDialog(Audio70349.DIALOG_GET_TRACK_INFO);
        Audio70349.cancelTrackInfoTask(activity);

        // Compared by reference, so only the instance from empty() counts as empty. Both empty
        // cases show just the item title.
        if (info == null  ||  info == ShoutcastInfo.empty())
        {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        else
        {
            final String newline = System.getProperty("line.separator");
            // The song title goes under the item title after a blank line, as in "Title", newline,
            // newline, "Song".
            if (info.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
            else
                activity.trackInfoTitle = item.getTitle();

            // A non-zero stream status reads as online. The text has five lines: status, current
            // and unique listeners, peak, max and bitrate.
            activity.trackInfoShoutcast = LiveStreamInfoTask.describe(activity, info);
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoPath = item.getPath();
        // The fields are filled before applyTrackInfo and the view update, so the info dialog
        // shows the new values.
        Audio70349.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio70349.updateTrackInfoViews(activity);
        activity.showDialog(Audio70349.DIALOG_TRACK_INFO);
    }
}
