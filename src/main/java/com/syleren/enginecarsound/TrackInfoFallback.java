/*
 * Shows the track-info dialog built from the item alone: it removes the progress dialog, fills the
 * activity's info fields with just the item's title and path, applies them and then shows the info
 * dialog.
 */
package com.syleren.enginecarsound;

final class TrackInfoFallback implements Runnable {
    final Audio70349 activity;
    final AudioItem item;

    TrackInfoFallback(final Audio70349 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio70349.DIALOG_GET_TRACK_INFO);
        Audio70349.cancelTrackInfoTask(activity);
        Audio70349.updateTrackInfoViews(activity);
        activity.trackInfoTitle = item.getTitle();
        // Blanks the other fields so that no values from an earlier track remain beside this
        // item's title and path.
        activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
        activity.trackInfoPath = item.getPath();
        Audio70349.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio70349.DIALOG_TRACK_INFO);
    }
}
