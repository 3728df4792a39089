/*
 * Tests the playback service the way the screens use it: the test binds with START, loads a
 * resource-built playlist, then sends action intents and checks state, position and the
 * broadcasts. Setup registers the two asset tones with the shadow media player as 1000 ms tracks,
 * keyed by their offset in the apk, and records the five broadcast kinds through one receiver.
 * Time is driven by idling the main looper, so positions and track ends follow the looper clock,
 * and `events()` drains the recorded broadcasts between steps.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.Torvevio.Tamer.Hossni.audio.action.";
    private static final String BROADCAST = "com.Torvevio.Tamer.Hossni.broadcast.";
    private static final String EXTRA = "com.Torvevio.Tamer.Hossni.extra.";
    /**
     * Asset folder that holds the tones and gives the playlist its path.
     */
    private static final String FOLDER = "Audio71711";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost(app);
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAsTheScreensDo() throws Exception {
        // Asset tracks reach the player as file descriptors: key them by their offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"tone_a.wav", "tone_b.wav"}) {
            AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file);
            // `MediaInfo(1000, 0)` gives each tone a duration of 1000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            fd.close();
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // AudioService is registered with the host under the START action before binding, so the
        // bind below can reach it.
        host.bindable(AudioService.class, ACTION + "START");
        Intent bind = new Intent(ACTION + "START", null, app, AudioService.class);
        bind.putExtra(EXTRA + "PLAYER_TYPE", 0);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The instance is taken from the local binder; it is only set once `host.run()`
                // has processed the bind, which is why the playlist is applied after that call.
                service = (AudioService) ((LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.run();
        service.setPlaylist(playlist(FOLDER));
        service.notifyPlaylistChanged();
    }

    private Playlist playlist(String folder) {
        // The four resource arrays run in parallel: files, titles, descriptions and track types,
        // one entry per track.
        return new PlaylistBuilder(app).setPath(folder + "/playlist_487275_503402_71711")
                .setTrackResources(app, R.array.Audio71711_track_files, R.array.Audio71711_track_titles,
                        R.array.Audio71711_track_descriptions, R.array.Audio71711_track_types)
                .build();
    }

    /**
     * A negative index leaves out TRACK_INDEX, so PLAY acts on the current track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        app.startService(intent);
        host.run();
    }

    /** Names of the broadcasts since the last call: states by name, others by action. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the shared prefix; a state change is listed under the state's name instead.
            String name = intent.getAction().substring(BROADCAST.length());
            events.add(name.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : name);
        }
        // Clearing means that each call sees only the broadcasts since the previous one.
        broadcasts.clear();
        return events;
    }

    private void playToEnd() {
        // 1000 ms matches the registered duration, which is enough for the current track to end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playLoadsTheTrackAndTellsTheScreens() {
        send("PLAY", 1);
        // Going by the order asserted below, index 1 is the now-playing broadcast; track 1 is
        // titled "High Tone".
        assertEquals("High Tone", broadcasts.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), events());
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(PlayerState.Playing, service.getPlaylist().getPlayerState());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void pauseResumesFromTheSamePositionAndStopStops() {
        send("PLAY", 1);
        // After 300 ms of playback, pausing and resuming both keep position 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send("PAUSE", -1);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(300, service.getPosition());
        send("PLAY", -1);
        assertEquals(PlayerState.Playing, service.getState());
        assertEquals(300, service.getPosition());
        // Earlier events are drained so that STOP's events are checked on their own; after a stop
        // the position reads -1.
        events();
        send("STOP", -1);
        assertEquals(List.of("Stopped"), events());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTappedRowIsLoadedAfreshNotResumed() {
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send("PAUSE", -1);
        // With auto-resume off, PLAY with a row index starts again from Preparing at position 0.
        service.setAutoResume(false);
        events();
        send("PLAY", 1);
        assertEquals("Preparing", events().get(0));
        assertEquals(0, service.getPosition());
    }

    @Test
    public void seekMovesThePositionAndTellsTheScreens() {
        send("PLAY", 0);
        events();
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        // After `events()` has cleared the list, the first broadcast is the seek notice carrying
        // 400.
        assertEquals(400, broadcasts.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(400, service.getPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackMoveOn() {
        send("PLAY", 0);
        // Track 0 is "Low Tone" and track 1 is "High Tone"; the end of track 0 moves on to track 1
        // and playback continues.
        send("NEXT", -1);
        assertEquals("High Tone", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals("Low Tone", service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());
        playToEnd();
        assertEquals("High Tone", service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        send("PLAY", 1);
        events();
        // With the default repeat mode, the end of the last track stops playback and leaves the
        // index at 1.
        playToEnd();
        assertEquals(List.of("Stopped"), events());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // With ONE_TRACK, the end of track 1 replays it, so the start and the repeat each yield
        // the same four events.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        playToEnd();
        assertEquals("High Tone", service.getNowPlayingText());
        assertEquals(List.of("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing",
                "Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Playing"), events());

        // With ALL_TRACKS, the end of the last track wraps around to track 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals("Low Tone", service.getNowPlayingText());
        assertEquals(PlayerState.Playing, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsBeforeTheError() {
        // The "Missing" folder points the playlist at assets that were never registered, so
        // playback fails; Stopped is broadcast before ERROR, which makes ERROR the fifth
        // broadcast, at index 4.
        service.setPlaylist(playlist("Missing"));
        send("PLAY", 0);
        assertEquals("Unable to play Low Tone", broadcasts.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(List.of("Preparing", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Stopped", "ERROR"), events());
        assertEquals(PlayerState.Stopped, service.getState());
    }
}
