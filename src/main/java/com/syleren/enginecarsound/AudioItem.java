package com.syleren.enginecarsound;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a sound in the app's assets, a remote file or a live stream. Items are
 * immutable. Text fields are never null; an unknown value is "".
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET("asset"), REMOTE("remote"), LIVE_STREAM("live");

        /** The name used for this type in the track types arrays. */
        final String label;

        Type(String label) {
            this.label = label;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track types array names: "asset", "remote" or "live" (any case). */
        static Type fromLabel(String label) {
            String wanted = label == null ? "" : label.trim().toLowerCase(Locale.US);
            for (Type type : values()) {
                if (type.label.equals(wanted)) return type;
            }
            throw new IllegalArgumentException("Unknown track type: " + label);
        }
    }

    private static final AudioItem NONE = new AudioItem(Type.ASSET, "", "", "");

    private final Type type;
    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this(type, uri, title, description, "", "", "");
    }

    AudioItem(Type type, String uri, String title, String description, String artist, String album, String year) {
        if (type == null) throw new IllegalArgumentException("An audio item needs a type");
        this.type = type;
        this.uri = text(uri);
        this.title = text(title);
        this.description = text(description);
        this.artist = text(artist);
        this.album = text(album);
        this.year = text(year);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** The item that stands for no track; it is the same as no real item. */
    public static AudioItem none() {
        return NONE;
    }

    public String getUri() {
        return uri;
    }

    /** ASSET: the path relative to the playlist's folder; otherwise the path part of the URL. */
    public String getPath() {
        if (isAsset()) return uri;
        String path = Uri.parse(uri).getPath();
        return path == null ? "" : path;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public Type getType() {
        return type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** An asset path means nothing outside the app, so only URLs are shared. */
    public boolean shouldShareUri() {
        return type != Type.ASSET;
    }

    /** Same type, URI, title and description. The none() item is the same as no real item. */
    public boolean isSameAs(AudioItem other) {
        if (other == null) return false;
        if (other == this) return true;
        if (this == NONE || other == NONE) return false;
        return type == other.type && uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description);
    }

    /** True when both are null or a.isSameAs(b). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) return a == b;
        return a.isSameAs(b);
    }

    @Override
    public String toString() {
        return type.label + ":" + uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Type type = Type.valueOf(in.readString());
            return new AudioItem(type, in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
