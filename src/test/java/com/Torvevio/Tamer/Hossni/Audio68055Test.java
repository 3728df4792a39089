/*
 * Drives Audio68055 under Robolectric the way a user would, tapping rows, buttons, menu items and
 * context-menu items, and asserts on views, toasts, dialogs and the screen's audioService,
 * playlist and cache fields. Each test launches the screen through ScreenRunner, and the helpers
 * tap and menu end with run(), which drains runner.host so queued service work reaches the
 * activity before the next check. Every track reports 5000 ms, which sets the seek bar maximum and
 * the time texts. DataSource state is reset after each test, so metadata tags and the descriptor
 * transform set in one test do not carry into another.
 */
package com.Torvevio.Tamer.Hossni;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio68055 as a user drives it: its expandable playlist (with a REMOTE_FILE track) and its own helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio68055Test {
    /**
     * Location of the REMOTE_FILE track. The same string keys its metadata tags, its cache entry
     * and the text it shares.
     */
    private static final String EPISODE = "http://files.example.com/audio/episode1.mp3";
    /**
     * runner owns the service host drained by run(). screen is the controller kept for lifecycle
     * moves and recreate(), and a is its current activity, which is reassigned after a recreation.
     */
    private ScreenRunner runner;
    private ActivityController<Audio68055> screen;
    private Audio68055 a;

    @Before
    public void open() {
        // The track-info and cache tasks do their work when started; results still come through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        runner = new ScreenRunner();
        // MediaInfo(5000, 0) gives every data source a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Launched after both overrides, so the tasks the screen starts while opening already run
        // inline.
        screen = runner.launch(Audio68055.class);
        a = screen.get();
    }

    @After
    public void resetSources() {
        // Clears the static DataSource state, including the file-descriptor transform set in the
        // track-info test.
        DataSource.reset();
    }

    /**
     * Delivers started-service intents and their callbacks to the activity, so assertions see
     * their effects.
     */
    private void run() {
        runner.host.run();
    }

    /**
     * populateItems lays the list out so that getChildAt returns a real row view. The position is
     * a child index, which matches the adapter position only while the list is scrolled to its
     * top.
     */
    private View row(int position) {
        ListView list = a.getListView();
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        run();
    }

    /**
     * The shadow passes a menu item with this id to the screen's options-menu handling, and run()
     * then lets any resulting service work finish.
     */
    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks the item titled choice (null: picks none); returns the titles offered. */
    private List<String> context(int position, String choice) {
        // The shadowed context menu appears as an AlertDialog whose list holds the offered titles
        // in order.
        a.getListView().showContextMenuForChild(row(position));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        if (choice != null) {
            shadowOf(items).performItemClick(titles.indexOf(choice));
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next share that
     * was started.
     */
    private String shared() {
        return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Indicators are compared by the resource id their drawable was created from, not by pixels.
     */
    private int drawn(int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensTheExpandedPlaylistWithItsMenus() {
        // The expanded playlist holds three tracks, and the REMOTE_FILE episode is the third row.
        assertEquals(3, a.getListAdapter().getCount());
        assertEquals("Episode One", rowTitle(2));
        // Launching binds both the audio service and the cache service.
        assertNotNull(a.audioService.getPlaylist());
        assertTrue(a.cacheServiceBound);
        assertNotNull(a.audioCacheService);
        // The code offers no download or delete items, not even for the REMOTE_FILE track.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), context(2, null));

        menu(R.id.about);
        assertEquals(a.getString(R.string.about_dialog_title, a.getString(R.string.app_name)),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Playing row 1 makes it current. The selection is then moved to 0, so goto_current_track
        // has to move it back to 1.
        a.getListView().performItemClick(row(1), 1, 1);
        run();
        a.getListView().setSelection(0);
        menu(R.id.goto_current_track);
        assertEquals(1, a.getListView().getSelectedItemPosition());
        // After stop no track is current, so the same menu item shows a toast instead of moving
        // the selection.
        menu(R.id.stop);
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowTapPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        // Row 0 is "First Tone", and playing it switches the visible button from play to pause.
        a.getListView().performItemClick(row(0), 0, 0);
        run();
        assertEquals(PlayerState.Playing, a.audioService.getState());
        assertEquals("First Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        // ProgressUpdater3 moves the bar and the time every second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(PlayerState.Paused, a.audioService.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // BlinkRunnable2's first step hides the time.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertEquals(PlayerState.Playing, a.audioService.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        // In sequential order, next moves from the first tone to the second and prev moves back.
        tap(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("First Tone", text(R.id.track_title));

        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        // fromUser is true, so this counts as a drag and seeks the service to 2600 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2600, true);
        run();
        assertEquals(2600, a.audioService.getPosition());
        assertEquals(2600, bar.getProgress());
        // The time shows whole seconds: 2600 ms becomes 0:02, and the 600 ms remainder is dropped.
        assertEquals("0:02", text(R.id.time_current));

        // Stopping clears the track title and resets the shown time to 0:00.
        menu(R.id.stop);
        assertEquals(PlayerState.Stopped, a.audioService.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheBoxesAndTheMenu() {
        // Each tap on the shuffle box toggles the mode, shows a matching toast and swaps the
        // indicator drawable.
        tap(R.id.indicator_shuffle_box);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, a.audioService.getPlaylistMode());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawn(R.id.indicator_shuffle));
        tap(R.id.indicator_shuffle_box);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, a.playlist.getPlaylistMode());

        // Three taps on the repeat box step through ONE_TRACK, ALL_TRACKS and OFF, and tap i shows
        // toasts[i].
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat_box);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], a.audioService.getRepeatMode());
        }
        // The menu sets a repeat mode directly rather than stepping through the cycle.
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, a.playlist.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawn(R.id.indicator_repeat));
        // Lays the rows out before shuffling, so there are views for the new order to redraw.
        row(0);
        menu(R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, a.getPlaylistMode());
        // The rows shown follow the shuffled play order.
        for (int i = 0; i < 60 && "First Tone".equals(a.playlist.getItem(0).getTitle()); i++) {
            tap(R.id.indicator_shuffle_box);
        }
        // The check runs even if all 60 reshuffles left "First Tone" first. What it requires is
        // that row 0 shows playlist item 0.
        assertEquals(a.playlist.getItem(0).getTitle(), rowTitle(0));
    }

    @Test
    public void trackInfoShowsAssetTagsAndTheRemoteFilesTagsAndCancelStopsIt() throws Exception {
        // Each asset in the APK has its own offset: tag tone_a.wav as the screen opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // openFd gives the asset's start offset inside the APK, and the transform turns it into
        // the same key the retriever will be handed.
        long offset = a.getAssets().openFd("Audio68055/tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk@" + offset), METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE), METADATA_KEY_ARTIST, "The Host");

        // The info task runs inline and posts its dialog, so run() makes the dialog appear.
        context(0, "Track info");
        run();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The first tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // No album tag was added, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // OK closes the dialog and clears showingTrackInfo.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(a.showingTrackInfo);

        // Robolectric's showDialog prepares a dialog only when it creates it: the REMOTE_FILE track's
        // tags are read from the fields the dialog shows.
        context(2, "Track info");
        run();
        assertEquals("The Host", a.trackInfoArtist);
        assertEquals("The first episode.", a.trackInfoDescription);
        assertTrue(a.showingTrackInfo);
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertFalse(a.showingTrackInfo);

        // Cancelling "getting track info" while the task waits drops its result.
        List<Runnable> waiting = new ArrayList<>();
        // From here on, tasks are only collected in waiting, so the progress dialog stays up until
        // they are run by hand.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        context(1, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        progress.cancel();
        run();
        // Running the held task after the cancel opens nothing, so the latest dialog is still the
        // progress one.
        waiting.forEach(Runnable::run);
        run();
        assertNull(a.trackInfoTask);
        assertNull(a.trackInfoItem);
        assertFalse(a.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());

        // Turned while the tags are read: the lookup starts again before the playlist has loaded
        // again, and shows the track's own details. Android shows the kept dialog again itself.
        context(0, "Track info");
        // recreate() keeps the controller but yields a new activity. Dialog id 3 is then shown on
        // it, and run() lets its lookup proceed.
        a = screen.recreate().get();
        a.showDialog(3);
        run();
        assertEquals("The first tone.", a.trackInfoDescription);
    }

    @Test
    public void ringtoneNotificationAndAlarmWithTheirRefusals() {
        // With external storage unmounted, setting a notification sound is refused with a toast
        // naming that sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(0, "Set as notification sound");
        run();
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context(1, "Set as alarm sound");
        // peekNextStartedService leaves the intent queued, so the later run() still hands it to
        // SetRingtoneService.
        Intent request = shadowOf(a.getApplication()).peekNextStartedService();
        assertEquals("tone_b.wav", ((AudioItem) request.getParcelableExtra(
                "com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_ITEM")).getLocation());
        assertEquals("Audio68055", request.getStringExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_FOLDER"));
        run();
        // SetRingtoneService copied the track among the alarms.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_b.wav").exists());

        // A device without a phone is not offered the ringtone.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(context(0, null).contains("Set as ringtone"));
    }

    @Test
    public void shareFromARowAndFromTheMenu() {
        // The REMOTE_FILE track's location follows its title.
        context(2, "Share");
        assertEquals("Listening to Episode One " + EPISODE, shared());
        // With nothing playing, sharing from the menu names the app.
        menu(R.id.share);
        assertEquals("Listening to " + a.getString(R.string.app_name), shared());
        // Once row 1 plays, sharing from the menu names that track instead.
        a.getListView().performItemClick(row(1), 1, 1);
        run();
        menu(R.id.share);
        assertEquals("Listening to Second Tone", shared());
    }

    @Test
    public void refreshExpandsAgainAndTheSavedPlaylistIsLoadedOnReturn() {
        // Refresh expands the playlist again and records its status as SAVED.
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio68055_PlaylistManager.readStatus(a));
        assertEquals(3, a.getListAdapter().getCount());
        a.getListView().performItemClick(row(1), 1, 1);
        run();
        Playlist before = a.playlist;

        // Stopping the screen writes the playlist file that the next start loads.
        screen.pause().stop();
        run();
        assertTrue(a.getFileStreamPath("Audio68055_playlist.json").exists());
        // Restarting asks the playlist manager to LOAD. The peek leaves that request queued for
        // run().
        screen.restart();
        assertEquals("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.LOAD",
                shadowOf(a.getApplication()).peekNextStartedService().getAction());
        screen.resume();
        run();
        // The loaded playlist is a new object, yet it keeps current index 1 and the same row
        // titles.
        assertNotSame(before, a.playlist);
        assertEquals(1, a.playlist.getCurrentIndex());
        assertEquals("Second Tone", rowTitle(1));
    }

    @Test
    public void theCachedMarkFollowsTheFileAndTheRefreshClearsAStaleFlag() throws Exception {
        AudioCacheService cache = a.audioCacheService;
        // Creates an empty file at the path the cache would use for the episode, then records it
        // as the episode's cached copy.
        File file = new File(cache.createFilePath(EPISODE));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setItemPath(EPISODE, file.getPath());
        cache.setItemFlag(EPISODE, true);
        // Leaving and coming back rebinds the cache, whose connection starts the refresh.
        screen.pause().stop().restart().resume();
        run();
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_cached).getVisibility());
        assertTrue(cache.getItem(EPISODE).isCached());

        // With the file gone, the next refresh clears the episode's cached flag and hides its row
        // mark.
        file.delete();
        screen.pause().stop().restart().resume();
        run();
        assertFalse(cache.getItem(EPISODE).isCached());
        assertEquals(View.GONE, row(2).findViewById(R.id.row_cached).getVisibility());
    }
}
