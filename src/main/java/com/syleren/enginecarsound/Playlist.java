package com.syleren.enginecarsound;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and a play order. Item indexes (the list's row
 * positions) never change; the play order is a permutation of them that next() and previous()
 * follow and shuffle() redraws. The tracks are fixed when the playlist is built; the current
 * track, play order, modes and player state change and are guarded by the playlist's lock.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user skips; COMPLETION: a track played to its end. */
    public enum Trigger { MANUAL, COMPLETION }

    public enum LoadMode { AUTOMATIC }

    private static final Random random = new Random();

    private final String id;
    private final String name;
    private final Attributes attributes;
    private final Metadata metadata;
    private final LoadMode loadMode;
    private final List<AudioItem> tracks;
    private RepeatMode repeatMode;
    private ShuffleMode shuffleMode;
    private int[] order;
    private int currentIndex;
    private AudioService.State playerState;

    /** What a playlist is made from: its assets folder, the assets it is read from, its owner. */
    public static final class Attributes {
        final String folder;
        final String owner;
        /** The app's assets; null when the playlist cannot look into asset folders. */
        final AssetManager assets;

        Attributes(String folder, String owner, AssetManager assets) {
            this.folder = folder;
            this.owner = owner == null ? "" : owner;
            this.assets = assets;
        }
    }

    /** How the playlist is loaded and played. */
    public static final class Settings {
        final LoadMode loadMode;
        final ShuffleMode shuffleMode;
        final RepeatMode repeatMode;

        Settings(LoadMode loadMode, ShuffleMode shuffleMode, RepeatMode repeatMode) {
            this.loadMode = loadMode;
            this.shuffleMode = shuffleMode;
            this.repeatMode = repeatMode;
        }
    }

    /** What describes the content: a description, when it was made and its version. */
    public static final class Metadata {
        final String description;
        final long timestamp;
        final int version;

        Metadata(String description, long timestamp, int version) {
            this.description = description == null ? "" : description;
            this.timestamp = timestamp;
            this.version = version;
        }
    }

    /** Where playback stands: the current track, the player's state and the play order. */
    public static final class Options {
        final int currentIndex;
        final AudioService.State playerState;
        final int[] order;

        Options(int currentIndex, AudioService.State playerState, int[] order) {
            this.currentIndex = currentIndex;
            this.playerState = playerState;
            this.order = order.clone();
        }
    }

    private Playlist(Builder b, String folder, List<AudioItem> items) {
        id = b.id;
        name = b.name != null ? b.name : b.id;
        attributes = new Attributes(folder, b.owner, b.assets);
        metadata = new Metadata(b.description, b.timestamp >= 0 ? b.timestamp : System.currentTimeMillis(), b.version);
        loadMode = b.loadMode;
        tracks = Collections.unmodifiableList(items);
        repeatMode = b.repeatMode;
        shuffleMode = b.shuffleMode;
        playerState = b.playerState;
        int n = items.size();
        currentIndex = b.currentIndex >= 0 && b.currentIndex < n ? b.currentIndex : -1;
        if (isPermutation(b.order, n)) order = b.order.clone();
        else order = shuffleMode == ShuffleMode.SHUFFLE ? randomOrder(n, currentIndex) : sequentialOrder(n);
    }

    // *** Identity ***

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The assets folder that the ASSET items' paths are relative to. */
    public String getFolder() {
        return attributes.folder;
    }

    public String getOwner() {
        return attributes.owner;
    }

    public String getDescription() {
        return metadata.description;
    }

    /** When the content was made (built, expanded); a LOAD judges a saved playlist's age by it. */
    public long getTimestamp() {
        return metadata.timestamp;
    }

    public int getVersion() {
        return metadata.version;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public synchronized Settings getSettings() {
        return new Settings(loadMode, shuffleMode, repeatMode);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public synchronized Options getOptions() {
        return new Options(currentIndex, playerState, order);
    }

    /** Same playlist id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** Same id and the same tracks at the same indexes. */
    public boolean matches(Playlist other) {
        if (!isSamePlaylist(other) || tracks.size() != other.tracks.size()) return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) return false;
        }
        return true;
    }

    /** The same object, or a matching playlist at the same track in the same play order. */
    public boolean sameAs(Playlist other) {
        if (other == this) return true;
        if (!matches(other)) return false;
        Options theirs = other.getOptions();
        synchronized (this) {
            return currentIndex == theirs.currentIndex && Arrays.equals(order, theirs.order);
        }
    }

    /** Same number of tracks played in the same order of indexes. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) return false;
        if (other == this) return true;
        int[] theirs = other.getOptions().order;
        synchronized (this) {
            return Arrays.equals(order, theirs);
        }
    }

    /**
     * Playlists are handed between the activity and AudioService on the main thread only.
     * @throws IllegalStateException when called on another thread
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are shared on the main thread only");
        }
    }

    // *** Items ***

    public int size() {
        return tracks.size();
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    /** The first index holding an item that isSameAs the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    /** The first index holding an item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).getUri().equals(uri)) return i;
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** @param index a valid index, or -1 for no current track */
    public synchronized void setCurrentIndex(int index) {
        if (index != -1 && !isValidIndex(index)) {
            throw new IndexOutOfBoundsException("No track " + index + " in a playlist of " + tracks.size());
        }
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The current item, or null when there is none. */
    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // *** Play order ***

    public synchronized RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public synchronized void setRepeatMode(RepeatMode mode) {
        if (mode == null) throw new IllegalArgumentException("No repeat mode");
        repeatMode = mode;
    }

    public synchronized ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    /** Turning shuffle on draws a random order; turning it off goes back to the list's order. */
    public synchronized void setShuffleMode(ShuffleMode mode) {
        if (mode == null) throw new IllegalArgumentException("No shuffle mode");
        if (mode == shuffleMode) return;
        shuffleMode = mode;
        order = mode == ShuffleMode.SHUFFLE ? randomOrder(tracks.size(), currentIndex) : sequentialOrder(tracks.size());
    }

    /** A new random play order that starts at the current track; item indexes do not change. */
    public synchronized void shuffle() {
        order = randomOrder(tracks.size(), currentIndex);
    }

    /**
     * Moves to the next track in play order and returns its index. With no current track it
     * moves to the first. On COMPLETION, ONE_TRACK stays on the track and OFF returns -1 at the
     * end of the order (leaving the index); MANUAL and ALL_TRACKS wrap around.
     */
    public synchronized int next(Trigger trigger) {
        int n = order.length;
        if (n == 0) return -1;
        if (currentIndex == -1) return currentIndex = order[0];
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        int position = positionOf(currentIndex) + 1;
        if (position == n) {
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF) return -1;
            position = 0;
        }
        return currentIndex = order[position];
    }

    /** Moves back one track in play order, wrapping to the last; with no current track, to the first. */
    public synchronized int previous() {
        int n = order.length;
        if (n == 0) return -1;
        if (currentIndex == -1) return currentIndex = order[0];
        int position = positionOf(currentIndex) - 1;
        return currentIndex = order[position < 0 ? n - 1 : position];
    }

    public synchronized AudioService.State getPlayerState() {
        return playerState;
    }

    public synchronized void setPlayerState(AudioService.State state) {
        playerState = state == null ? AudioService.State.Stopped : state;
    }

    private int positionOf(int index) {
        for (int p = 0; p < order.length; p++) {
            if (order[p] == index) return p;
        }
        throw new IllegalStateException("Track " + index + " is not in the play order");
    }

    private static int[] sequentialOrder(int n) {
        int[] result = new int[n];
        for (int i = 0; i < n; i++) result[i] = i;
        return result;
    }

    /** A random permutation of 0..n-1; a valid first index is kept in front. */
    private static int[] randomOrder(int n, int first) {
        int[] result = sequentialOrder(n);
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = result[i];
            result[i] = result[j];
            result[j] = swap;
        }
        if (first >= 0 && first < n) {
            for (int p = 0; p < n; p++) {
                if (result[p] == first) {
                    result[p] = result[0];
                    result[0] = first;
                    break;
                }
            }
        }
        return result;
    }

    private static boolean isPermutation(int[] candidate, int n) {
        if (candidate == null || candidate.length != n) return false;
        boolean[] seen = new boolean[n];
        for (int index : candidate) {
            if (index < 0 || index >= n || seen[index]) return false;
            seen[index] = true;
        }
        return true;
    }

    // *** Expansion ***

    /**
     * True when an ASSET entry of the arrays names a folder of assets, which addTracks turns into
     * one track per file. The folder is the one the arrays are named after:
     * "Audio70349_track_files" lists files in assets/Audio70349/.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        String folder = folderOfArray(res, filesArrayId);
        AssetManager assets = context.getAssets();
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.Type.fromLabel(types[i]) == AudioItem.Type.ASSET
                    && filesIn(assets, folder, files[i]).length > 0) return true;
        }
        return false;
    }

    /** "Audio70349_track_files" gives "Audio70349"; a name not in that form gives "". */
    private static String folderOfArray(Resources res, int arrayId) {
        String name = res.getResourceEntryName(arrayId);
        int cut = name.lastIndexOf("_track_");
        return cut > 0 ? name.substring(0, cut) : "";
    }

    /** "Audio70349/playlist_1" gives "Audio70349"; an id without '/' gives "". */
    private static String folderOfId(String id) {
        int cut = id.lastIndexOf('/');
        return cut > 0 ? id.substring(0, cut) : "";
    }

    /** The path of a file in an asset folder; "" is the assets' top folder. */
    static String assetPath(String folder, String file) {
        return folder.length() == 0 ? file : folder + "/" + file;
    }

    /** The files (not sub-folders) in an asset folder, sorted; none when it is a file or missing. */
    private static String[] filesIn(AssetManager assets, String folder, String entry) {
        if (assets == null || entry.length() == 0) return new String[0];
        try {
            String[] names = assets.list(assetPath(folder, entry));
            if (names == null) return new String[0];
            List<String> files = new ArrayList<>();
            for (String name : names) {
                String[] inside = assets.list(assetPath(folder, entry + "/" + name));
                if (inside == null || inside.length == 0) files.add(name);
            }
            Collections.sort(files);
            return files.toArray(new String[0]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** "v8_rumble.ogg" gives "V8 rumble". */
    private static String titleOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = (dot > 0 ? fileName.substring(0, dot) : fileName).replace('_', ' ').trim();
        if (base.length() == 0) return fileName;
        return Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }

    /** A track entry of the arrays, or a ready item; entries are expanded when the list is built. */
    private static final class Entry {
        final AudioItem item;
        final AudioItem.Type type;
        final String file, title, description;

        Entry(AudioItem item) {
            this.item = item;
            type = null;
            file = title = description = null;
        }

        Entry(AudioItem.Type type, String file, String title, String description) {
            item = null;
            this.type = type;
            this.file = file == null ? "" : file.trim();
            this.title = title;
            this.description = description;
        }

        void addTo(List<AudioItem> items, AssetManager assets, String folder) {
            if (item != null) {
                items.add(item);
                return;
            }
            String[] folderFiles = type == AudioItem.Type.ASSET ? filesIn(assets, folder, file) : new String[0];
            if (folderFiles.length == 0) {
                items.add(new AudioItem(type, file, title, description));
            } else {
                for (String name : folderFiles) {
                    items.add(new AudioItem(AudioItem.Type.ASSET, file + "/" + name, titleOf(name), description));
                }
            }
        }
    }

    // *** Building ***

    /**
     * Builds a playlist, either from a Context and resource arrays (Builder(Context)) or from an
     * id and name plus what another playlist hands on (Builder(id, name)). Array entries are
     * expanded in build(), which another thread may stop with cancel(); a builder builds once.
     */
    public static class Builder {
        private String id;
        private String name;
        private String folder;
        private String owner = "";
        private AssetManager assets;
        private String description = "";
        private long timestamp = -1;
        private int version;
        private LoadMode loadMode = LoadMode.AUTOMATIC;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private RepeatMode repeatMode = RepeatMode.OFF;
        private int currentIndex = -1;
        private AudioService.State playerState = AudioService.State.Stopped;
        private int[] order;
        private final List<Entry> entries = new ArrayList<>();
        private FileTask.State state = FileTask.State.PENDING;

        /** A playlist of the app's resources; it can expand asset folders. */
        public Builder(Context context) {
            assets = context.getAssets();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setLoadMode(LoadMode mode) {
            loadMode = mode;
            return this;
        }

        public Builder setShuffleMode(ShuffleMode mode) {
            shuffleMode = mode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode mode) {
            repeatMode = mode;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        /** Replaces the tracks added so far with these items. */
        public Builder setTracks(List<AudioItem> items) {
            entries.clear();
            for (AudioItem item : items) entries.add(new Entry(item));
            return this;
        }

        public Builder withAttributes(Attributes a) {
            folder = a.folder;
            owner = a.owner;
            assets = a.assets;
            return this;
        }

        public Builder withSettings(Settings s) {
            loadMode = s.loadMode;
            shuffleMode = s.shuffleMode;
            repeatMode = s.repeatMode;
            return this;
        }

        public Builder withMetadata(Metadata m) {
            description = m.description;
            timestamp = m.timestamp;
            version = m.version;
            return this;
        }

        public Builder withOptions(Options o) {
            currentIndex = o.currentIndex;
            playerState = o.playerState;
            order = o.order;
            return this;
        }

        /** Adds the tracks of the four string-array resources (see the String[] form). */
        public Builder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            if (assets == null) assets = context.getAssets();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per entry of four parallel arrays; types are "asset", "remote" or
         * "live". An asset entry that names a folder of assets becomes one track per file in it.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            int n = files.length;
            if (titles.length != n || descriptions.length != n || types.length != n) {
                throw new IllegalArgumentException("Track arrays differ in length: " + n + ", "
                        + titles.length + ", " + descriptions.length + ", " + types.length);
            }
            for (int i = 0; i < n; i++) {
                entries.add(new Entry(AudioItem.Type.fromLabel(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            if (id == null) throw new IllegalStateException("A playlist needs an id");
            synchronized (this) {
                if (state == FileTask.State.CANCELLED) return null;
                if (state != FileTask.State.PENDING) throw new IllegalStateException("Already built");
                state = FileTask.State.RUNNING;
            }
            String playlistFolder = folder != null ? folder : folderOfId(id);
            List<AudioItem> items = new ArrayList<>();
            for (Entry entry : entries) {
                if (isCancelled()) return null;
                entry.addTo(items, assets, playlistFolder);
            }
            Playlist playlist = new Playlist(this, playlistFolder, items);
            synchronized (this) {
                if (state == FileTask.State.CANCELLED) return null;
                state = FileTask.State.DONE;
            }
            return playlist;
        }

        /** Stops a build that has not finished; build() then returns null. */
        public synchronized void cancel() {
            if (state != FileTask.State.DONE) state = FileTask.State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == FileTask.State.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == FileTask.State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == FileTask.State.RUNNING;
        }
    }

    // *** Files ***

    /**
     * Loads a playlist from, or saves one to, a JSON file among the app's private files. The file
     * keeps all that a playlist holds; its tracks are stored expanded. Another thread may set
     * state to CANCELLED to stop a load; a save is never interrupted, so no file is half written.
     */
    public static class FileTask {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final int FORMAT = 1;

        public volatile State state = State.PENDING;
        /** The playlist's timestamp, once loaded or saved. */
        public long timestamp;
        private Playlist playlist;

        /** A task that loads. */
        public FileTask() {
        }

        /** A task that saves the given playlist. */
        public FileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file. Leaves state DONE, FAILED or CANCELLED.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) return;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                }
                if (isCancelled()) return;
                Playlist loaded = fromJson(new JSONObject(text));
                synchronized (this) {
                    if (isCancelled()) return;
                    playlist = loaded;
                    timestamp = loaded.getTimestamp();
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** A new playlist made from the loaded file, with the context's assets; null if not loaded. */
        public Playlist createPlaylist(Context context) {
            Playlist p = playlist;
            if (state != State.DONE || p == null) return null;
            return new Builder(p.id, p.name)
                    .withAttributes(new Attributes(p.getFolder(), p.getOwner(), context.getAssets()))
                    .withSettings(p.getSettings())
                    .withMetadata(p.metadata)
                    .withOptions(p.getOptions())
                    .setTracks(p.tracks)
                    .build();
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            if (playlist == null) throw new IllegalStateException("No playlist to save");
            state = State.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                timestamp = playlist.getTimestamp();
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + playlist.getId(), e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        private synchronized boolean begin() {
            if (state == State.CANCELLED) return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void fail() {
            if (state != State.CANCELLED) state = State.FAILED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            Settings settings = p.getSettings();
            Options options = p.getOptions();
            JSONObject json = new JSONObject();
            json.put("format", FORMAT);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("description", p.metadata.description);
            json.put("timestamp", p.metadata.timestamp);
            json.put("version", p.metadata.version);
            json.put("folder", p.getFolder());
            json.put("owner", p.getOwner());
            json.put("loadMode", settings.loadMode.name());
            json.put("shuffleMode", settings.shuffleMode.name());
            json.put("repeatMode", settings.repeatMode.name());
            json.put("currentIndex", options.currentIndex);
            json.put("playerState", options.playerState.name());
            JSONArray order = new JSONArray();
            for (int index : options.order) order.put(index);
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.tracks) {
                JSONObject track = new JSONObject();
                track.put("type", item.getType().name());
                track.put("uri", item.getUri());
                track.put("title", item.getTitle());
                track.put("description", item.getDescription());
                track.put("artist", item.getArtist());
                track.put("album", item.getAlbum());
                track.put("year", item.getYear());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            if (json.getInt("format") != FORMAT) throw new JSONException("Unknown format " + json.get("format"));
            JSONArray orderJson = json.getJSONArray("order");
            int[] order = new int[orderJson.length()];
            for (int i = 0; i < order.length; i++) order[i] = orderJson.getInt(i);
            JSONArray tracksJson = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < tracksJson.length(); i++) {
                JSONObject t = tracksJson.getJSONObject(i);
                tracks.add(new AudioItem(AudioItem.Type.valueOf(t.getString("type")), t.getString("uri"),
                        t.getString("title"), t.getString("description"),
                        t.optString("artist"), t.optString("album"), t.optString("year")));
            }
            return new Builder(json.getString("id"), json.getString("name"))
                    .withAttributes(new Attributes(json.getString("folder"), json.getString("owner"), null))
                    .withSettings(new Settings(LoadMode.valueOf(json.getString("loadMode")),
                            ShuffleMode.valueOf(json.getString("shuffleMode")),
                            RepeatMode.valueOf(json.getString("repeatMode"))))
                    .withMetadata(new Metadata(json.getString("description"), json.getLong("timestamp"), json.getInt("version")))
                    .withOptions(new Options(json.getInt("currentIndex"),
                            AudioService.State.valueOf(json.getString("playerState")), order))
                    .setTracks(tracks)
                    .build();
        }
    }
}
