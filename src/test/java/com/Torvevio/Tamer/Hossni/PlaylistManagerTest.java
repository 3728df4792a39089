/*
 * Tests the two per-screen playlist managers through the intents the screens send: EXPAND fills
 * the playlist held by the manager's static slot from resource arrays and saves it as JSON in the
 * app's files, LOAD reads that file back subject to a maximum age, SAVE writes the slot, and
 * CANCEL aborts requests. One receiver per screen records the manager broadcasts, and `received()`
 * reduces them to the action name plus any status. Setup empties both static slots, because they
 * hold their value from one test to the next. The cancel test calls `onStartCommand` and
 * `onHandleIntent` directly so it can control the order in which requests arrive.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist managers' jobs, driven by the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra prefix is the same for both managers, while action and broadcast names include the
     * screen.
     */
    private static final String EXTRA = "com.Torvevio.Tamer.Hossni.PlaylistManager.extra.";
    private static final String FILE = "Audio68050_playlist.json";

    private Application app;
    private ServiceHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        listen("Audio68050");
        listen("Audio68055");
        // Both static slots are reset so that no playlist carries over from an earlier test.
        Audio68050_PlaylistManager.setCurrentPlaylist(null);
        Audio68055_PlaylistManager.setCurrentPlaylist(null);
    }

    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction("com.Torvevio.Tamer.Hossni." + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String screen, String action, Class<?> manager) {
        return new Intent("com.Torvevio.Tamer.Hossni." + screen + ".PlaylistManager.action." + action,
                null, app, manager);
    }

    /** The broadcasts received since the last call, as "ACTION[:STATUS]". */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // The regex drops everything up to the last dot, leaving e.g. "PLAYLIST_NOT_LOADED",
            // and the status is appended after a colon when present.
            names.add(i.getAction().replaceAll(".*\\.", "") + (status == null ? "" : ":" + status));
        }
        broadcasts.clear();
        return names;
    }

    /** As Audio68050.expandPlaylist: the empty playlist in the slot, then EXPAND with the arrays. */
    private Intent expandIntent(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
        Intent expand = intent(screen, "EXPAND", manager);
        expand.putExtra(EXTRA + "FILES_RES_ID", files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Playlist slotPlaylist(String screen) {
        // `substring(5)` drops the "Audio" prefix, so "Audio68050" gives the id suffix "68050".
        return new PlaylistBuilder(app).setPath(screen + "/playlist_487275_503402_" + screen.substring(5))
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ALL_TRACKS).setOwnerClassName("com.Torvevio.Tamer.Hossni." + screen)
                .build();
    }

    private void expand68050() {
        // The slot must already hold the playlist that EXPAND fills.
        Audio68050_PlaylistManager.setCurrentPlaylist(slotPlaylist("Audio68050"));
        app.startService(expandIntent("Audio68050", Audio68050_PlaylistManager.class, R.array.Audio68050_track_files,
                R.array.Audio68050_track_titles, R.array.Audio68050_track_descriptions, R.array.Audio68050_track_types));
        host.run();
    }

    /**
     * With a null `maxAge` the extra is left out and the manager applies its default age; 0 means
     * no limit.
     */
    private void load(String filename, Long maxAge) {
        Intent load = intent("Audio68050", "LOAD", Audio68050_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", filename);
        if (maxAge != null) {
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        app.startService(load);
        host.run();
    }

    private static List<String> locations(Playlist p) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            l.add(p.getItem(i).getLocation());
        }
        return l;
    }

    @Test
    public void expandAppendsOneTrackPerArrayEntryPublishesAndSaves() {
        expand68050();

        // The first broadcast, the expanded notice, carries the playlist id.
        assertEquals("Audio68050/playlist_487275_503402_68050", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Audio68050_PlaylistManager.readStatus(app));
        Playlist p = Audio68050_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio68050/playlist_487275_503402_68050", p.getId());
        assertEquals("Audio68050", p.getFolder());
        List<AudioItem> tracks = p.getTracks();
        // One track per array entry, so three tracks, the third of which is a live stream.
        assertEquals(3, tracks.size());
        assertEquals("tone_a.wav", tracks.get(0).getLocation());
        assertEquals("Live Radio", tracks.get(2).getTitle());
        assertEquals(TrackType.LIVE_STREAM, tracks.get(2).getTrackType());
        assertEquals(PlaylistMode.SHUFFLE, p.getPlaylistMode());
        // The saved playlist is the only file in the app's files directory.
        assertEquals(List.of("Audio68050_playlist.json"), List.of(app.fileList()));
    }

    @Test
    public void expandThenLoadOnThe68055Template() throws Exception {
        Audio68055_PlaylistManager.setCurrentPlaylist(slotPlaylist("Audio68055"));
        app.startService(expandIntent("Audio68055", Audio68055_PlaylistManager.class, R.array.Audio68055_track_files,
                R.array.Audio68055_track_titles, R.array.Audio68055_track_descriptions, R.array.Audio68055_track_types));
        host.run();
        Playlist expanded = Audio68055_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(TrackType.REMOTE_FILE, expanded.getTracks().get(2).getTrackType());
        assertEquals(PlaylistMode.SHUFFLE, expanded.getPlaylistMode());

        Intent load = intent("Audio68055", "LOAD", Audio68055_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio68055_playlist.json");
        app.startService(load);
        host.run();
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, Audio68055_PlaylistManager.readStatus(app));
        assertEquals(locations(expanded), locations(Audio68055_PlaylistManager.getCurrentPlaylist()));

        // A file holding only "{" cannot be parsed, so the same LOAD now fails with ERROR_LOADING.
        Files.write(app.getFileStreamPath("Audio68055_playlist.json").toPath(), "{".getBytes());
        app.startService(load);
        host.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
    }

    @Test
    public void loadGivesTheSavedPlaylistOnlyWhenFreshAndWellFormed() throws Exception {
        expand68050();
        Playlist expanded = Audio68050_PlaylistManager.getCurrentPlaylist();
        received();

        load(FILE, null);
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        Playlist loaded = Audio68050_PlaylistManager.getCurrentPlaylist();
        assertEquals(locations(expanded), locations(loaded));
        assertEquals(expanded.getTracks().size(), loaded.getTracks().size());
        // The loaded playlist also keeps the play order.
        assertArrayEquals(expanded.getOrder(), loaded.getOrder());

        // Saved 25 hours ago: stale under the default day.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // 25 × 3600 × 1000 = 90,000,000 ms, which is more than the 86,400,000 ms in a day.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        write(json.toString());
        // The slot is emptied so that the null check below shows the stale load filled nothing.
        Audio68050_PlaylistManager.setCurrentPlaylist(null);
        load(FILE, null);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());
        assertNull(Audio68050_PlaylistManager.getCurrentPlaylist());
        load(FILE, 0L);    // no age limit
        assertEquals(List.of("PLAYLIST_LOADED"), received());

        Audio68050_PlaylistManager.setCurrentPlaylist(null);
        load("missing.json", null);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());

        // A truncated track list is loaded with no age limit, so only the parse failure can refuse
        // it, and the slot stays empty.
        write("{\"timestamp\": 1, \"tracks\": [");
        load(FILE, 0L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
        assertNull(Audio68050_PlaylistManager.getCurrentPlaylist());

        // A missing filename is reported as ERROR rather than as not loaded, and ERROR_LOADING is
        // stored as the status.
        load(null, null);
        assertEquals(List.of("ERROR:ERROR_LOADING"), received());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio68050_PlaylistManager.readStatus(app));
    }

    private void write(String text) throws Exception {
        // Replaces the file's contents; try-with-resources closes the stream before the next load
        // reads it.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // The slot is still empty after setup, so the save fails with ERROR_SAVING and writes no
        // file.
        Intent save = intent("Audio68050", "SAVE", Audio68050_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        app.startService(save);
        host.run();
        assertEquals(List.of("ERROR:ERROR_SAVING"), received());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio68050_PlaylistManager.readStatus(app));
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void cancelStopsPendingAndLaterRequests() {
        Playlist slot = slotPlaylist("Audio68050");
        Audio68050_PlaylistManager.setCurrentPlaylist(slot);
        Audio68050_PlaylistManager manager = host.service(Audio68050_PlaylistManager.class);
        Intent load = intent("Audio68050", "LOAD", Audio68050_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", FILE);
        Intent expand = expandIntent("Audio68050", Audio68050_PlaylistManager.class, R.array.Audio68050_track_files,
                R.array.Audio68050_track_titles, R.array.Audio68050_track_descriptions, R.array.Audio68050_track_types);

        // CANCEL reaches onStartCommand while the LOAD and EXPAND still wait in the queue.
        manager.onStartCommand(intent("Audio68050", "CANCEL", Audio68050_PlaylistManager.class), 0, 1);
        // Each waiting request is handled after the cancel and is recorded as cancelled with its
        // own status.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio68050_PlaylistManager.readStatus(app));
        manager.onHandleIntent(expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio68050_PlaylistManager.readStatus(app));
        // The two error broadcasts arrive only once the main looper runs; the slot still holds the
        // same playlist and the manager no longer reports that it is loading or expanding.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), received());
        assertSame(slot, Audio68050_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audio68050_PlaylistManager.isLoadingOrExpanding(app));
    }
}
