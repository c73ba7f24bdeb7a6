/*
 * Drives the playback screen of Audio70349 against the AudioService that AppHost binds, and checks
 * that the service state and the views agree. Each helper performs one user action: a row click, a
 * button tap, an options item, or moving the main looper clock forward. Each then calls host.run()
 * before any assertion. assertPlaying and assertModes group the checks that must agree across
 * service, views, saved preferences and toasts.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The music controls of Audio70349 driving the AudioService it binds, and following it back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private AppHost host;
    private Audio70349 activity;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.start();
        // The same service instance is queried throughout, so its state can be compared with what
        // the activity shows.
        service = host.service(AudioService.class);
    }

    @Test
    public void tappedRowPlaysAndTheControlsActOnTheService() {
        // Row 1 is Revving. Its total of 0:03 puts AppHost.TRACK_MS between 3000 and 3999 ms,
        // since leftover milliseconds are dropped.
        row(1);
        assertPlaying("Revving");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:03", text(R.id.time_total));
        // Advancing one second moves the bar at least 1000 and the elapsed label to 0:01.
        playFor(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        // Read right after pausing, so an unchanged value a second later shows the clock no longer
        // moves it.
        int pausedAt = service.getPosition();
        playFor(1000);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(pausedAt, service.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        tap(R.id.play);
        assertPlaying("Revving");
        assertTrue("resumed where it paused", service.getPosition() >= pausedAt);

        // Next and previous step one row: Revving to Starter and back.
        tap(R.id.next);
        assertPlaying("Starter");
        tap(R.id.prev);
        assertPlaying("Revving");

        // Calls the listener with fromUser true, as a drag would, so the service seeks to 2000 ms
        // and the label reads 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, seekBar.getProgress());
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));

        // Stop from the menu resets the bar and elapsed time to zero and brings the play button
        // back.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatBoxesAndMenusSetTheModes() {
        // Tapping each indicator box turns its mode on, with an icon, a saved value and a toast:
        // shuffle to SHUFFLE, repeat to ONE_TRACK.
        tap(R.id.indicator_shuffle_box);
        assertModes("SHUFFLE", R.drawable.ic_indicator_shuffle_on, R.id.indicator_shuffle, "Shuffle is on");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_repeat_box);
        assertModes("ONE_TRACK", R.drawable.ic_indicator_repeat_one, R.id.indicator_repeat, "Repeating the current sound");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // Menu items set the modes directly; no toast is checked for them, hence null.
        menu(R.id.shuffle_mode_off);
        assertModes("SEQUENTIAL", R.drawable.ic_indicator_shuffle_off, R.id.indicator_shuffle, null);
        menu(R.id.repeat_mode_all);
        assertModes("ALL_TRACKS", R.drawable.ic_indicator_repeat_all, R.id.indicator_repeat, null);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void repeatModeDecidesWhatPlaysWhenATrackEnds() {
        int last = activity.getListAdapter().getCount() - 1;
        // ONE_TRACK: a track length plus 500 ms later, Idle is playing again from under one second
        // in.
        menu(R.id.repeat_mode_single);
        row(0);
        playFor(AppHost.TRACK_MS + 500);
        assertPlaying("Idle");
        assertTrue("played again from the start", service.getPosition() < 1000);

        // ALL_TRACKS: the last row wraps around to row 0, Idle.
        menu(R.id.repeat_mode_all);
        row(last);
        playFor(AppHost.TRACK_MS);
        assertPlaying("Idle");

        // Repeat off: the second-to-last row moves on to the last, and the end of the last leaves
        // the service Stopped.
        menu(R.id.repeat_mode_off);
        row(last - 1);
        playFor(AppHost.TRACK_MS);
        assertEquals(last, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(AppHost.TRACK_MS);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackThatCannotBeOpenedStopsAndShowsTheError() {
        // A one-track playlist whose asset cannot be opened, keeping the current playlist's id.
        Playlist broken = new Playlist.Builder(activity).setId(service.getPlaylist().getId())
                .setTracks(Collections.singletonList(new AudioItem(AudioItem.Type.ASSET, "missing.ogg", "Missing", "")))
                .build();
        service.setPlaylist(broken);
        // Plays track index 0 through the service's play action, then runs the pending work.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.syleren.enginecarsound.extra.TRACK_INDEX", 0));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        // Milliseconds are truncated, so 65 999 ms shows as 1:05. 3 725 000 ms is 3725 s, which is
        // 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));
    }

    /**
     * The service state, the now-playing text, the title view and the play/pause swap must all
     * agree.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private void assertModes(String saved, int icon, int indicator, String toast) {
        // Shuffle is saved under PLAYLIST_MODE and repeat under REPEAT_MODE, in the preferences
        // file named below.
        String key = indicator == R.id.indicator_shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE";
        Context app = host.app;
        assertEquals(saved, app.getSharedPreferences("com.syleren.enginecarsound.AudioActivity", 0).getString(key, null));
        ImageView view = (ImageView) activity.findViewById(indicator);
        // Compares the resource the drawable was created from, not its pixels.
        assertEquals(icon, shadowOf(view.getDrawable()).getCreatedFromResId());
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void row(int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        host.run();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        host.run();
    }

    private void playFor(long ms) {
        // Moves the main looper clock forward by ms, running delayed work due in that span, as if
        // the track played that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
