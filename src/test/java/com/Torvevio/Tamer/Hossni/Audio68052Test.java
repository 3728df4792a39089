/*
 * Drives the Audio68052 screen under Robolectric. A ScreenRunner launches it, and its host runs
 * the AudioService after each tap or row click. The tests cover the rows and the saved playlist,
 * the playback controls against the service, shuffle and repeat, the track-info dialog with tags,
 * a local statistics server and cancelling, and the cache service connection. Two tests take over
 * the AsyncTask executor, so the test decides when background work runs.
 */
package com.Torvevio.Tamer.Hossni;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio68052Test {
    private final ScreenRunner runner = new ScreenRunner();
    /**
     * Taken from the host while the test object is built, before any screen is launched; every
     * test uses this one reference.
     */
    private final AudioService service = runner.host.service(AudioService.class);
    private ActivityController<Audio68052> controller;
    private Audio68052 screen;

    private void open() {
        controller = runner.launch(Audio68052.class);
        screen = controller.get();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        runner.host.run();
    }

    private void playRow(int row) {
        // Uses the list shadow's item click, which builds the row view itself.
        shadowOf(screen.getListView()).performItemClick(row);
        runner.host.run();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The titles the list view shows once it has laid out its rows. */
    private List<String> shownRows() {
        ListView list = screen.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i).findViewById(R.id.row_title)));
        }
        return titles;
    }

    /** Chooses Track Info from a row's context menu. */
    private void trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Only the row position is passed in, and the first item of the built menu is taken as
        // Track Info.
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        screen.onContextItemSelected(menu.getItem(0));
        // Idles only the main looper, so tasks held back by an overridden executor still wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheRowsItsManagerExpandedAndLoadsWhatItSavedOnStop() throws Exception {
        open();
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Live Stream", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
        tap(R.id.next); // no service plays the list: only its marked row moves
        controller.pause().stop();
        runner.host.run();
        PlaylistStore store = new PlaylistStore();
        store.load(runner.app, "Audio68052_playlist.json");
        // The playlist saved on stop is read back from Audio68052_playlist.json, and its current
        // index is 0.
        assertEquals(0, store.readPlaylist(runner.app).getCurrentIndex());

        // A second open loads the saved file and keeps index 0.
        open();
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals(0, screen.playlist.getCurrentIndex());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        open();
        playRow(1);
        assertEquals("Tone Two", text(screen.findViewById(R.id.track_title)));
        assertEquals("0:01", text(screen.findViewById(R.id.time_total)));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(PlayerState.Playing, screen.playlist.getPlayerState());
    }

    @Test
    public void theMusicControlsDriveTheService() {
        open();
        playRow(0);
        tap(R.id.pause);
        // While paused, the current time blinks every half second: hidden right after the tap,
        // shown at 500 ms, hidden again at 1000 ms.
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.next);
        assertEquals("Tone Two", text(screen.findViewById(R.id.track_title)));
        tap(R.id.prev);
        assertEquals("Tone One", text(screen.findViewById(R.id.track_title)));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 600 ms. Playback may have moved past it by the time the position is read,
        // so the check is at least 600.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPosition() >= 600);

        // Shuffling redraws the list: the rows it shows are the new play order.
        List<String> sequential = shownRows();
        // Taps until the first item of the play order differs from the first sequential title. A
        // tap that lands back on sequential, or a shuffle that keeps the same first title, loops
        // again.
        do tap(R.id.indicator_shuffle_box); while (screen.playlist.getItem(0).getTitle().equals(sequential.get(0)));
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The laid-out rows must follow the play order item by item.
        for (int i = 0; i < 3; i++) assertEquals(screen.playlist.getItem(i).getTitle(), shownRows().get(i));
        // One tap from off sets ONE_TRACK in the service.
        tap(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTagsOrServerStatisticsAndCanBeCancelled() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // Answers at once, with a body whose text ends in the song name the title check
            // expects.
            byte[] body = "<body>12,1,40,100,30,128,Live Song</body>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            // A saved playlist whose live stream is served here; the screen loads it.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // Saves two tracks under the screen's playlist name: an asset, and a live stream at
            // this server whose description is "On air".
            new PlaylistStore(new PlaylistBuilder("Audio68052/playlist_487275_503402_68052", null)
                    .withDefaultTracks(new String[] {"tone_a.wav", url}, new String[] {"Tone One", "Live"},
                            new String[] {"", "On air"}, new String[] {"ASSET", "LIVE_STREAM"})
                    .build()).save(runner.app, "Audio68052_playlist.json");
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            long offset = runner.app.getAssets().openFd("Audio68052/tone_a.wav").getStartOffset();
            // The offset transform makes this DataSource match the one created when the screen
            // opens the same asset, so the artist tag attaches to it.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), METADATA_KEY_ARTIST, "Singer");
            List<Runnable> work = new ArrayList<>();
            // Tasks are collected instead of run, so each lookup runs only when the test runs the
            // list.
            ShadowPausedAsyncTask.overrideExecutor(work::add);
            open();

            // Row 1 is the stream: its title ends with the server's song, and its statistics start
            // with the online label.
            trackInfo(1);
            work.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(text(info.findViewById(R.id.title_text)).endsWith("Live Song"));
            assertTrue(text(info.findViewById(R.id.shoutcast_text)).startsWith(screen.getString(R.string.metadata_status_online)));
            assertEquals("On air", text(info.findViewById(R.id.description_text)));
            ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.showingTrackInfo);
            // Removing the dialog makes the next track info create and prepare a new one.
            screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

            work.clear();
            // Row 0 is the asset: the fake artist tag shows, and the statistics view is hidden.
            trackInfo(0);
            work.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
            assertEquals("Singer", text(info.findViewById(R.id.artist_text)));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            work.clear();
            // The third lookup is cancelled while its task is still held, and the task is run
            // afterwards. No new dialog appears, and trackInfoTask is cleared.
            trackInfo(0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            int shown = ShadowDialog.getShownDialogs().size();
            work.forEach(Runnable::run);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            assertNull(screen.trackInfoTask);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theCacheConnectionRunsCacheSyncTaskWhenItConnects() {
        // Tasks run at once on the calling thread, so the cache sync finishes inside the lifecycle
        // calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open();
        assertTrue(screen.cacheServiceBound);
        playRow(0);
        // tone_b.wav is flagged but has no cached file. After the restart, the sync leaves it
        // uncached and marks the playing tone_a.wav as PLAYING.
        screen.audioCacheService.setItemFlag("tone_b.wav", true); // flagged, but no cached file
        controller.stop().start();
        runner.host.run();
        assertEquals(CacheState.PLAYING, screen.audioCacheService.getStatus("tone_a.wav"));
        assertFalse(screen.audioCacheService.getItem("tone_b.wav").isCached());
    }
}
