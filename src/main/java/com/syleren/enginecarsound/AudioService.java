/*
 * Plays playlist tracks through one MediaPlayer. Started intents carry an action that
 * onStartCommand dispatches to play, pause, stop, previous or next. playTrack loads an asset or
 * URI and prepares it asynchronously, onPrepared starts it, and onCompletion asks the playlist for
 * the next index. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts STATE_CHANGED. Bound clients get a ServiceBinder and use the public getters, seekTo
 * and the playlist setters, and the service stops itself once it is stopped with no client bound.
 */
package com.syleren.enginecarsound;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer. Requests arrive as started intents (the
 * actions below); every change is broadcast with category DEFAULT for the screens to follow.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Stopped goes to Preparing after prepareAsync, then Playing in onPrepared, and toggles with
     * Paused; a stop or failure returns to Stopped.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Prefixes for the action, broadcast and extra names; for example, the pause action is ACTION
     * + "PAUSE".
     */
    private static final String ACTION = "com.syleren.enginecarsound.audio.action.";
    private static final String BROADCAST = "com.syleren.enginecarsound.broadcast.";
    private static final String EXTRA = "com.syleren.enginecarsound.extra.";

    /**
     * Created on the first playTrack, reset between tracks, and released only in onDestroy.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    /** The item the player holds; kept when the playlist object is replaced. */
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** True while remote items are played as they are cached, so they do not count as streams. */
    private boolean caching;
    private boolean bound;
    /**
     * Taken from each start intent, kept when the extra is absent, and echoed in every
     * STATE_CHANGED broadcast.
     */
    private int playerType;

    public String getPlayAction() { return ACTION + "PLAY"; }
    public String getPauseAction() { return ACTION + "PAUSE"; }
    public String getStopAction() { return ACTION + "STOP"; }
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }
    public String getNextAction() { return ACTION + "NEXT"; }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /** With no client left and nothing playing, the service ends itself. */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (state == State.Stopped) stopSelf();
        // Returning true makes the system call onRebind when a client binds again, which sets
        // bound back.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                // Missing index gives -1, which play() turns into track 0.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            } else if (getPauseAction().equals(action)) {
                // A pause during Preparing is ignored, because the player has not started yet.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.size() > 0) playTrack(playlist.previous());
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.size() > 0) playTrack(playlist.next(Playlist.Trigger.MANUAL));
            }
        }
        // stopSelf(startId) stops only if no newer start request has arrived, so a queued intent
        // still runs.
        if (state == State.Stopped && !bound) stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Resumes the paused track when it is the one asked for; otherwise starts the track. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        if (!playlist.isValidIndex(index)) index = 0;
        // Resume only when the asked-for item matches the held one; any other index restarts
        // through playTrack.
        if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Listeners are set once on the new player; later tracks reuse it after reset, which
        // returns it to idle so a new data source can be set.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isAsset()) {
                // Assets are read through a descriptor with offset and length, resolved against
                // the playlist's folder; MediaPlayer allows closing the descriptor as soon as
                // setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(Playlist.assetPath(playlist.getFolder(), item.getUri()));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.getUri());
            }
            // Returns at once; playback starts later in onPrepared.
            player.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            fail();
            return;
        }
        // The track broadcasts go out only after setup succeeded; failures leave through fail().
        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
    }

    private void stop() {
        if (player != null) player.reset();
        setState(State.Stopped);
    }

    private void fail() {
        stop();
        // The message uses currentItem's title, which is still set after stop().
        String message = getString(R.string.unable_to_play_track, getNowPlayingText());
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.setPlayerState(newState);
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare that completes after the state moved on, such as after a stop, does not start
        // playback.
        if (state != State.Preparing) return;
        mp.start();
        setState(State.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say; -1 means the end was reached. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The COMPLETION trigger lets the playlist apply its repeat and shuffle modes; -1 or no
        // playlist ends playback.
        int next = playlist != null ? playlist.next(Playlist.Trigger.COMPLETION) : -1;
        if (next == -1) stop();
        else playTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int position = getPosition();
        // No broadcast when the player is not prepared and getPosition gives -1.
        if (position != -1) sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    @Override
    public void onDestroy() {
        // A last STATE_CHANGED so screens see Stopped before the player is released.
        if (state != State.Stopped) setState(State.Stopped);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public State getState() { return state; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }

    public boolean isStreaming() {
        // A live stream counts even while caching; a remote file does not while caching is on.
        return isPlaying() && currentItem != null && !currentItem.isAsset() && !(caching && currentItem.isCacheable());
    }

    public boolean hasTrack() { return state != State.Stopped && currentItem != null; }
    public AudioItem getCurrentItem() { return currentItem; }
    public String getNowPlayingText() { return currentItem != null ? currentItem.getTitle() : ""; }

    private boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    /**
     * Position and duration are read only while Playing or Paused, when the player is prepared;
     * otherwise -1.
     */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public void seekTo(int ms) {
        if (isPrepared()) player.seekTo(ms);
    }

    public Playlist getPlaylist() { return playlist; }
    /**
     * Does not sync the player state; call notifyPlaylistChanged afterwards.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** Keeps the playlist's player state in step with the player after the playlist changed. */
    public void notifyPlaylistChanged() {
        if (playlist != null) playlist.setPlayerState(state);
    }

    public void setCaching(boolean caching) { this.caching = caching; }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Kept here too, so the mode survives when no playlist is set; getRepeatMode prefers the
        // playlist's.
        if (playlist != null) playlist.setRepeatMode(mode);
    }

    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.getRepeatMode() : repeatMode; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
