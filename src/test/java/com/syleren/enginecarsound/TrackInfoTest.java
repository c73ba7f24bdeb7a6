/*
 * Tests the track-info dialog flow and the two info loaders under Robolectric. Once the app has
 * started, the background part of each AsyncTask is put into a list, so a test can keep the
 * activity in its fetching state, rotate it or cancel, and only then run the held work with
 * finishBackground. Fake metadata is keyed by data source through ShadowMediaMetadataRetriever. A
 * local HttpServer on a free port serves the stream status page. Dialogs are read back through
 * ShadowDialog and checked field by field.
 */
package com.syleren.enginecarsound;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Queue for the Runnables given to the replaced executor; they run in the order they were
     * added.
     */
    private final List<Runnable> background = new ArrayList<>();

    /** Starts the app, then holds the background part of later tasks until finishBackground. */
    private Audio70349 start() {
        Audio70349 activity = host.start();
        // Set only after host.start(), so work that begins while the app starts runs as usual.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        return activity;
    }

    private void finishBackground() {
        while (!background.isEmpty()) background.remove(0).run();
        host.idle();
    }

    private static void trackInfo(Audio70349 activity, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; returning null then lets tests assert that
        // nothing is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Turns the screen. Android then shows again the managed dialogs that were up, before the
     * playlist is loaded again; Robolectric's activity shadow keeps them out of the saved state,
     * so that part is done here.
     */
    private Audio70349 rotate(Audio70349 activity) {
        List<Dialog> up = new ArrayList<>();
        // Only these two managed dialogs are recorded, and only if they were showing before the
        // activity is recreated.
        for (int id : new int[] { Audio70349.DIALOG_TRACK_INFO, Audio70349.DIALOG_GET_TRACK_INFO }) {
            Dialog dialog = shadowOf(activity).getDialogById(id);
            if (dialog != null && dialog.isShowing()) up.add(dialog);
        }
        host.controller.recreate();
        Audio70349 turned = host.controller.get();
        for (Dialog dialog : up) {
            // The old dialog belongs to the destroyed activity; dismissing it leaves the one shown
            // on the new activity as the only dialog up.
            dialog.dismiss();
            // A ProgressDialog marks the fetching dialog; any other dialog is taken to be the
            // finished info.
            turned.showDialog(dialog instanceof ProgressDialog ? Audio70349.DIALOG_GET_TRACK_INFO : Audio70349.DIALOG_TRACK_INFO);
        }
        // Lets the new activity do its startup work, including loading the playlist again, before
        // the caller checks.
        host.run();
        return turned;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
    }

    /**
     * Expects the tags set in the first test: the date "20190304T101500.000Z" shows as "2019", and
     * the album and shoutcast rows stay hidden because those tags are not set.
     */
    private static void assertTags(Dialog info) {
        assertFalse(info instanceof ProgressDialog);
        assertEquals("Cold start", text(info, R.id.title_text));
        assertEquals("Engine Lab", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Field recording", text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
    }

    @Test
    public void trackInfoShowsTheTagsThereAreAndComesBackAfterRotation() throws Exception {
        Audio70349 activity = start();
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        long start;
        // An asset is read through a descriptor into the package file, so its start offset is what
        // tells track 0 apart.
        try (AssetFileDescriptor file = host.app.getAssets().openFd(playlist.getFolder() + "/" + playlist.getItem(0).getUri())) {
            start = file.getStartOffset();
        }
        // Every descriptor source becomes "asset@<offset>", which lets the fake metadata below
        // match the retriever call the app makes for track 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource sound = DataSource.toDataSource("asset@" + start);
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_TITLE, "Cold start");
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_ARTIST, "Engine Lab");
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_DATE, "20190304T101500.000Z");
        ShadowMediaMetadataRetriever.addMetadata(sound, METADATA_KEY_GENRE, "Field recording");

        trackInfo(activity, 0);
        assertTrue(shown() instanceof ProgressDialog);
        // Turned while fetching: the progress dialog comes back and the fetch starts again.
        activity = rotate(activity);
        assertTrue(shown() instanceof ProgressDialog);
        // Runs the fetch that the recreated activity started again, then shows its result.
        finishBackground();
        assertTags(shown());
        // Turned while the info shows: it comes back from the saved state.
        rotate(activity);
        assertTags(shown());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoader() {
        Audio70349 activity = start();
        trackInfo(activity, 1);
        // cancel(), unlike dismiss(), runs the dialog's cancel listener, which is the path under
        // test.
        shown().cancel();
        host.idle();
        // The held background work still runs after the cancel and must not bring up the info
        // dialog.
        finishBackground();
        assertNull(shown());
        assertNull(activity.trackInfoLoader);
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void loadersHandTheListenerWhatALocalServerGave() throws Exception {
        AtomicReference<String> page = new AtomicReference<>();
        // Port 0 lets the system pick a free port, read back as the base URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /7.html gets the page; any other path, or a page set to null, gets a 404.
            String body = "/7.html".equals(exchange.getRequestURI().getPath()) ? page.get() : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.ISO_8859_1);
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The six fields follow the listener's order: title, album, artist, year, shoutcast,
            // description.
            String[] none = { "", "", "", "", "", "" };

            // Traced through the expected values: 12 current and 9 unique listeners give
            // "Listeners: 12 (9 unique)", 40 gives the peak, 100 the maximum, 128 the bitrate, and
            // 1 gives "Stream is online"; the title keeps its own comma because it is everything
            // after the sixth comma.
            page.set("<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>");
            String shoutcast = String.join("\n", "Stream is online", "Listeners: 12 (9 unique)",
                    "Peak listeners: 40", "Max listeners: 100", "Bitrate: 128 kbps");
            assertArrayEquals(new String[] { "Band - Song, Live", "", "", "", shoutcast, "" }, load(LiveStreamInfoTask::new, base + "/;"));
            page.set(null);
            // With a 404 the listener still gets six empty strings and not nulls.
            assertArrayEquals(none, load(LiveStreamInfoTask::new, base + "/;"));

            ShadowMediaMetadataRetriever.addMetadata(base + "/dyno.ogg", METADATA_KEY_ALBUM, "Dyno day");
            ShadowMediaMetadataRetriever.addMetadata(base + "/dyno.ogg", METADATA_KEY_ARTIST, "Engine Lab");
            assertArrayEquals(new String[] { "", "Dyno day", "Engine Lab", "", "", "" }, load(RemoteInfoTask::new, base + "/dyno.ogg"));
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/gone.ogg"), new IllegalArgumentException());
            // When the retriever throws for the source, the listener again gets only empty
            // strings.
            assertArrayEquals(none, load(RemoteInfoTask::new, base + "/gone.ogg"));
        } finally {
            server.stop(0);
        }
    }

    /** What the loader made by make hands its listener for uri. */
    private String[] load(Function<TrackInfoLoader.Listener, TrackInfoLoader<String, ?>> make, String uri) {
        // A one-slot array lets the lambda store the result; got[0] stays null if the listener was
        // not called by the time host.idle() returns.
        String[][] got = new String[1][];
        make.apply((title, album, artist, year, shoutcast, description)
                -> got[0] = new String[] { title, album, artist, year, shoutcast, description }).execute(uri);
        host.idle();
        return got[0];
    }
}
