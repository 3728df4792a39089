/*
 * Exercises Audio71711 under Robolectric through ScreenRunner. Each test clicks views, list rows
 * or menu items, or calls onContextItemSelected directly, then drains the ServiceHost with
 * host.run() before checking the screen's fields, its service, its AudioCacheService and the
 * dialogs and toasts it showed. Tracks report 5000 ms and AsyncTask work runs inline, so idle(ms)
 * advancing the main looper is what drives the one-second progress updates and the half-second
 * blink of the paused time. Context actions are chosen by group and item id without showing a
 * menu, and group 6 with a row number opens track info in these tests.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio71711's own helpers as a user meets them; the paths all screens share are in Audio68050Test. */
@RunWith(RobolectricTestRunner.class)
public class Audio71711Test {
    /**
     * JUnit makes a new instance per test, so each test gets its own runner, and app and host come
     * from that runner.
     */
    private final ScreenRunner runner = new ScreenRunner();
    private final Application app = runner.app;
    private final ServiceHost host = runner.host;
    private ActivityController<Audio71711> controller;
    private Audio71711 screen;

    @Before
    public void open() {
        // Five-second tracks, so the bar and the time text have seconds to show.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Background tasks (track info, the cache refresh) run when started; results arrive on idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
    }

    /**
     * Replaces controller and screen. After a destroy this yields a fresh activity served by the
     * same host, whose service still holds the old playlist.
     */
    private void start() {
        controller = runner.launch(Audio71711.class);
        screen = controller.get();
    }

    /**
     * The looper goes first so runnables due within ms run, then host.run() delivers any service
     * work they started.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * RoboMenuItem(row) uses the row position as the item id, and the group id picks the action.
     * The handler is called directly, without a shown menu.
     */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row, so no layout pass is needed to
        // read its current state.
        return screen.getListAdapter().getView(position, null, screen.getListView());
    }

    private static int resId(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openHandsItsPlaylistToTheServiceAndAdoptsItBackWhilePaused() {
        assertEquals(R.drawable.audio71711_background_image, resId(screen.findViewById(R.id.background_image)));
        assertSame(screen.playlist, screen.service.getPlaylist());
        // One repeat tap selects ONE_TRACK, which the relaunched screen shows as the repeat-one
        // icon.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        shadowOf(screen.getListView()).performItemClick(1);
        host.run();
        screen.findViewById(R.id.pause).performClick();
        host.run();
        // A paused track is still current: "Go to current track" selects its row.
        screen.getListView().setSelection(0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
        Playlist playing = screen.service.getPlaylist();
        // Destroying the activity leaves the service, playlist included, in the host for start()
        // to find.
        controller.pause().stop().destroy();

        // Back on the screen: its new playlist matches the service's, so the service's is adopted,
        // the indicators show the saved modes and the paused time blinks at once.
        start();
        assertSame(playing, screen.playlist);
        assertEquals(R.drawable.ic_indicator_repeat_one, resId(screen.findViewById(R.id.indicator_repeat)));
        assertEquals(R.drawable.ic_indicator_shuffle_off, resId(screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(View.INVISIBLE, screen.timeCurrent.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.timeCurrent.getVisibility());
    }

    @Test
    public void playMovesTheBarEverySecondAndADragSeeks() {
        shadowOf(screen.getListView()).performItemClick(0);
        host.run();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        // Updates at 1000 and 2000 ms fall inside 2500 ms, so progress is at least 2000 and the
        // time reads 0:02.
        idle(2500);
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", screen.timeCurrent.getText().toString());

        // fromUser is true, so the service seeks to 4000 ms and the time text becomes 0:04.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        host.run();
        assertEquals(4000, screen.service.getPosition());
        assertEquals("0:04", screen.timeCurrent.getText().toString());
        // Code's own progress changes do not seek.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, false);
        assertEquals(4000, screen.service.getPosition());

        // Paused, the time blinks every half second; playing again it stays shown.
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.INVISIBLE, screen.timeCurrent.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, screen.timeCurrent.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, screen.timeCurrent.getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.run();
        idle(500);
        assertEquals(View.VISIBLE, screen.timeCurrent.getVisibility());
    }

    @Test
    public void shuffleRedrawsTheRowsSoATapPlaysTheRowShown() {
        ListView list = screen.getListView();
        shadowOf(list).populateItems();
        // Toggles shuffle until its random order puts the high tone first.
        for (int i = 0; i < 60 && !"High Tone".equals(screen.playlist.getItem(0).getTitle()); i++) {
            screen.findViewById(R.id.indicator_shuffle_box).performClick();
        }
        // Rows are laid out again after the reshuffles, so child 0 reflects the new order.
        shadowOf(list).populateItems();
        assertEquals("High Tone", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Tapping the first shown row plays the high tone, so a tap follows the shuffled order
        // rather than the original one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.run();
        assertEquals("High Tone", screen.service.getCurrentItem().getTitle());
    }

    @Test
    public void trackInfoShowsTheAssetTagsAndOkClosesIt() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio71711/tone_a.wav");
        // Through the transform this key is "asset@" plus the asset's offset, the same key the
        // screen's retriever is given for tone_a.wav.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        // Track info for row 0, "Low Tone". The inline task already shows the dialog, with no idle
        // needed.
        pick(6, 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Low Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A low tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // Once the info dialog is shown, the pending item is cleared.
        assertNull(screen.pendingItem);
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoCancelledWhileLoadingShowsNothing() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the progress dialog stays up until it is
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pick(6, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancelling clears both the task and the pending item and closes the progress dialog.
        progress.cancel();
        host.run();
        assertNull(screen.trackInfoTask);
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());
        // The held task runs after the cancel, and still no info dialog opens.
        for (Runnable r : held) r.run();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutTagsOrItem() {
        // An asset that cannot be opened: the dialog shows the title and description only.
        screen.playlist = new PlaylistBuilder("Audio71711/playlist_487275_503402_71711", "")
                .withDefaultTracks(new String[] {"gone.wav"}, new String[] {"Gone"}, new String[] {"Not shipped."},
                        new String[] {"ASSET"}).build();
        pick(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Not shipped.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // No pending item (a restore without one): the progress dialog closes with a toast.
        screen.showDialog(3);
        host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheRefreshOnConnectClearsStaleFlagsAndMarksThePlayingRow() throws Exception {
        // Plays row 0, tone_a.wav, so the refresh sees it as the playing item.
        shadowOf(screen.getListView()).performItemClick(0);
        host.run();
        // A real temporary file gives tone_b.wav a cached copy that exists, while tone_a.wav is
        // flagged with no copy at all.
        File copy = File.createTempFile("tone_b", ".wav");
        copy.deleteOnExit();
        AudioCacheService cache = screen.cacheService;
        cache.setItemPath("tone_b.wav", copy.getPath());
        cache.setItemFlag("tone_b.wav", true);
        cache.setItemFlag("tone_a.wav", true);
        // Stopping and then restarting rebinds the cache, and its connection starts the refresh.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run();
        // The refresh clears tone_a.wav's stale flag but reports it as PLAYING, and it marks only
        // row 1, tone_b.wav, as cached.
        assertFalse(cache.getItem("tone_a.wav").isCached());
        assertTrue(cache.getItem("tone_b.wav").isCached());
        assertEquals(CacheState.PLAYING, cache.getStatus("tone_a.wav"));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_cached).getVisibility());
    }
}
