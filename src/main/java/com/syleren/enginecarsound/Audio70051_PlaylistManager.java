/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and keeps the current
 * playlist in a static field that callers read through getPlaylist. A successful load or expansion
 * replaces that field. LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent.
 * Each step records a PlaylistStatus both in a volatile field and in shared preferences, so other
 * components can query progress through the static helpers without an instance. Results go out as
 * broadcasts (loaded, not loaded, expanded, saved, or a generic error carrying the status name),
 * while CANCEL acts at once in onStartCommand on the active file task and builder.
 */
package com.syleren.enginecarsound;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio70051_PlaylistManager extends IntentService {
    /**
     * Shared by every instance; written by setPlaylist from any caller and by the worker thread
     * after a load or expansion that was not cancelled.
     */
    private static Playlist thePlaylist = null;

    /**
     * Holds the most recent file task, for a load or a save; it is volatile because onStartCommand
     * and onDestroy read it on the main thread while onHandleIntent replaces it on the worker
     * thread.
     */
    private volatile Playlist.FileTask loader = null;
    /**
     * Builder of the latest expansion, kept in a field so a CANCEL or onDestroy can reach it while
     * it is building.
     */
    private volatile Playlist.Builder expander = null;
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value written by setStatus; it stays UNKNOWN until the first intent is
     * handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setPlaylist(Playlist playlist) {
        thePlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return thePlaylist;
    }

    public Audio70051_PlaylistManager() {
        super("Audio70051_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so only a pending or running load task is marked
        // cancelled here.
        if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.FileTask.State.CANCELLED;
        if (expander != null  &&  (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would reach it only
            // after the work queued ahead of it. Once set, cancelled stays true for the rest of
            // this instance.
            if ("com.syleren.enginecarsound.Audio70051.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.FileTask.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Passing every intent on to IntentService queues CANCEL for onHandleIntent too, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.syleren.enginecarsound.Audio70051.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME");
                // The default max age is 86400000 ms, that is 24 hours.
                final long maxAgeMs = intent.getLongExtra("com.syleren.enginecarsound.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // adds the filename extra only when it is non-null, so an empty name is still
                // sent.
                if (filename != null  &&  !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // Publish only if nothing was cancelled: not the service flag, the file task,
                    // or a builder left from an earlier expansion.
                    if (!cancelled  &&  (loader == null  ||  !loader.isCancelled())  &&  (expander == null  ||  !expander.isCancelled())) {
                        // On success the status stays FRESH, as set in loadPlaylist, and the
                        // static playlist is replaced before the broadcast so receivers calling
                        // getPlaylist see the new one.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.syleren.enginecarsound.Audio70051.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                thePlaylist = playlist;
                                broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.syleren.enginecarsound.Audio70051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status holds the reason set in loadPlaylist, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist left, including FRESH, because a
                        // cancelled load publishes nothing.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.syleren.enginecarsound.Audio70051.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current static one (its id, name, description,
                // tracks, timestamp and version) plus tracks read from four string-array resources
                // named by the intent.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = thePlaylist;
                final String playlistId;
                Playlist newPlaylist = null;
                Resources resources = null;
                String[] fileNames = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                if (playlist != null) {
                    playlistId = playlist.getId();
                    // Each extra defaults to 0 and must hold an existing string-array id, because
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist.
                    final int filesResId = intent.getIntExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.syleren.enginecarsound.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.syleren.enginecarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.syleren.enginecarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)  &&  intent.getBooleanExtra("com.syleren.enginecarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // Cancellation is checked only once before building; a CANCEL that arrives
                    // during the build reaches the builder through expander.cancel and is caught
                    // by the check after the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.Builder(playlist.getId(), playlist.getName());
                                if (expander != null) {
                                    fileNames = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // The old tracks are set first and the resource tracks added
                                    // after them, so the new entries follow the existing ones.
                                    newPlaylist = expander.setDescription(playlist.getDescription()).setTracks(playlist.getTracks()).setTimestamp(playlist.getTimestamp()).setVersion(playlist.getVersion()).addTracks(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled builder wins over any playlist it returned, so nothing is
                    // published or saved.
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // When a save follows, the status moves on to SAVING and then to SAVED
                            // or ERROR_SAVING, and PLAYLIST_SAVED is broadcast after
                            // PLAYLIST_EXPANDED.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.syleren.enginecarsound.Audio70051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                thePlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
                                sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.syleren.enginecarsound.Audio70051.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Reads the static playlist when this intent is handled, not when it was sent, so
                // it picks up any load or expansion queued ahead of it.
                final Playlist playlist = thePlaylist;
                final String filename = intent.getStringExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.syleren.enginecarsound.Audio70051.PlaylistManager.action.CANCEL".equals(action))
            {}
        }
    }

    /**
     * Returns a playlist only when FRESH. Otherwise it returns null, with status STALE, NOT_FOUND
     * or ERROR_LOADING, or status unchanged if the file task was cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.FileTask();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age. For example, a stored timestamp of 1000 and a now of 5000 give an age
                // of 4000, which is fresh under the default max age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // whenever the max age is positive.
                    final long age = now - loader.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMs <= 0L  ||  (age >= 0L  &&  age <= maxAgeMs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException ffe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING followed by an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load task, so onDestroy sees this one, but status SAVING keeps it
            // from being cancelled.
            loader = new Playlist.FileTask(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syleren.enginecarsound.Audio70051.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // Returning here is what keeps a successful save from reaching the error path
                // below.
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first so broadcastError reads the new name. SharedPreferences commit
     * writes synchronously on the calling thread, so the stored value is updated before this
     * method returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences("com.syleren.enginecarsound.Audio70051.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = cw.getSharedPreferences("com.syleren.enginecarsound.Audio70051.PlaylistManager", MODE_PRIVATE);
        if (preferences != null  &&  preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * These checks read the stored value, not the field. onDestroy does not reset it, so after a
     * stop during an expansion this still reports EXPANDING until another status is written.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is read from the field at call time, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syleren.enginecarsound.Audio70051.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }
}
