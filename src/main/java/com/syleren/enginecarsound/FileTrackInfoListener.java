/*
 * When a file's metadata arrives, closes the progress dialog and cancels the lookup task. It then
 * fills the activity's track-info fields from the item and the metadata, and shows the track-info
 * dialog.
 */
package com.syleren.enginecarsound;

final class FileTrackInfoListener implements TrackMetadataListener {
    final Audio70349 activity;
    final AudioItem item;

    FileTrackInfoListener(final Audio70349 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataReceived(TrackMetadata info) {
        activity.removeDialog(Audio70349.DIALOG_GET_TRACK_INFO);
        Audio70349.cancelTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();

        if (info != null)
        {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }

        // A file has no Shoutcast text, so any text left from an earlier stream is cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        Audio70349.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio70349.updateTrackInfoViews(activity);
        activity.showDialog(Audio70349.DIALOG_TRACK_INFO);
    }
}
