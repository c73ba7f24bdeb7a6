package com.syleren.enginecarsound;

/**
 * Fills the track info from file metadata. A null result leaves artist, album and year blank.
 */
final class Audio70349$7 implements TrackMetadataListener {
    final Audio70349 outer;
    final AudioItem item;

    Audio70349$7(final Audio70349 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata info) {
        outer.removeDialog(3);
        Audio70349.cancelTrackInfoTask(outer);
        outer.trackInfoTitle = item.getTitle();

        if (info != null)
        {
            outer.trackInfoArtist = info.getArtist();
            outer.trackInfoAlbum = info.getAlbum();
            outer.trackInfoYear = info.getYear();
        } else {
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }

        // No stream details apply here, so the Shoutcast text is cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoPath = item.getPath();
        Audio70349.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio70349.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
