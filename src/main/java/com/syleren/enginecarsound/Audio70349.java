/*
 * Shows a list of audio tracks with play controls, and keeps that list in step with a bound
 * playback service (AudioService) and a bound cache service (AudioCacheService). The playlist
 * either comes from resource arrays at once, or from a separate playlist manager service that
 * loads or rebuilds it and broadcasts the result. PlaylistManagerReceiver then swaps the new
 * playlist in and hands it to the playback service. The playlist, audioService and cacheService
 * fields are shared by the activity, its receivers and the service connections. onStart binds both
 * services and registers the receivers, and onStop releases them all, so callbacks only arrive
 * between the two. Shuffle and repeat choices are kept in shared preferences and read back
 * whenever a mode is needed.
 */
package com.syleren.enginecarsound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio70349 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Mirrors the playback service's broadcasts onto the seek bar, the time texts, the title, the
     * play/pause buttons and the blinking time.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so playback started from another playlist leaves this screen untouched.
            if (isPlayingPlaylist()) {
                if ("com.syleren.enginecarsound.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.syleren.enginecarsound.extra.STATE");
                    // Enum.valueOf throws IllegalArgumentException for a name outside
                    // AudioService.State, and NullPointerException when the state extra is absent.
                    switch (AudioService.State.valueOf(state)) {
                        case Stopped:
                            // The seek bar is looked up again here because onStop clears the
                            // cached reference.
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stopping the blink timer alone could leave the time hidden in its
                            // off phase, so the view is forced visible as well.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no-track
                            // text, which then stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // While paused, the current time blinks until the next Playing,
                            // Preparing or Stopped broadcast stops the timer.
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        case Preparing:
                            // During preparation the pause button already shows and the time
                            // resets to 0:00, so the screen looks like playback of the new track.
                            if (audioService != null) setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so the list reflects which
                    // track is playing, paused or stopped.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.syleren.enginecarsound.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position is shown only once a seek bar has been found, and a missing extra
                    // counts as position 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.syleren.enginecarsound.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.syleren.enginecarsound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.syleren.enginecarsound.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no-track string. Otherwise, while the
                    // service is stopped, the title is blanked unless it shows the no-track text,
                    // which matches the Stopped case above.
                    if (trackName == null || trackName.length() == 0) {
                        trackName = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackName = "";
                    }
                    setTitleText(trackName);
                } else if ("com.syleren.enginecarsound.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.syleren.enginecarsound.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.syleren.enginecarsound.extra.ERROR_MESSAGE");
                    // An error text replaces the title only when the broadcast carries one.
                    if (errorMessage != null) setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the state of the files and of playback, on
     * a background thread. The activity field must be set before execute(), as cacheConnection
     * does. The task returns true when it changed any entry, so that the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        Audio70349 activity;
        @Override protected final Boolean doInBackground(Object... params) {
            boolean updated;
            // With no playlist, or with the cache service not yet bound, nothing is checked and
            // the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean canCache = NetworkChecker.canCache();
                boolean canDownload = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.none() stands in for
                    // the current item, so no row of this list counts as current.
                    boolean forCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled() on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // a downloaded entry whose file can no longer be used is marked as not downloaded
                                if (cacheItem.isDownloaded() && !(canCache && activity.isCachedFileAvailable(fromUri))) {
                                    activity.cacheService.setAvailable(fromUri, false);
                                    updated = true;
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // A queued entry is downloaded only while the network allows it,
                                // and never for a non-cacheable item or a live stream. The call is
                                // the same one the plain download menu item makes, not the
                                // download-and-play one.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.getType().isLiveStream()) {
                                        activity.cacheService.downloadFile(item.getUri(), false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!forCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's status is taken from the service: while playing,
                            // STREAMING or PLAYING depending on isStreaming(); while paused,
                            // PAUSED. In any other state it is left unchanged.
                            if (forCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only file availability is checked, because
                    // there is no current item to mark.
                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.getUri();
                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).isDownloaded()
                                    && !(canCache && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setAvailable(fromUri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return updated;
        }
        /**
         * Runs on the UI thread and redraws the list only when the task changed something and was
         * not cancelled.
         */
        @Override protected final void onPostExecute(Boolean result) {
            boolean updated = result;
            if (!isCancelled() && updated) {
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
        @Override protected final void onCancelled() { }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio70349 activity;
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the playlist the manager
     * holds, NOT_LOADED starts an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below. It is true when the
                // service has no playlist or holds the same playlist as the one about to be
                // replaced.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences, not from the loaded playlist, so the user's
                // saved choice overrides whatever was stored with the playlist.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // The manager passes the playlist through its static holder, not through the
                // intent.
                Playlist loadedPlaylist = Audio70349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(newRepeatMode);
                    playlist.setShuffleMode(newShuffleMode);
                    // Called after the field is replaced, so inside syncServicePlaylist
                    // this.playlist and its argument are the same object.
                    syncServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again here. The EXPANDED branch does not save,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blink, so a paused playback of this
                    // playlist needs it restarted here.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    // Resumes a track info fetch that was left waiting while this playlist was
                    // still being loaded.
                    startWaitingTrackInfo();
                }
            }
            else if ("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is built anew from the resource arrays.
                expandPlaylist();
            }
            else if ("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio70349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(newRepeatMode);
                    playlist.setShuffleMode(newShuffleMode);
                    syncServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.notifyPlaylistChanged();
                    }
                    startWaitingTrackInfo();
                }
                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // always stops.
                hideRefreshProgress();
            }
            else if ("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.syleren.enginecarsound.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name the PlaylistStatus
                    // enum lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        // Only an expansion error changes the screen, by stopping the spinner.
                        // Other errors are ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's two results. Neither action changes this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.syleren.enginecarsound.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * -1 means the theme has not been resolved yet. onCreate resolves it once per instance.
     */
    int themeId = -1;
    private static boolean autoStart = true;
    private Playlist playlist;
    /**
     * Replaced in every onStart by the default play mode from the podcast preferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    private AudioService audioService;
    private CacheStore cacheBinding;
    /**
     * Set when the cache service connects. onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The running cache reconciliation. It is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created once and reused by showToast, so each new message replaces the text of the same
     * toast.
     */
    private Toast toast = null;
    /**
     * serviceBound becomes true on connection. bindRequested becomes true as soon as bindService
     * is called. Together they stop onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Menu feature switches. Each is checked both when the context menu is built and when an item
     * is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so the time is shown on one tick and hidden on the
            // next.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position once a second and reposts itself only while the
     * service is playing, so polling ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar keeps the update on the UI thread. The loop
                        // also ends once onStop has cleared the seekBar reference.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The last text given to setTitleText. It is saved with the instance state and compared with
     * the no-track text to decide whether a stop blanks the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageView backgroundImage;
    private boolean retainedConfig;
    /**
     * Whether the refresh action stays in the options menu. It is true for playlists the manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * Records that the spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts it later.
     */
    private boolean startProgressPending;
    private boolean playlistExpandable;
    /**
     * Added to list positions to turn them into playlist indices, in clicks and in both context
     * menu methods.
     */
    private int listOffset;
    private static ActionBarUtils.IconLookup actionBarIcons = new ActionBarUtils.IconLookup();
    /**
     * The display rotation when the activity was created, or -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * Gives newPlaylist to the playback service while keeping the track it is playing. It returns
     * early when the service plays an unrelated playlist, so that playback is not replaced.
     * Otherwise it finds the playing item in newPlaylist, first by the service's index, then by
     * item, then by URI. Example: the service plays its index 3, which newPlaylist holds at index
     * 5, so newPlaylist.setCurrentIndex(5) is called.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // The index search runs only when the service's playlist is not the same as
            // this.playlist. When they match, only the player state is copied.
            if (!servicePlaylist.sameAs(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only while it points at the item the service
                // reports as current. Otherwise the item is looked up in newPlaylist.
                if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        currentIndex = newPlaylist.indexOf(playingItem);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(playingItem.getUri());
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.setPlayerState(audioService.getState());
        }
        // Also reached when the service had no playlist, which gives it newPlaylist as it is.
        audioService.setPlaylist(newPlaylist);
        audioService.notifyPlaylistChanged();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for it. The background cache task calls this.
     */
    private boolean isCachedFileAvailable(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0 && new File(cacheService.getPath(fromUri)).exists();
    }

    /**
     * Builds the screen and decides where the playlist comes from. The playlist is either
     * requested from the manager when it can be expanded, built from resource arrays when it
     * cannot, or left to arrive by broadcast while the manager is already busy with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView nowPlayingText = (TextView) inflatedView.findViewById(R.id.track_title);
                if (nowPlayingText != null) {
                    try {
                        // The try lets a color that does not parse leave the default text color.
                        nowPlayingText.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) { }
                }
            }
        }
        // Every control registers this activity as its click listener, so all clicks go through
        // onClick.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) shuffleBox.setOnClickListener(this);
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) repeatBox.setOnClickListener(this);
        if (themeId == -1) themeId = ActionBarUtils.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarUtils.setHomeButton(actionBar, false, actionBarIcons.find(this, "button_grid"));
            ActionBarUtils.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
        registerForContextMenu(lv);
        boolean restoreLastTrackInfo = false;
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio70349_background_image);
        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        // After recreation, the track info state, title and menu flags are read back. A saved
        // "GettingTrackInfo" item means a fetch was running and must start again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) restoreLastTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-start stays off, so neither refreshListAdapter nor the service connection starts
        // track 0.
        restorePending = false;
        if (!Audio70349_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition records whether the playlist can be expanded,
            // and that decides which branch runs.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio70349_track_types, R.array.Audio70349_track_files)) {
                needRefreshAction = true;
                // With the info dialog open or a fetch pending, the maximum age passed is 0.
                // Otherwise it is 86400000 ms, which is 24 hours.
                long maxAgeMillisecs = showingTrackInfo || restoreLastTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The playlist is built at once from the resource arrays, with the modes read from
                // preferences.
                playlist = new Playlist.Builder(this)
                    .setId("Audio70349/playlist_492414_325493_70349")
                    .addTracks(this, R.array.Audio70349_track_files, R.array.Audio70349_track_titles, R.array.Audio70349_track_descriptions, R.array.Audio70349_track_types)
                    .setLoadMode(Playlist.LoadMode.AUTOMATIC)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                refreshListAdapter(lv);
            }
        } else {
            // While the manager is busy the playlist field stays null until its broadcast arrives.
            // The flags are only worked out again on a fresh start, because a restored state
            // already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio70349_track_types, R.array.Audio70349_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner shows only when the manager is expanding, not when it is loading.
            if (Audio70349_PlaylistManager.isExpanding(this)) showRefreshProgress();
        }
        // The volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this);
        ActivityLogger.logActivity(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a repeated
     * onStart neither binds nor registers twice. It ends with a UI refresh from whatever the
     * service already reports.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ActionBarUtils.updateTheme(getSupportActionBar(), themeId);
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The playback service is bound with a START action and player type 0, the same type
            // the play button sends.
            Intent serviceIntent = new Intent("com.syleren.enginecarsound.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.syleren.enginecarsound.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syleren.enginecarsound.broadcast.STATE_CHANGED");
            filter.addAction("com.syleren.enginecarsound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syleren.enginecarsound.broadcast.POSITION_CHANGED");
            filter.addAction("com.syleren.enginecarsound.broadcast.TRACK_CHANGED");
            filter.addAction("com.syleren.enginecarsound.broadcast.ERROR");
            // The filters add the default category, so broadcasts sent with that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syleren.enginecarsound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syleren.enginecarsound.Audio70349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Runs only for an expandable playlist, and acts on the manager's state while the screen was
     * away. After an expansion it expands again, and after a save it reloads with the 24-hour
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio70349_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A list scroll state kept by onSaveInstanceState or onRestoreInstanceState is applied once
     * and then dropped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Scroll position, player state and current track are written to preferences each time the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Undoes onStart. It saves the playlist unless the manager is already saving or expanding it,
     * cancels the cache task, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio70349_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // Unbinds even when the connection was only requested, matching the bindService call
            // made in onStart or playTrackAt.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, so the binding is released even before it connects.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar references are dropped. With titleView null, the next
        // updatePlaybackUi sets the title again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    /**
     * Cancels a running track info fetch and drops the background image drawables, so the image is
     * not held after the activity goes.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause resets the flag.
        retainedConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the list scroll, the track info fields and the menu flags. The onCreate branch and
     * onRestoreInstanceState read them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume can apply it when the activity was
        // not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The scroll offset is read only while the info dialog shows, and the assignment
                // keeps the field in step with the saved value.
                outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollview.getScrollY());
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with this screen's id and modes goes into the manager's static holder first. The
     * manager answers with EXPANDED or ERROR, and PlaylistManagerReceiver handles both.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.syleren.enginecarsound.Audio70349.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio70349_PlaylistManager.class);
        Playlist expandingPlaylist = new Playlist.Builder(this)
            .setId("Audio70349/playlist_492414_325493_70349")
            .setLoadMode(Playlist.LoadMode.AUTOMATIC)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (expandingPlaylist != null) {
            // The manager reads this empty playlist from its static holder, so it must be stored
            // before the service starts.
            Audio70349_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio70349_track_files);
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio70349_track_titles);
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio70349_track_descriptions);
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio70349_track_types);
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", "Audio70349_playlist.json");
            // Asks the manager to save once it has expanded, which is why the EXPANDED branch of
            // the receiver does not save.
            expandIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            // When the builder gives no playlist, the user is told, and the list shows whatever
            // playlist it has now.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Creates the list adapter on first use, or points the existing one at the current playlist.
     * It then restores the scroll position that saveListPosition stored. When restorePending is
     * set it may also start track 0.
     */
    private void refreshListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio70349));
            else {
                PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
                if (pAdapter != null) pAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // setSelectionFromTop puts item listIndex listTop pixels from the top, which
                // reverses saveListPosition.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (restorePending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Auto-start happens only when the service is stopped, or paused on a different
                // playlist. A paused playback of this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Makes index current, gives the whole playlist to the playback service and starts it with
     * that index. It does nothing unless the adapter has an item at index and the service is
     * known.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        // The adapter must already be set, since index is used as an adapter position.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setCaching(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.syleren.enginecarsound.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Clearing titleView makes the next updatePlaybackUi write the new track's title.
                titleView = null;
                // audioService can still be set after onServiceDisconnected cleared serviceBound.
                // The start intent is then reused to bind again.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else updatePlaybackUi();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position plus listOffset gives the playlist index. A negative index is ignored.
        int index = listOffset + position;
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Applies the repeat mode to the service and to the playlist, updates the indicator, and
     * stores the mode name under REPEAT_MODE, where getRepeatMode reads it. The toast appears only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.syleren.enginecarsound.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator and stores the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.setShuffleMode(mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one. When both fields hold the same object, the shuffle above already applied
                // and a second shuffle is skipped.
                boolean shuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.syleren.enginecarsound.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Reads the stored repeat mode, which defaults to OFF. valueOf never returns null and throws
     * for a stored name the enum lacks, so the fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.syleren.enginecarsound.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) repeatMode = playlist.getRepeatMode();
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.syleren.enginecarsound.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.getShuffleMode();
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset. Example: row 7 first on screen, scrolled 12
     * px past the top, gives listIndex 7 and listTop -12. These go to this activity's own
     * preferences, not the shared file that holds the modes.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int listTop = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share provider gets an intent built from the state at menu creation. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Checks the submenu entries that match the stored modes, each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem optionItem = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) optionItem = modeMenu.findItem(R.id.shuffle_mode_off);
                else optionItem = modeMenu.findItem(R.id.shuffle_mode_on);
                if (optionItem != null) optionItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem optionItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        optionItem = modeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        optionItem = modeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        optionItem = modeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (optionItem != null) optionItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. The shuffle items, and the repeat items when there is no playlist,
     * leave handled false. Those fall through to ActionBarUtils.handleMenuItem and then to the
     * superclass, after the mode has already been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // There is no jump to the current track; the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        if (!handled && !ActionBarUtils.handleMenuItem(this, item)) return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * True when the playback service is known and its playlist is the same playlist as this
     * screen's. The receivers, the prev/next buttons and the seek bar all use it to decide whether
     * playback concerns this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the context menu for a row. Each item carries the row's list position as its id and
     * the action as its group, and onContextItemSelected adds listOffset back.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only when the device has a phone, or when no
                // telephony service is returned.
                if (ringtoneMenuEnabled && hasPhoneService()) menu.add(AUDIO_CONTEXT_MENU_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled) menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled) menu.add(AUDIO_CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled) menu.add(AUDIO_CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the list position. Items with id -1, and
     * unknown groups, go to the superclass. Every known group counts as handled even when its
     * guard did nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int position = listOffset + id;
            switch (item.getGroupId()) {
                case AUDIO_CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_CONTEXT_MENU_PLAY:
                    playTrackAt(position);
                    break;
                case AUDIO_CONTEXT_MENU_START:
                    playTrackAt(position);
                    break;
                case AUDIO_CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeTrack(audioItem);
                                // A track with no description is shared as listening to the app
                                // title.
                                if (text.length() == 0) text = getString(R.string.listening_to, ActionBarUtils.getAppTitle(this, themeId));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case AUDIO_CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case AUDIO_CONTEXT_MENU_PAUSE:
                    // Pause is sent only when the chosen row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.notifyPlaylistChanged();
                            audioService.setCaching(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                // Live streams are skipped. A cacheable item is downloaded through the bound cache
                // service, or by an intent when it is not bound, and the intent's AUTOPLAY flag
                // matches the second boolean passed to downloadFile.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.getType().isLiveStream()) {
                            } else if (audioItem.isCacheable()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.getUri(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.syleren.enginecarsound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syleren.enginecarsound.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.syleren.enginecarsound.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.getType().isLiveStream()) {
                            } else if (audioItem.isCacheable()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.getUri(), false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.syleren.enginecarsound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.syleren.enginecarsound.extra.FROM_URI", audioItem.getUri());
                                    downloadIntent.putExtra("com.syleren.enginecarsound.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        boolean isCurrentTrack = isServicePlaylist && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.notifyPlaylistChanged();
                            audioService.setCaching(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only remembers the item and shows the progress dialog.
                            // onPrepareDialog for that dialog starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // For the track now playing, the service seeks to 0 and the cached progress is
                // reset. For any other row only the cached progress is reset, and the list is
                // redrawn only when the cache service was bound to do it.
                case AUDIO_CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (isServicePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.notifyPlaylistChanged();
                            audioService.setCaching(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            boolean success = false;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                success = true;
                            }
                            if (success) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.syleren.enginecarsound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.syleren.enginecarsound.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Context menu group ids. Each value is distinct, which is what lets onContextItemSelected
     * tell the actions apart.
     */
    private static final int
        AUDIO_CONTEXT_MENU_RINGTONE = 1,
        AUDIO_CONTEXT_MENU_PLAY = 14,
        AUDIO_CONTEXT_MENU_START = 15,
        AUDIO_CONTEXT_MENU_NOTIFICATION = 2,
        AUDIO_CONTEXT_MENU_STOP = 17,
        AUDIO_CONTEXT_MENU_TRACK_INFO = 6,
        AUDIO_CONTEXT_MENU_SHARE = 4,
        AUDIO_CONTEXT_MENU_ALARM = 3,
        AUDIO_CONTEXT_MENU_PAUSE = 16,
        AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
        AUDIO_CONTEXT_MENU_RESET_POSITION = 18,
        AUDIO_CONTEXT_MENU_DOWNLOAD = 12,
        AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
        AUDIO_CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog.
     */
    static final int
        DIALOG_MESSAGE = 0,
        DIALOG_TRACK_INFO = 2,
        DIALOG_GET_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched, or is waiting for the playlist to load. It is saved as
     * "GettingTrackInfo" and cleared once info arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Creates the managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it. Its OK button and cancel both clear showingTrackInfo, so it is
     * not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_MESSAGE:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                    .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, or the fetch waiting for
                        // the playlist, and discards the dialog, so its listener never fires.
                        if (trackInfoLoader != null || pendingTrackInfoItem != null) {
                            cancelTrackInfoTask(Audio70349.this);
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the fetch for the progress
     * dialog. In the info dialog, each optional field's heading, rule and text show only when the
     * value is non-empty, and are otherwise all hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
                    else titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll waits for a posted run, after layout, so the saved offset
                            // is applied to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Preparing this dialog is what starts the fetch. A managed dialog that is restored
            // after recreation is prepared again, so the fetch restarts for the
            // pendingTrackInfoItem that onCreate read back from "GettingTrackInfo". An asset's path
            // needs the playlist's folder, so while the recreated screen's playlist is still loading
            // the fetch waits, and the playlist manager's receiver shows the dialog anew.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null && item.isAsset() && playlist == null) return;
            if (item != null) {
                // Live streams are queried by URI through LiveStreamInfoTask. Other items go
                // through the file or remote branch below.
                if (item.getType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year, String shoutcast, String description) {
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            // When the fetched title is empty, the item's own title is used.
                            // Clearing the loader and item first marks the fetch finished before
                            // the info dialog replaces the progress dialog.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                    trackInfoLoader = task;
                    task.execute(new String[] { item.getUri() });
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year, String shoutcast, String description) {
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.getTitle();
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = shoutcast;
                            trackInfoDescription = description;
                            trackInfoScrollY = 0;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened from the APK by path, with the playlist's folder prefixed
                    // when it is non-empty. Example: folder "sounds" and URI "idle.mp3" give
                    // "sounds/idle.mp3".
                    if (item.isAsset()) {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoLoader = task;
                        try {
                            String filename = item.getUri();
                            String folder = playlist.getFolder();
                            String path = filename;
                            if (folder != null && !"".equals(folder)) path = folder + "/" + filename;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Whether the info dialog is open. It is saved with the instance state, so a recreated screen
     * shows it again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The info dialog's scroll offset, captured in onSaveInstanceState and reset to 0 for newly
     * fetched info.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoPath;
    /**
     * Non-null while a fetch runs. Both listeners clear it on completion, and cancelTrackInfoTask
     * clears it on cancel.
     */
    TrackInfoLoader trackInfoLoader;

    /** Starts, in a new progress dialog, a track info fetch that waited for the playlist. */
    private void startWaitingTrackInfo() {
        if (pendingTrackInfoItem != null && trackInfoLoader == null) {
            // The old dialog instance is removed first, so a newly created one is shown and
            // prepared, which starts the fetch.
            removeDialog(DIALOG_GET_TRACK_INFO);
            showDialog(DIALOG_GET_TRACK_INFO);
        }
    }

    /** Stops a running track info fetch, so its listener never fires, and forgets its item. */
    static void cancelTrackInfoTask(Audio70349 activity) {
        if (activity.trackInfoLoader != null) activity.trackInfoLoader.cancel(true);
        activity.trackInfoLoader = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Makes the trackInfo fields the info dialog's current info, shown from the top. */
    static void applyTrackInfo(Audio70349 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Shows the trackInfo fields in the info dialog if it is open (showDialog prepares it again). */
    static void updateTrackInfoViews(Audio70349 activity) {
        // showDialog is called only while the dialog's view is actually on screen, so a closed
        // dialog is not reopened.
        if (activity.showingTrackInfo && activity.trackInfoView != null && activity.trackInfoView.isShown()) {
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no telephony service is returned or the phone type is not NONE. Ringtone actions
     * use it.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When true, the next adapter refresh or service connection starts track 0 and then clears it.
     * onCreate sets it to false.
     */
    private boolean restorePending;
    /**
     * On connection the service is stored and the UI is refreshed from it. The connection then
     * either adopts the service's playlist or gives the service this one.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service's non-empty playlist matches this one, the service's object
                    // is adopted, so both sides share one instance and its order and current
                    // track.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.notifyPlaylistChanged();
                        audioService.setCaching(false);
                        PlaylistAdapter pAdapter = (PlaylistAdapter) getListAdapter();
                        if (pAdapter != null) pAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist, or an empty one, gets this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    audioService.setCaching(false);
                }
                if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at this screen's cache file, and the
     * reconciliation task then runs against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheBound = true;
            cacheService.selectFile("Audio70349_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio70349.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Asks SetRingtoneService to use the track as a ringtone, notification or alarm sound. This
     * needs mounted external storage, a valid non-live-stream item and, for ringtones, a phone.
     * Every failed check shows a message instead, and the result comes back as a broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.syleren.enginecarsound.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeText = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name. Any other type throws
     * IllegalArgumentException; setAsRingtone only passes the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        String typeText = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeText;
    }

    /**
     * Builds a plain-text share. When the service has a track, the text is its now-playing text
     * plus the URI if the item allows it. Otherwise it describes the playlist's current item, and
     * when both give nothing it uses the app title.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            // The now-playing text is skipped when it is empty or equals the no-track text.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.getUri();
                }
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                // describeTrack already wraps its result in the listening_to string.
                text = describeTrack(currentItem);
            }
        }
        if (text.length() == 0) text = getString(R.string.listening_to, ActionBarUtils.getAppTitle(this, themeId));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. Example: title "Idle", artist
     * "Band", album "Live", no year gives "Idle (Band, Live)". With no title, the URI is used
     * alone, without details. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            // With no title the URI alone is used, and no details or second URI are added.
            if (text == null || text.length() <= 0) {
                String fromUri = item.getUri();
                if (fromUri != null && fromUri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            } else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) text += ", " + year;
                        } else {
                            if (hasYear) text += year;
                        }
                    }
                    text += ")";
                }
                // The URI is appended only when the item allows sharing it. Example: "Idle (Band,
                // Live)" plus a space and the URI.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.getUri();
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go to
     * the service only when it is playing this playlist, and otherwise just move the local current
     * index. The shuffle box toggles the shuffle mode, and the repeat box cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing play
                    // switches playback to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent, or 0 when there is no playlist.
                    startIntent.putExtra("com.syleren.enginecarsound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.syleren.enginecarsound.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Without playback of this list, previous and next only move the
                        // highlighted current track, and the rows are redrawn to show it.
                        playlist.previous();
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.Trigger.MANUAL);
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null when the refresh item was removed from the menu or the menu has not been built yet.
     * Spinner requests are then deferred through startProgressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Shows the spinner in the refresh item, or records the request so onCreateOptionsMenu can
     * show it once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
        startProgressPending = false;
    }

    /**
     * Refreshes the seek bar, title, times and buttons from the service. The seek bar is enabled
     * only while the service plays this playlist, and the title is rewritten only when titleView
     * has been cleared. The method also starts the one-second progress polling when the service is
     * playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions from the service
                    // map onto it directly.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTitleText(nowPlaying);
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (totalDuration != -1) setTotalTimeText(TimeFormatter.format(totalDuration));
                    else setTotalTimeText("0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is playing. The time text
                // follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.syleren.enginecarsound.Audio70349.PlaylistManager.action.LOAD", null, this, Audio70349_PlaylistManager.class);
        loadIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", "Audio70349_playlist.json");
        loadIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static holder before the save is started,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.syleren.enginecarsound.Audio70349.PlaylistManager.action.SAVE", null, this, Audio70349_PlaylistManager.class);
        saveIntent.putExtra("com.syleren.enginecarsound.PlaylistManager.extra.FILENAME", "Audio70349_playlist.json");
        Audio70349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The pause button shows only when showPause is true and the service is playing this playlist,
     * and the play button shows otherwise. So exactly one of the two is visible once both views
     * are found.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean isServicePlaylistPlaying = showPause && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isServicePlaylistPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isServicePlaylistPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Any mode besides SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Modes without their own icon show the repeat-off icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and then cached. The text is dropped when the layout has no such
     * view.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)  totalTimeView.setText(totalTimeText);
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)  currentTimeView.setText(currentTimeText);
    }

    /**
     * Null until a title is shown, and cleared again in onStop and playTrackAt. updatePlaybackUi
     * writes the title only while it is null.
     */
    private TextView titleView;

    /**
     * statusText is updated even when the title view is missing, so the text survives into saved
     * state.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(titleText);
    }

    /**
     * The list's scroll state, held from onSaveInstanceState or onRestoreInstanceState until
     * onResume applies it.
     */
    private Parcelable listState;

}
