/*
 * Exercises both playlist manager services through the intents they accept and the broadcasts they
 * send. Requests are built from prefix() and the X extras and handed to AppHost.deliver. Results
 * come back through the managers' static playlist and status accessors, and through events(),
 * which turns recorded broadcasts into short strings and clears them. The first two tests follow
 * the activity's own start and refresh. The rest repeat each case for both managers: save and load
 * round trips, failures, expanding with and without saving, and cancelling.
 */
package com.syleren.enginecarsound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key both managers read or send, such as X + FILENAME.
     */
    private static final String X = "com.syleren.enginecarsound.PlaylistManager.extra.";
    /**
     * Equals prefix(Audio70349_PlaylistManager.class), the manager the activity uses.
     */
    private static final String APP = "com.syleren.enginecarsound.Audio70349.PlaylistManager";
    /**
     * Titles the activity lists after expanding its resources, in order.
     */
    private static final List<String> ROWS = Arrays.asList("Idle", "Revving", "Starter", "V8 rumble", "Backfire", "Diesel", "Turbo");
    private final AppHost host = new AppHost();

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheSavedList() {
        Audio70349 a = host.start();
        // The first start finds no saved file, expands from resources, and writes
        // Audio70349_playlist.json.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events(APP));
        assertEquals(ROWS, rows(a));
        assertTrue(host.app.getFileStreamPath("Audio70349_playlist.json").exists());

        // The next events() call spans the teardown of a and the start of b, so it sees a save
        // first, then the load of the saved file.
        host.controller.pause().stop().destroy();
        Audio70349 b = host.start();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), events(APP));
        assertEquals(ROWS, rows(b));
        // a tap makes the row the current track, which the row marks
        shadowOf(b.getListView()).performItemClick(2);
        ListAdapter adapter = b.getListAdapter();
        // Only the tapped row shows its current-track marker; row 1's marker is INVISIBLE, which
        // keeps its layout space.
        assertEquals(View.VISIBLE, adapter.getView(2, null, b.getListView()).findViewById(R.id.row_current).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getView(1, null, b.getListView()).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Audio70349 a = host.start();
        // Clears the start-up broadcasts so that only the refresh's events are compared.
        events(APP);
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0));
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events(APP));
        assertEquals(ROWS, rows(a));
    }

    @Test
    public void eachManagerSavesAndLoads() throws Exception {
        for (Class<? extends Service> m : Arrays.asList(Audio70349_PlaylistManager.class, Audio70051_PlaylistManager.class)) {
            // Non-default modes and index 3, so the round trip shows that each of them is saved.
            Playlist p = fromResources();
            p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
            p.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
            p.setCurrentIndex(3);
            setPlaylist(m, p);
            send(m, "SAVE", "p.json");
            send(m, "LOAD", "p.json");
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events(prefix(m)));
            Playlist loaded = getPlaylist(m);
            // The loaded playlist is a new object with equal content, checked both by sameAs and
            // by the full describe() text.
            assertNotSame(p, loaded);
            assertTrue(loaded.sameAs(p));
            assertEquals(PlaylistTest.describe(p), PlaylistTest.describe(loaded));
            assertEquals(PlaylistStatus.FRESH, status(m));

            // Timestamp two days back (2 × 86 400 000 ms), which the load below reports as STALE.
            setPlaylist(m, new Playlist.Builder("A/old", "Old").setTimestamp(System.currentTimeMillis() - 2 * 86400000L).build());
            send(m, "SAVE", "old.json");
            // Not valid JSON, so loading this file fails while parsing.
            try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
                out.write("{ not json".getBytes("UTF-8"));
            }
            send(m, "LOAD", "old.json");
            send(m, "LOAD", "missing.json");
            send(m, "LOAD", "bad.json");
            send(m, "LOAD", "");
            // None of the failed loads replaced the current playlist.
            assertEquals("A/old", getPlaylist(m).getId());
            setPlaylist(m, null);
            send(m, "SAVE", "p.json");
            // Stale, missing and unreadable files give PLAYLIST_NOT_LOADED broadcasts; an empty
            // filename and saving a null playlist give ERROR broadcasts.
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND",
                    "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), events(prefix(m)));
        }
    }

    @Test
    public void eachManagerExpandsWithAndWithoutSaving() {
        // 70349 hands the original's attributes (and with them the app's assets) to the builder,
        // so "more" becomes its three sounds; 70051 does not, and keeps the entry as one track.
        int[] sizes = {7, 5};
        // Index into sizes, kept in step with the loop.
        int k = 0;
        for (Class<? extends Service> m : Arrays.asList(Audio70349_PlaylistManager.class, Audio70051_PlaylistManager.class)) {
            // Expanding with no playlist set reports ERROR_EXPANDING.
            setPlaylist(m, null);
            host.deliver(expand(m, "e.json", true), true);
            setPlaylist(m, new Playlist.Builder(host.app).setId("Audio70349/p").build());
            // Without saving, the status is EXPANDED and no file is written.
            host.deliver(expand(m, "e.json", false), true);
            assertEquals(PlaylistStatus.EXPANDED, status(m));
            assertFalse(host.app.getFileStreamPath("e.json").exists());
            assertEquals(sizes[k], getPlaylist(m).size());
            // With saving, EXPANDED is followed by SAVED and the file appears; it is deleted so
            // the next manager starts without it.
            host.deliver(expand(m, "e.json", true), true);
            assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events(prefix(m)));
            assertEquals(PlaylistStatus.SAVED, status(m));
            assertTrue(host.app.getFileStreamPath("e.json").delete());
            // Expansion keeps the playlist's id.
            assertEquals("Audio70349/p", getPlaylist(m).getId());
            // Item 4 is the first sound of the expanded entry for 70349, and the unexpanded entry
            // for 70051.
            assertEquals(k == 0 ? "more/backfire.ogg" : "more", getPlaylist(m).getItemUri(4));
            k++;
        }
    }

    @Test
    public void eachManagerCancelsWhatComesAfterTheCancel() {
        for (Class<? extends Service> m : Arrays.asList(Audio70349_PlaylistManager.class, Audio70051_PlaylistManager.class)) {
            Playlist p = fromResources();
            setPlaylist(m, p);
            send(m, "SAVE", "p.json");
            host.deliver(new Intent(prefix(m) + ".action.CANCEL", null, host.app, m), false);
            // The LOAD sent after the cancel ends as CANCELLED_LOADING.
            send(m, "LOAD", "p.json");
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
            // A second cancel does the same to the EXPAND that follows.
            host.deliver(new Intent(prefix(m) + ".action.CANCEL", null, host.app, m), false);
            host.deliver(expand(m, "e.json", true), true);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(m));
            // Cancelled requests come back as ERROR broadcasts carrying the cancelled status.
            assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"),
                    events(prefix(m)));
            // The same playlist object stays current, and the cancelled expand wrote no file.
            assertSame(p, getPlaylist(m));
            assertFalse(host.app.getFileStreamPath("e.json").exists());
        }
    }

    private Playlist fromResources() {
        return new Playlist.Builder(host.app).setId("Audio70349/t").setOwner("test")
                .addTracks(host.app, R.array.Audio70349_track_files, R.array.Audio70349_track_titles,
                        R.array.Audio70349_track_descriptions, R.array.Audio70349_track_types).build();
    }

    private static String prefix(Class<?> m) {
        // Turns the class name into the action prefix: Audio70051_PlaylistManager becomes
        // com.syleren.enginecarsound.Audio70051.PlaylistManager.
        return "com.syleren.enginecarsound." + m.getSimpleName().replace('_', '.');
    }

    private void send(Class<? extends Service> m, String verb, String filename) {
        // Action is prefix + .action. + verb, with the filename extra; used for SAVE and LOAD.
        host.deliver(new Intent(prefix(m) + ".action." + verb, null, host.app, m).putExtra(X + "FILENAME", filename), true);
    }

    private Intent expand(Class<? extends Service> m, String filename, boolean save) {
        // Names the four track array resources, the target file, and whether to save after
        // expanding.
        return new Intent(prefix(m) + ".action.EXPAND", null, host.app, m)
                .putExtra(X + "FILES_RES_ID", R.array.Audio70349_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio70349_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio70349_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio70349_track_types)
                .putExtra(X + "FILENAME", filename).putExtra(X + "SAVE_AFTER_EXPANDING", save);
    }

    private static void setPlaylist(Class<?> m, Playlist p) {
        // The two managers name their static accessors differently, so these helpers choose by
        // class.
        if (m == Audio70349_PlaylistManager.class) Audio70349_PlaylistManager.setCurrentPlaylist(p);
        else Audio70051_PlaylistManager.setPlaylist(p);
    }

    private static Playlist getPlaylist(Class<?> m) {
        return m == Audio70349_PlaylistManager.class ? Audio70349_PlaylistManager.getCurrentPlaylist() : Audio70051_PlaylistManager.getPlaylist();
    }

    private PlaylistStatus status(Class<?> m) {
        return m == Audio70349_PlaylistManager.class ? Audio70349_PlaylistManager.getStatus(host.app) : Audio70051_PlaylistManager.getStatus(host.app);
    }

    /** The manager's broadcasts since the last call, as "ACTION[:STATUS]". */
    private List<String> events(String prefix) {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            String action = i.getAction();
            if (action == null || !action.startsWith(prefix + ".broadcast.")) continue;
            String status = i.getStringExtra(X + "STATUS");
            // 11 is the length of .broadcast., so a PLAYLIST_NOT_LOADED broadcast with STATUS
            // NOT_FOUND becomes PLAYLIST_NOT_LOADED:NOT_FOUND, and one without a status keeps only
            // its action name.
            out.add(action.substring(prefix.length() + 11) + (status == null ? "" : ":" + status));
        }
        // Clearing makes each call return only the broadcasts sent since the previous call.
        shadowOf(host.app).clearBroadcastIntents();
        return out;
    }

    private static List<String> rows(Audio70349 a) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = a.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflates each row fresh and reads its title view.
            titles.add(((TextView) adapter.getView(i, null, a.getListView()).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
