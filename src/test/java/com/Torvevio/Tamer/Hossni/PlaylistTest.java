/*
 * Checks the playlist rules through Playlist, PlaylistBuilder, AudioItem and PlaylistStore under
 * Robolectric: shuffle order, next and previous moves for each repeat mode, parcel and Bundle
 * round trips of one track, a save and load of a whole playlist through the store, and which
 * resource arrays give an expandable playlist. Most tests start from the playlist helper, which
 * fills in numbered file names and nothing else. Each test builds its own objects. The store test
 * writes and then reads back the same file name within that one test.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: order, next/previous, parcels and the stored form. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Makes n file names t0.wav up to t(n-1).wav, so n = 3 gives t0.wav, t1.wav and t2.wav, and n
     * = 0 gives an empty playlist.
     */
    private static Playlist playlist(int n, RepeatMode repeat) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
        }
        // The title, description and type arrays are empty, so every track gets the builder's
        // defaults; the shuffle test shows these are an empty title and an asset.
        return new PlaylistBuilder("Audio68050/p", "P").setRepeatMode(repeat)
                .withDefaultTracks(files, new String[0], new String[0], new String[0]).build();
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist p = playlist(20, RepeatMode.OFF);
        // Index 7 sits mid-list, so tracks lie on both sides of the current one when the order is
        // shuffled.
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.shuffle();
        // Shuffling reorders playback but must not change which AudioItem instance is current.
        assertSame(current, p.getCurrentItem());
        int[] order = p.getOrder();
        // Sorted, a valid order of 20 tracks must end in 19 and hold 20 distinct values.
        Arrays.sort(order);
        assertEquals(19, order[19]);
        assertEquals(20, Arrays.stream(order).distinct().count());
        // Back to sequential: array order, same current item.
        p.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        // Back in sequential mode, the current index is the item's array position again, which is
        // 7.
        assertEquals(7, p.getCurrentIndex());
        assertEquals("t3.wav", p.getItemLocation(3));
        assertEquals(3, p.indexOfLocation("t3.wav"));
        // Missing array entries give an empty title and an asset.
        assertEquals("", current.getTitle());
        assertTrue(current.isAsset());
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() {
        // Repeat off: the first manual move lands on index 0, and moving back from 0 stays at 0.
        Playlist off = playlist(3, RepeatMode.OFF);
        assertTrue(off.moveToNext(AdvanceMode.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        // At the last track with repeat off, an automatic advance reports false and leaves the
        // index at 2.
        assertFalse(off.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.moveToPrevious();
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(3, RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Repeat one track: an automatic advance replays index 1, a manual one moves on to 2, and
        // a manual move past the end reports false, so this mode does not wrap.
        assertTrue(one.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.moveToNext(AdvanceMode.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.moveToNext(AdvanceMode.MANUAL));

        Playlist all = playlist(3, RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // Repeat all wraps both ways: 2 moves forward to 0, and 0 moves back to 2.
        assertTrue(all.moveToNext(AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        all.moveToPrevious();
        assertEquals(2, all.getCurrentIndex());

        // An empty playlist cannot advance, even under repeat all.
        assertFalse(playlist(0, RepeatMode.ALL_TRACKS).moveToNext(AdvanceMode.AUTOMATIC));
    }

    @Test
    public void audioItemSurvivesParcelAndBundle() {
        // The album is null so that the parcel copy must carry a null field through unchanged.
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "D", TrackType.REMOTE_FILE, "Ar", null, "1999");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(Arrays.asList("http://h/a.mp3", "A", "D", TrackType.REMOTE_FILE, "Ar", null, "1999"),
                Arrays.asList(copy.getLocation(), copy.getTitle(), copy.getDescription(), copy.getTrackType(),
                        copy.getArtist(), copy.getAlbum(), copy.getYear()));
        // A remote file track counts as both cacheable and remote.
        assertTrue(copy.isCacheable() && copy.isRemote());
        assertTrue(AudioItem.isSame(item, copy));
        // emptyItem() does not count as the same as an asset item whose location, title and
        // description are all empty.
        assertFalse(AudioItem.isSame(AudioItem.emptyItem(), new AudioItem("", "", "", TrackType.ASSET, null, null, null)));

        Bundle bundle = new Bundle();
        bundle.putParcelable("GettingTrackInfo", item);
        parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The AudioItem class loader is passed so that the bundle can find AudioItem's CREATOR
        // when it reads the parcelable back.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem fromBundle = read.getParcelable("GettingTrackInfo");
        assertNotSame(item, fromBundle);
        assertEquals("1999", fromBundle.getYear());
        assertEquals(TrackType.REMOTE_FILE, fromBundle.getTrackType());
    }

    @Test
    public void storeRoundTripKeepsFieldsEnumsAndOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<AudioItem> tracks = new ArrayList<>();
        tracks.add(new AudioItem("a.wav", "A", "", TrackType.ASSET, null, null, null));
        tracks.add(new AudioItem("http://s/live", "L", "Live", TrackType.LIVE_STREAM, "Ar", "Al", "2001"));
        tracks.add(new AudioItem("http://f/e.mp3", "E", "", TrackType.REMOTE_FILE, null, null, null));
        // Order {2, 0, 1} with position 1 and non-default modes make the store test tell stored
        // values apart from defaults.
        Playlist saved = new PlaylistBuilder("Audio68055/p", "T").withDescription("D").withTracks(tracks)
                .withOrder(new int[] {2, 0, 1}).withPosition(1).setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ONE_TRACK).setOwnerClassName("X").build();
        // The player state is set to Playing before the save, but the loaded playlist reports
        // Stopped.
        saved.setPlayerState(PlayerState.Playing);
        // The store's timestamp must fall between this moment and the end of the load.
        long before = System.currentTimeMillis();
        new PlaylistStore(saved).save(app, "p.json");

        PlaylistStore store = new PlaylistStore();
        store.load(app, "p.json");
        assertFalse(store.hasFailed());
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        Playlist p = store.readPlaylist(app);
        // The loaded playlist matches the saved one but is not equal to it.
        assertTrue(p.matches(saved));
        assertFalse(p.equals(saved));
        // ExpandMode.AUTOMATIC is expected although the builder never sets it.
        assertEquals(Arrays.asList("T", "D", PlaylistMode.SHUFFLE, RepeatMode.ONE_TRACK, ExpandMode.AUTOMATIC, 1, PlayerState.Stopped),
                Arrays.asList(p.getTitle(), p.getDescription(), p.getPlaylistMode(), p.getRepeatMode(), p.getType(),
                        p.getCurrentIndex(), p.getPlayerState()));
        assertArrayEquals(new int[] {2, 0, 1}, p.getOrder());
        // Position 1 in order {2, 0, 1} picks track 0, which is a.wav.
        assertEquals("a.wav", p.getCurrentItem().getLocation());
        AudioItem live = p.getTracks().get(1);
        assertEquals(Arrays.asList("http://s/live", "L", "Live", TrackType.LIVE_STREAM, "Ar", "Al", "2001"),
                Arrays.asList(live.getLocation(), live.getTitle(), live.getDescription(), live.getTrackType(),
                        live.getArtist(), live.getAlbum(), live.getYear()));
        // A null artist comes back as null, not as an empty string.
        assertNull(p.getTracks().get(0).getArtist());
    }

    @Test
    public void expandableOnlyWithRemoteTracksAndCancelledBuildGivesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The two resource sets give opposite answers for isExpandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio68050_track_types, R.array.Audio68050_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio71711_track_types, R.array.Audio71711_track_files));
        Playlist local = new PlaylistBuilder(app).setPath("Audio71711/p").setTrackResources(app,
                R.array.Audio71711_track_files, R.array.Audio71711_track_titles,
                R.array.Audio71711_track_descriptions, R.array.Audio71711_track_types).build();
        assertEquals(2, local.size());
        // A playlist built from resources has two tracks and no current track (-1) until a move.
        assertEquals(-1, local.getCurrentIndex());

        PlaylistBuilder builder = new PlaylistBuilder("x", null)
                .withDefaultTracks(new String[] {"a"}, new String[0], new String[0], new String[0]);
        // A builder is pending before build; once it is cancelled, build returns null and the
        // builder is neither pending nor running.
        assertTrue(builder.isPending());
        builder.cancel();
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isPending() || builder.isRunning());
    }
}
