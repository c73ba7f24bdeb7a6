/*
 * Checks how Playlist's next() and previous() choose an index under each repeat mode and trigger.
 * Checks too that shuffle changes the order of play while leaving the track list and its indexes
 * alone. tracks() builds small playlists whose file, title and description names are the same.
 * describe() renders every field as one string, which PlaylistManagerTest uses to compare round
 * trips.
 */
package com.syleren.enginecarsound;

import static com.syleren.enginecarsound.Playlist.Trigger.COMPLETION;
import static com.syleren.enginecarsound.Playlist.Trigger.MANUAL;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Three tracks; the first completion yields index 0.
        Playlist p = tracks(3);
        assertEquals(0, p.next(COMPLETION));
        assertEquals(1, p.next(COMPLETION));
        assertEquals(2, p.next(COMPLETION));
        assertEquals(-1, p.next(COMPLETION)); // repeat off: the end of the list
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(MANUAL)); // a skip wraps
        assertEquals(2, p.previous());
        p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats index 2 on completion, but a manual skip still wraps from 2 to 0.
        assertEquals(2, p.next(COMPLETION));
        assertEquals(0, p.next(MANUAL));
        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps the end of the last track to 0; an empty list gives -1 even for a
        // manual skip.
        assertEquals(0, p.next(COMPLETION));
        assertEquals(-1, tracks(0).next(MANUAL));
    }

    @Test
    public void shuffleChangesThePlayOrderButNotTheIndexes() {
        Playlist p = tracks(8);
        List<AudioItem> before = new ArrayList<>(p.getTracks());
        p.setCurrentIndex(5);
        p.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);
        // Shuffling leaves getTracks() in list order.
        assertEquals(before, p.getTracks());
        Set<Integer> seen = new HashSet<>();
        // Eight manual skips from index 5 must visit eight distinct indexes.
        for (int i = 0; i < 8; i++) seen.add(p.next(MANUAL));
        assertEquals(8, seen.size()); // every track once, and the round ends where it began
        assertEquals(5, p.getCurrentIndex());
        // A new playlist built from p's id, name, settings, options and tracks, which then matches
        // p's shuffled order and state.
        Playlist copy = new Playlist.Builder(p.getId(), p.getName()).withSettings(p.getSettings())
                .withOptions(p.getOptions()).setTracks(p.getTracks()).build();
        assertTrue(copy.hasSameOrder(p));
        assertTrue(copy.sameAs(p));
        p.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL);
        // Back in SEQUENTIAL mode, play resumes in list order from index 5, and the copy no longer
        // matches.
        assertEquals(6, p.next(MANUAL)); // back in list order
        assertFalse(copy.sameAs(p));
    }

    private static Playlist tracks(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) files[i] = "sound" + i + ".ogg";
        String[] types = new String[n];
        Arrays.fill(types, "asset");
        return new Playlist.Builder("T/list", "List").addTracks(files, files, files, types).build();
    }

    /** All that a playlist holds, as text. */
    static String describe(Playlist p) {
        // Joins every field with |; the "" + prefixes turn non-string fields into text.
        return String.join("|", p.getId(), p.getName(), p.getFolder(), p.getOwner(), p.getDescription(),
                "" + p.getTimestamp(), "" + p.getVersion(), "" + p.getSettings().loadMode, "" + p.getShuffleMode(),
                "" + p.getRepeatMode(), "" + p.getCurrentIndex(), "" + p.getPlayerState(), "" + p.getTracks());
    }
}
