package com.syleren.enginecarsound;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a track; every text is "" when the tag is missing.
 */
final class TrackMetadata {
    private static final TrackMetadata NONE = new TrackMetadata("", "", "", "", "");

    final String title;
    final String description;
    private final String album;
    private final String artist;
    private final String year;

    TrackMetadata(String title, String album, String artist, String year, String description) {
        this.title = TrackInfoLoader.text(title);
        this.album = TrackInfoLoader.text(album);
        this.artist = TrackInfoLoader.text(artist);
        this.year = TrackInfoLoader.text(year);
        this.description = TrackInfoLoader.text(description);
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /**
     * Reads the tags of the source the retriever was given. The year falls back to the first four
     * characters of the date tag; the genre serves as description.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if ((year == null || year.trim().length() == 0) && date != null && date.length() >= 4) year = date.substring(0, 4);
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                year,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // nothing more can be freed
        }
    }

    /** The info of a track whose tags could not be read. */
    static TrackMetadata none() {
        return NONE;
    }
}
