/*
 * Reads a packaged file's tags on a worker thread and passes title, album, artist, year and
 * description to deliver; an unreadable file yields TrackMetadata.none() instead of failing.
 */
package com.syleren.enginecarsound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packed in the app (an asset), then closes it.
 */
final class FileInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {
    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes within the
            // descriptor.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.none();
        } finally {
            TrackMetadata.release(retriever);
            try {
                file.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata info) {
        // An asset is no stream, so the Shoutcast text is empty.
        deliver(info.title, info.getAlbum(), info.getArtist(), info.getYear(), "", info.description);
    }
}
