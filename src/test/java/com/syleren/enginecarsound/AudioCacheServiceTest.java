/*
 * Tests the cache service under Robolectric against a local HTTP server that answers every path
 * with the fixed SOUND bytes. Each test starts the service with an action intent through AppHost,
 * either directly or through send, which delivers it, waits for the service's worker and then
 * drains every intent that follows. The test then checks the broadcasts the app sent (read newest
 * first by last), the entry statuses and the files on disk. The request counter, the captured
 * Accept header and the two latches are shared with the server's threads.
 */
package com.syleren.enginecarsound;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.syleren.enginecarsound.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.syleren.enginecarsound.AudioCache.action.";
    private static final String SENT = "com.syleren.enginecarsound.AudioCache.broadcast.";
    private static final String EXTRA = "com.syleren.enginecarsound.extra.";
    private static final byte[] SOUND = {'O', 'g', 'g', 'S', 0, 2, 4, 8, 16};

    private final AppHost host = new AppHost();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The /slow handler counts this down on arrival, so the test knows the download is under way
     * before it checks for DOWNLOADING.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * Holds the /slow handler until the test releases it; stopServer counts it down so that no
     * handler is left waiting after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;

    /** Serves SOUND as audio/ogg, or as text/html for *.html; /slow* stalls before answering. */
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            try (OutputStream body = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    stalled.countDown();
                    // Waits at most 20 s, then answers anyway, possibly to a client that has
                    // already gone.
                    release.await(20, SECONDS);
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
                exchange.sendResponseHeaders(200, SOUND.length);
                body.write(SOUND);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A pool, so a stalled /slow request does not hold up other requests on a single
        // dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    @Test
    public void appStartBindsTheCacheLoadsItsIndexAndRunsTheSyncPass() {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // No index file yet: it loads as an empty cache.
        assertEquals("Audio70349_cache.dat", last(SENT + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertNull(last(SENT + "ERROR"));

        // The pass runs again each time the app comes back: an entry left PLAYING that is not
        // the current track is stopped, and a downloaded copy whose file is gone is dropped.
        String uri = "v8_rumble.ogg";
        // createPath gives a path, but no file is written there, so the pass finds this downloaded
        // copy missing.
        cache.setPath(uri, cache.createPath(uri));
        cache.setAvailable(uri, true);
        cache.setStatus(uri, Status.PLAYING);
        // Stopping and restarting the activity brings the app back; run then delivers the intents
        // that the restart started.
        host.controller.stop();
        host.controller.restart();
        host.run();
        assertEquals(Status.STOPPED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void downloadThenFindInCacheThenDelete() throws IOException {
        String uri = base + "engine.ogg";
        AudioCacheService cache = send("DOWNLOAD", "FROM_URI", uri);
        Intent done = last(SENT + "DOWNLOADED");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        String path = cache.getPath(uri);
        assertEquals(path, done.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".ogg"));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(cache.getTempPath(uri)).exists());
        // The service asked only for audio, which is why the html case below fails on its content
        // type.
        assertEquals("audio/*", accept);
        assertEquals(Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));

        // The second request is answered from the cache: the counter below stays at 1, so no
        // second fetch reached the server.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, last(SENT + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(Status.READY, cache.getStatus(uri));
        assertEquals(1, requests.get());

        send("DELETE", "FROM_URI", uri);
        assertEquals(path, last(SENT + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(Status.READY, cache.getStatus(uri));
    }

    @Test
    public void aPageIsRefused() {
        String uri = base + "engine.html";
        AudioCacheService cache = send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Status.ERROR, cache.getStatus(uri));
        assertEquals(uri, last(SENT + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(last(SENT + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertNull(last(SENT + "DOWNLOADED"));
        // A refused download leaves neither a temp file nor a final file.
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = base + "slow.ogg";
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Unlike send, this does not drain afterwards, so the next step controls how the follow-up
        // intent runs.
        host.deliver(intent("DOWNLOAD", "FROM_URI", uri), true);
        // The intent the DOWNLOAD start issued is delivered without waiting for a worker, so the
        // test thread stays free while the server stalls the fetch.
        host.deliver(shadowOf(host.app).getNextStartedService(), false);
        // Up to 10 s for the request to reach the server; a false result fails the test here
        // rather than later.
        assertTrue(stalled.await(10, SECONDS));
        host.idle();
        assertEquals(Status.DOWNLOADING, cache.getStatus(uri));

        // The server is still holding the response at this point, so the cancel lands
        // mid-download.
        cache.cancelDownload(uri);
        host.run();
        assertEquals(Status.CANCELLED, cache.getStatus(uri));
        assertNull(last(SENT + "DOWNLOADED"));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
    }

    @Test
    public void savedEntriesLoadBackAndADamagedFileIsAnError() throws IOException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String kept = base + "a.ogg", running = base + "b.ogg", later = base + "c.ogg";
        cache.setPath(kept, cache.createPath(kept));
        cache.setAvailable(kept, true);
        cache.setStatus(kept, Status.DOWNLOADED);
        // Saved while downloading at 40, it is the entry checked below for coming back as QUEUED.
        cache.setStatusWithProgress(running, 40, Status.DOWNLOADING);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", last(SENT + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Both changes are made after the save; the load must undo the first and drop the entry
        // added by the second.
        cache.setAvailable(kept, false);
        cache.setStatus(later, Status.QUEUED);
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertEquals("test_cache.dat", last(SENT + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(kept));
        assertEquals(cache.createPath(kept), cache.getPath(kept));
        assertEquals(Status.DOWNLOADED, cache.getStatus(kept));
        // A download cut off by the save comes back queued, for the sync pass to resume.
        assertEquals(Status.QUEUED, cache.getStatus(running));
        assertFalse(cache.contains(later));

        try (FileOutputStream out = host.app.openFileOutput("bad_cache.dat", 0)) {
            // Nine bytes the loader cannot read as a full index, so LOAD_CACHE must report an
            // error.
            out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 5, 0});
        }
        send("LOAD_CACHE", "FILENAME", "bad_cache.dat");
        assertNotNull(last(SENT + "ERROR"));
        // The failed load leaves the entries loaded before it in place.
        assertTrue(cache.isCached(kept));
    }

    private Intent intent(String action, String extra, String value) {
        // The action and the extra key are both built from the app's prefixes, as the service
        // expects them.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    /** Starts AudioCacheService with the action, then runs all that follows from it. */
    private AudioCacheService send(String action, String extra, String value) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.deliver(intent(action, extra, value), true);
        host.run();
        return cache;
    }

    /** The last broadcast the app sent with the action, or null. */
    private Intent last(String action) {
        // Broadcasts are recorded in order, so scanning from the end returns the latest one with
        // the action when it was sent more than once.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }
}
