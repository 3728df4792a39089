/*
 * Runs the three info tasks and checks what reaches their listener: MetadataTask on asset
 * descriptors, FileInfoTask on file paths and InfoTextTask on stream URLs. Each task gets got::add
 * as its listener. run clears got, waits for the background work, then idles the main looper,
 * where results are delivered. Tags come from ShadowMediaMetadataRetriever entries keyed by data
 * source, and stream statistics come from a local HttpServer whose reply is set through page.
 * Failed inputs are checked against the shared empty() instances.
 */
package com.Torvevio.Tamer.Hossni;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<Object> got = new ArrayList<>();
    private HttpServer server;
    /**
     * The server's handler thread reads this while the test thread writes it.
     */
    private volatile String page;

    @After
    public void stopServer() {
        // Only tests that called streamUrl have a server, and stop(0) closes it at once.
        if (server != null) server.stop(0);
    }

    /** Runs the task as a screen does and returns what its listener got (null if nothing). */
    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... arg) throws Exception {
        got.clear();
        // get waits only for the background work; the listener call is posted to the main looper,
        // which is why the next line idles it.
        task.execute(arg).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // null means the listener was never called.
        return got.isEmpty() ? null : got.get(0);
    }

    /** A shipped asset, opened as the screens open it. */
    private static AssetFileDescriptor asset(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd("Audio68050/" + name);
    }

    /**
     * The artist entry is skipped when null, so the album artist is the only artist tag the
     * retriever can report.
     */
    private static void tag(DataSource source, String title, String artist, String albumArtist) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        if (artist != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, albumArtist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2013");
    }

    private static void assertTags(Object result, String title, String artist) {
        MetadataInfo info = (MetadataInfo) result;
        assertEquals(title, info.title);
        assertEquals(artist, info.getArtist());
        assertEquals("Tones", info.getAlbum());
        assertEquals("2013", info.getYear());
    }

    private String streamUrl() throws Exception {
        // Port 0 lets the system pick a free port. The handler serves only /7.html, so a stream
        // test passes only if the task builds that page's address from the stream URL's host and
        // port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // Like a v1 server: the page for browsers, the audio for other agents.
            String agent = ex.getRequestHeaders().getFirst("User-Agent");
            // A browser agent gets the page and any other agent gets an audio status line; a null
            // page answers gone with status 404.
            String text = page == null ? "gone" : agent.startsWith("Mozilla") ? page : "ICY 200 OK";
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetTrackTagsReachTheListenerWithAlbumArtistForAMissingArtist() throws Exception {
        AssetFileDescriptor afd = asset("tone_a.wav");
        // The tag is keyed by the same descriptor, offset and length the task will open; with no
        // artist, the listener must get the album artist The Band.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Tone A", null, "The Band");
        assertTags(run(new MetadataTask(got::add), afd), "Tone A", "The Band");

        AssetFileDescriptor broken = asset("tone_b.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("bad"));
        assertSame(MetadataInfo.empty(), run(new MetadataTask(got::add), broken));
        // The cast makes the varargs call pass one null element rather than a null array, and this
        // holds for the String cast below too.
        assertSame(MetadataInfo.empty(), run(new MetadataTask(got::add), (AssetFileDescriptor) null));
    }

    @Test
    public void fileTrackTagsReachTheListener() throws Exception {
        tag(DataSource.toDataSource("/sdcard/Music/song.mp3"), "Song", "Singer", "The Band");
        // When both are tagged, the artist Singer wins over the album artist.
        assertTags(run(new FileInfoTask(got::add), "/sdcard/Music/song.mp3"), "Song", "Singer");

        // An untagged file still gives a result; its missing tags are null, which the dialog hides.
        assertNull(((MetadataInfo) run(new FileInfoTask(got::add), "/sdcard/Music/plain.mp3")).getArtist());
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new RuntimeException());
        assertSame(MetadataInfo.empty(), run(new FileInfoTask(got::add), "/sdcard/bad.mp3"));
        assertSame(MetadataInfo.empty(), run(new FileInfoTask(got::add), (String) null));
    }

    @Test
    public void streamStatisticsComeFromTheServersStatisticsPage() throws Exception {
        String url = streamUrl();
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<BODY>12,1,40,100,30,128,Artist, Song - Live</BODY></HTML>";
        // The body holds seven comma-separated parts: 12 current, status 1, 40 peak, 100 max, 30
        // unique, bitrate 128, and the rest as title. The title's own comma stays in "Artist, Song
        // - Live", so everything after the sixth comma is the title.
        StreamInfo2 info = (StreamInfo2) run(new InfoTextTask(got::add), url);
        assertEquals(12, info.getCurrentListeners());
        assertEquals(1, info.getStreamStatus());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(30, info.getUniqueListeners());
        assertEquals(128, info.getBitrate());
        assertEquals("Artist, Song - Live", info.getStreamTitle());

        // A 404 reply and then a stopped server must each give the empty result.
        page = null;
        assertSame(StreamInfo2.empty(), run(new InfoTextTask(got::add), url));
        server.stop(0);
        server = null;
        assertSame(StreamInfo2.empty(), run(new InfoTextTask(got::add), url));
    }

    @Test
    public void statisticsPageNeedsSevenPartsAndNumbers() throws Exception {
        String url = streamUrl();
        // Each bad page breaks one rule: only six parts, a non-number field, no body tag, or an
        // empty number field. The message names the page that failed.
        for (String bad : new String[] {"<body>12,1,40,100,30,128</body>", "<body>12,on,40,100,30,128,Song</body>",
                "12,1,40,100,30,128,Song", "<body>12,1,40,100,30,,Song</body>"}) {
            page = bad;
            assertSame(bad, StreamInfo2.empty(), run(new InfoTextTask(got::add), url));
        }
        // Seven parts with an empty last one parse, so a stream with zeros and no title still
        // gives max 32 and an empty title.
        page = "<body>0,0,0,32,0,0,</body>";
        StreamInfo2 offline = (StreamInfo2) run(new InfoTextTask(got::add), url);
        assertEquals(32, offline.getMaxListeners());
        assertEquals("", offline.getStreamTitle());
    }

    @Test
    public void aCancelledTaskNeverCallsItsListener() throws Exception {
        String url = streamUrl();
        page = "<body>12,1,40,100,30,128,Song</body>";
        InfoTextTask stats = new InfoTextTask(got::add);
        FileInfoTask file = new FileInfoTask(got::add);
        MetadataTask asset = new MetadataTask(got::add);
        // Each get waits until the background work is done, but delivery stays queued on the main
        // looper.
        stats.execute(url).get(20, TimeUnit.SECONDS);
        file.execute("/sdcard/Music/song.mp3").get(20, TimeUnit.SECONDS);
        asset.execute(asset("tone_a.wav")).get(20, TimeUnit.SECONDS);
        // The work is done but not yet delivered, as when the user cancels the progress dialog.
        for (AsyncMediaTask task : new AsyncMediaTask[] {stats, file, asset}) task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }
}
