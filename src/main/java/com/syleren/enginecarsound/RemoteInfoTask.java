package com.syleren.enginecarsound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on a server, given its URL.
 */
final class RemoteInfoTask extends TrackInfoLoader<String, TrackMetadata> {
    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form is the one that takes http(s) URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.none();
        } finally {
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        deliver(info.title, info.getAlbum(), info.getArtist(), info.getYear(), "", info.description);
    }
}
