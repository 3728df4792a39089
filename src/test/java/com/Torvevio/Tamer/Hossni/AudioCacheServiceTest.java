/*
 * Tests the audio cache service's download, delete and cache-file switching against a loopback
 * HTTP server that each test starts on a free port, and also tests the cache map it keeps. Most
 * tests send intents through `send`, which lets the `ServiceHost` run the queued work at once, and
 * then read the results back from the service and from the broadcasts the shadow application
 * recorded. The `/slow.mp3` handler shares two latches with the cancel test, so the test can act
 * while a download is halfway through. The mutable `served` field lets a test change what `/a.mp3`
 * returns between two requests.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Fixed 16-byte body that the handlers serve; cached files are compared against it byte for
     * byte, and the slow handler splits it into two writes of 8 bytes each.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xfb, 1, 2, 3, 4};
    /**
     * Counted down by the slow handler once the first 8 bytes are flushed, which tells the test
     * that the download is underway.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets the slow handler write the rest of its body; `tearDown` also counts it down so that no
     * handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Read by the `/a.mp3` handler on every request rather than captured at setup, so reassigning
     * it changes the next download.
     */
    private byte[] served = AUDIO;
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, and `base` is built from the port the server
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", x -> reply(x, 200, "audio/mpeg", served));
        // Answers 200 but with an HTML content type; the test expects the service to refuse it as
        // an error.
        server.createContext("/page.mp3", x -> reply(x, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends a real audio body but with status 404; the test expects the error message "HTTP
        // 404".
        server.createContext("/gone.mp3", x -> reply(x, 404, "audio/mpeg", AUDIO));
        server.createContext("/slow.mp3", x -> {
            // Sends half the file, then waits (bounded) until the test has sent the cancel.
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 16-byte length, so the client sees an unfinished body until the
            // second write.
            x.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = x.getResponseBody();
            out.write(AUDIO, 0, 8);
            out.flush();
            requested.countDown();
            try {
                // The wait is capped at 5 seconds, so a test that never releases the latch cannot
                // stall the server forever.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(AUDIO, 8, AUDIO.length - 8);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releases any slow handler that is still blocked before the server is stopped with no
        // grace delay.
        release.countDown();
        server.stop(0);
    }

    /**
     * Sets the content type, sends the status with the exact body length, writes the body and
     * closes the exchange, which completes the response.
     */
    private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /**
     * Carries the URI and autoplay flag as extras; `host.run()` processes the started intent so
     * the caller can assert on the results straight away.
     */
    private void send(String action, String uri, boolean autoplay) {
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay));
        host.run();
    }

    /**
     * Collects the given string extra from every recorded broadcast with this action, in the order
     * they were sent; a broadcast without the extra adds null.
     */
    private List<String> sent(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) values.add(i.getStringExtra(key));
        }
        return values;
    }

    /**
     * Returns the most recent matching broadcast, or null if none was sent, in which case the
     * callers' dereference fails the test.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    /**
     * Lists the file names in the service's cache directory; `File.list()` returns null when the
     * directory does not exist.
     */
    private String[] cacheFiles() {
        return new File(service.getCacheDirPath()).list();
    }

    @Test
    public void downloadStoresTheServedFileOnce() throws IOException {
        String uri = base + "/a.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri, true);
        // A fresh download reports the three statuses in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                sent(AudioCacheService.BROADCAST_FILE_STATUS, AudioCacheService.EXTRA_STATUS));
        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        Intent done = last(AudioCacheService.BROADCAST_CACHE_DOWNLOADED);
        assertEquals(path, done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        // A second request without overwrite fetches nothing: it reports the same path as already
        // cached and leaves the status at READY.
        send(AudioCacheService.ACTION_DOWNLOAD, uri, false);
        assertEquals(path, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheState.READY, service.getStatus(uri));

        // Asked to overwrite, the download fetches the server's changed copy.
        served = Arrays.copyOf(AUDIO, AUDIO.length + 4);
        // The overwrite flag is passed under its literal key and autoplay is left out; `served` is
        // now 20 bytes (16 plus 4 zero bytes from `copyOf`).
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra("com.Torvevio.Tamer.Hossni.extra.OVERWRITE", true));
        host.run();
        assertArrayEquals(served, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
    }

    @Test
    public void htmlPagesMissingFilesAndNoNetworkAreRefused() {
        // Both URIs must end in ERROR, stay uncached and name themselves in the error broadcast.
        for (String name : new String[] {"/page.mp3", "/gone.mp3"}) {
            String uri = base + name;
            send(AudioCacheService.ACTION_DOWNLOAD, uri, false);
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
            assertEquals(uri, last(AudioCacheService.BROADCAST_CACHE_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        }
        // After the loop, the last error comes from `/gone.mp3`.
        assertEquals("HTTP 404", last(AudioCacheService.BROADCAST_CACHE_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(0, cacheFiles().length);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network reported as disconnected, `download` returns false, creates no
        // map entry and starts no service.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(service.download(base + "/a.mp3", false, false));
        assertFalse(service.hasItem(base + "/a.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsARunningDownloadButNotAQueuedOne() throws InterruptedException {
        String uri = base + "/slow.mp3";
        FileDownloader downloader = host.service(FileDownloader.class);
        // The download is accepted and its start intent is queued; the test holds that intent
        // instead of running it.
        assertTrue(service.download(uri, false, false));
        Intent download = shadowOf(app).getNextStartedService();
        // Cancelling while the item is only queued starts no further intent and leaves the status
        // at QUEUED.
        service.cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.QUEUED, service.getStatus(uri));

        // The downloader's worker runs on its own thread while the test sends the cancel.
        downloader.onStartCommand(download, 0, 1);
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Runs the main looper's pending work so that the DOWNLOADING status becomes visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));
        // Unlike the queued case, cancelling a running download starts an intent, which is handed
        // to the downloader with start id 2.
        service.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the server finish the body, then waits for the downloader through the host before
        // checking that the result is CANCELLED and no partial file remains.
        release.countDown();
        host.idle(downloader);
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = base + "/a.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri, false);
        String path = service.getFilePath(uri);
        // Runs AsyncTask work inline, so the delete has finished by the time `send` returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send(AudioCacheService.ACTION_DELETE, uri, false);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After the delete the entry still exists, with status READY rather than NONE.
        assertEquals(CacheState.READY, service.getStatus(uri));
        Intent deleted = last(AudioCacheService.BROADCAST_FILE_DELETED);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void switchingCacheFilesSavesTheCurrentOneFirst() {
        // Puts an entry into the current map before any cache file is loaded; it is gone once A is
        // loaded, so the loaded map replaces it.
        service.setItemStatus("x", CacheState.READY);
        service.requestCache("A_cache.dat");
        host.run();
        assertEquals(Arrays.asList("A_cache.dat"), sent(AudioCacheService.BROADCAST_CACHE_LOADED, AudioCacheService.EXTRA_FILENAME));
        assertFalse(service.hasItem("x"));
        String uri = base + "/a.mp3";
        send(AudioCacheService.ACTION_DOWNLOAD, uri, false);
        String path = service.getFilePath(uri);

        // Switching to B first saves A (the only SAVED broadcast so far), then loads B, which does
        // not know the downloaded URI.
        service.requestCache("B_cache.dat");
        host.run();
        assertEquals(Arrays.asList("A_cache.dat"), sent(AudioCacheService.BROADCAST_CACHE_SAVED, AudioCacheService.EXTRA_FILENAME));
        assertEquals("B_cache.dat", last(AudioCacheService.BROADCAST_CACHE_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(service.hasItem(uri));

        // Switching back to A restores the entry as DOWNLOADED with the same path.
        service.requestCache("A_cache.dat");
        host.run();
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        // A status set through the service is broadcast under the state's name.
        service.setItemStatus(uri, CacheState.PLAYING);
        assertEquals("PLAYING", last(AudioCacheService.BROADCAST_FILE_STATUS).getStringExtra(AudioCacheService.EXTRA_STATUS));
    }

    @Test
    public void loaderAndSaverRepliesForOtherFilesAreIgnored() {
        // The cache file is requested but not yet processed, and a LOADED reply naming another
        // file arrives first.
        service.requestCache("A_cache.dat");
        app.sendBroadcast(new Intent("com.Torvevio.Tamer.Hossni.AudioCacheLoader.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, "Z_cache.dat")
                .putExtra("com.Torvevio.Tamer.Hossni.extra.AUDIO_CACHE", new AudioCacheMap()));
        shadowOf(Looper.getMainLooper()).idle();
        // The reply for Z is ignored, so the name stays at its initial value until A's own load
        // runs below.
        assertEquals("", service.cacheFileName);
        host.run();
        assertEquals("A_cache.dat", service.cacheFileName);

        service.requestCache("B_cache.dat");
        // A SAVED reply for another file must not advance the switch, so B is still the pending
        // file.
        app.sendBroadcast(new Intent("com.Torvevio.Tamer.Hossni.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, "Z_cache.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B_cache.dat", service.pendingFile);
    }

    @Test
    public void mapSettersCreateEntriesAndReportStatus() {
        // An unknown key reports NONE and an empty path; each setter below creates its entry, and
        // `getItemUri` finds a URI from its path.
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.hasItem("a"));
        assertEquals(CacheState.NONE, map.getStatus("a"));
        assertEquals("", map.getFilePath("a"));
        map.setItemProgress("a", 5);
        map.setItemFlag("b", true);
        map.setItemPath("c", "/c.mp3");
        assertTrue(map.hasItem("a") && map.isCached("b") && "c".equals(map.getItemUri("/c.mp3")));
        List<String> heard = new ArrayList<>();
        // Only the two setters called after this line are heard, each reported as the URI followed
        // by the status.
        map.setListener((uri, status) -> heard.add(uri + status));
        map.setItemStatus("d", CacheState.QUEUED);
        map.setItemState("e", 7, CacheState.PAUSED);
        assertEquals(Arrays.asList("dQUEUED", "ePAUSED"), heard);
    }

    @Test
    public void mapSurvivesAParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemState("u", 42, CacheState.DOWNLOADED);
        map.setItemPath("u", "/u.mp3");
        map.setItemFlag("u", true);
        List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri));
        // The parcel must be rewound to position 0 after writing before `CREATOR` can read it
        // back.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem("u");
        // Path, progress, state and cached flag all survive the round trip.
        assertEquals("/u.mp3 42 DOWNLOADED true", item.path + " " + item.progress + " " + item.getState() + " " + item.isCached());
        // The listener does not travel with the parcel: changing the copy notifies nobody.
        copy.setItemStatus("u", CacheState.PLAYING);
        assertTrue(heard.isEmpty());
    }
}
