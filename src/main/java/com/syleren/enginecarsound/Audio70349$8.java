package com.syleren.enginecarsound;

/**
 * Fallback that shows the item with only its title and path.
 */
final class Audio70349$8 implements Runnable {
    final Audio70349 outer;
    final AudioItem item;

    Audio70349$8(final Audio70349 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio70349.cancelTrackInfoTask(outer);
        Audio70349.updateTrackInfoViews(outer);
        outer.trackInfoTitle = item.getTitle();
        // Every other field is blanked so nothing from an earlier item remains.
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
        outer.trackInfoPath = item.getPath();
        Audio70349.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
