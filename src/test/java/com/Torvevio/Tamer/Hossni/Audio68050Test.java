/*
 * Drives the Audio68050 screen through Robolectric as a user would. A ScreenRunner launches it,
 * and each tap, options menu choice or context menu choice is followed by a run of the runner's
 * host before anything is checked. The tests cover the list rows, the music controls against
 * AudioService, the shuffle and repeat modes stored in shared preferences, track-info dialogs fed
 * by a local HTTP server and fake media tags, setting sounds in a test media store, shared text,
 * refreshing and saving the playlist, the about dialog and launching by name. setUp clears the
 * current playlist and gives every media source a five-second length.
 */
package com.Torvevio.Tamer.Hossni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio68050's jobs as a user runs them: the launcher starts it, then taps, menus and context menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio68050Test {
    /**
     * The file the screen saves its playlist to in the app's files directory. savedPlaylist writes
     * it, and the refresh test reads and edits it.
     */
    private static final String FILE = "Audio68050_playlist.json";

    private ScreenRunner runner;
    private ActivityController<Audio68050> controller;
    private Audio68050 screen;
    private HttpServer server;
    /**
     * Gates the fake server's answer. The default count of zero lets it answer at once, and the
     * track-info test swaps in a latch of one to hold it back. The field is volatile because the
     * server thread reads it.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void setUp() {
        // Cleared so the screen does not start from a playlist that an earlier test left current.
        Audio68050_PlaylistManager.setCurrentPlaylist(null);
        runner = new ScreenRunner();
        // Five-second tracks, so a second of playing shows on the clock before a track ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void tearDown() {
        // Only the track-info test creates a server, so in the other tests the field is still null
        // here.
        if (server != null) server.stop(0);
    }

    private Audio68050 launch() {
        controller = runner.launch(Audio68050.class);
        return screen = controller.get();
    }

    /**
     * Each user-action helper below ends with this call, so the host's queued work is done before
     * the assertions run.
     */
    private void run() {
        runner.host.run();
    }

    private AudioService service() {
        return runner.host.service(AudioService.class);
    }

    /**
     * The preference file the screen keeps its modes in. Tests write REPEAT_MODE here before
     * launch and read PLAYLIST_MODE and REPEAT_MODE back after taps.
     */
    private SharedPreferences prefs() {
        return runner.app.getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** The resource the image view's drawable was loaded from. */
    private static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void tapRow(int position) {
        ListView list = screen.getListView();
        // Clicks the row view that the adapter builds, passing the position as both the position
        // and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            titles.add(((AudioItem) screen.getListAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The titles the list view shows once it has laid out its rows. */
    private List<String> shown() {
        ListView list = screen.getListView();
        // Measuring and laying out at 480 by 800 makes the list create its child views. Unlike
        // rows(), this reads the titles those views show, not the adapter's items.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The options menu as the action bar builds and prepares it when the user opens it. */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        // Both the create and the prepare step run, so checked states set while preparing are
        // visible to the tests.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int id) {
        choose(optionsMenu(), id);
    }

    private void choose(Menu menu, int id) {
        // Goes through onMenuItemSelected with the options-panel feature, the path a real menu tap
        // takes.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        run();
    }

    /** The context menu a long press on the row opens. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = screen.getListView();
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position));
        return menu;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches by shown title and returns null when no item has it; the ringtone test
            // relies on this to see that an item was left out.
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        return null;
    }

    /** Chooses a context item; the started intents are left for run(). */
    private void choose(ContextMenu menu, int title) {
        screen.onContextItemSelected(item(menu, screen.getString(title)));
    }

    private void choose(int position, int title) {
        choose(contextMenu(position), title);
        run();
    }

    private String shared() {
        // Takes the next started activity, so each call uses up one share intent. That intent must
        // be ACTION_SEND, and its EXTRA_TEXT is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Leaves a saved playlist of these tracks, as an earlier run of the screen would. */
    private void savedPlaylist(AudioItem... tracks) throws Exception {
        // Saved under the screen's playlist name to FILE, so the next launch shows these tracks
        // instead of its defaults.
        new PlaylistStore(new PlaylistBuilder("Audio68050/playlist_487275_503402_68050", null)
                .withTracks(Arrays.asList(tracks)).build()).save(runner.app, FILE);
    }

    private static AudioItem asset(String file, String title, String description) {
        // The last three constructor values are the artist, album and year tags, which are left
        // empty here.
        return new AudioItem(file, title, description, TrackType.ASSET, null, null, null);
    }

    @Test
    public void opensWithItsTracksControlsAndStoredModes() {
        // Written before launch, so the repeat indicator must show the stored mode.
        prefs().edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        launch();
        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        assertEquals(List.of("Morning Tone", "Evening Tone", "Live Radio"), rows());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.seekbar));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(R.drawable.ic_indicator_shuffle_off, image(screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_indicator_repeat_all, image(screen.findViewById(R.id.indicator_repeat)));
    }

    @Test
    public void tappingARowPlaysItThroughTheService() {
        launch();
        // Row 1 is Evening Tone in the default list.
        tapRow(1);
        assertTrue(service().isPlaying());
        assertEquals("Evening Tone", service().getCurrentItem().getTitle());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("Evening Tone", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // With the five-second length from setUp, the seek bar's max is 5000 ms, which
        // TimeFormatter shows as 0:05.
        assertEquals(5000, bar.getMax());
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the main looper by one second moves the fake player on, and 1000 ms reads as
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 1000);
        ListView list = screen.getListView();
        View row = list.getAdapter().getView(1, null, list);
        // The playing row's state icon is the platform play drawable.
        assertEquals(android.R.drawable.ic_media_play, image(row.findViewById(R.id.row_state)));
    }

    @Test
    public void musicControlsPauseResumeSkipStopAndSeek() {
        launch();
        tapRow(1);
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused, the current time blinks: half a second later its visibility differs from
        // what it was.
        int shown = visibility(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, visibility(R.id.time_current));

        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // From Evening Tone, next goes to Live Radio and previous comes back.
        tap(R.id.next);
        assertEquals("Live Radio", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Evening Tone", text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's own listener with fromUser true, as a drag would. 2500 ms shows as
        // 0:02 because TimeFormatter drops the part below a second.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        run();
        assertEquals(2500, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stop is an options menu item, not a button, and after it the title text is empty.
        choose(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatBoxesAndSubmenusSetTheStoredModes() {
        launch();
        // Each tap on the shuffle box switches between SHUFFLE and SEQUENTIAL in the preferences
        // and shows a toast with the new state.
        tap(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_indicator_shuffle_on, image(screen.findViewById(R.id.indicator_shuffle)));
        tap(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        // The repeat box cycles off -> one -> all -> off.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] images = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().getString("REPEAT_MODE", null));
            assertEquals(images[i], image(screen.findViewById(R.id.indicator_repeat)));
        }

        // After the loop both modes are off again, and the menu's check marks show that.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Both choices go through the same menu object, and a freshly built menu afterwards shows
        // the new check marks.
        choose(menu, R.id.repeat_mode_all);
        choose(menu, R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        // The list shows the new play order at once: a tap on a row plays the title it shows.
        tap(R.id.indicator_shuffle_box);
        // Shuffle was on and the tap above turned it off, so these are the sequential titles as
        // laid out.
        List<String> sequential = shown();
        // A shuffle can keep the same order by chance. The box is therefore tapped until the
        // adapter's order differs, and a tap that lands back on sequential also loops again.
        do tap(R.id.indicator_shuffle_box); while (rows().equals(sequential));
        // The laid-out rows must match the adapter, which shows the list was redrawn.
        assertEquals(rows(), shown());
    }

    @Test
    public void trackInfoShowsTagsOrServerStatisticsAndCanBeCancelled() throws Exception {
        // Port 0 picks a free port. The handler answers /7.html with a statistics body once the
        // answer latch lets it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            try {
                // Waits at most 20 seconds, and returns at once while the latch is zero.
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = "<html><body>12,1,40,100,30,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The live track points at this server, so the stream's statistics come from its /7.html.
        String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        savedPlaylist(asset("tone_a.wav", "Morning Tone", "A short morning tone."),
                new AudioItem(live, "Live Radio", "The live radio stream.", TrackType.LIVE_STREAM, null, null, null));
        AssetFileDescriptor afd = runner.app.getAssets().openFd("Audio68050/tone_a.wav");
        // The device reads the same bytes of the package whichever descriptor opens them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Because the transform names a descriptor by its offset, the DataSource built here
        // matches the one made when the same asset is opened, and the fake tags below attach to
        // it.
        DataSource tagged = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        launch();

        // Morning Tone has artist and album tags but no year, and it is not a stream, so the year
        // and statistics views are hidden.
        trackInfo(0);
        assertEquals("Morning Tone", text(dialog(), R.id.title_text));
        assertEquals("The Band", text(dialog(), R.id.artist_text));
        assertEquals("Tones", text(dialog(), R.id.album_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short morning tone.", text(dialog(), R.id.description_text));
        ok();

        // Turned while the tags are read: the lookup starts again before the playlist has loaded
        // again, and shows the track's own title and description.
        choose(contextMenu(0), R.string.audio_context_menu_track_info);
        // recreate gives a new activity instance, so screen has to be reassigned.
        screen = controller.recreate().get();
        // Android shows the kept dialog again itself; Robolectric keeps none, so the test does.
        screen.showDialog(Audio68050.GET_TRACK_INFO_ID);
        run();
        assertEquals("A short morning tone.", text(dialog(), R.id.description_text));
        ok();

        // Robolectric prepares a kept dialog only when it creates it (Android does it at every
        // show), so the stream's dialog is looked at on a new start of the screen.
        launch();
        trackInfo(1);
        // For a stream, the title gets the server's current song after a blank line, and the
        // statistics become labelled lines.
        assertEquals("Live Radio\n\nArtist - Song", text(dialog(), R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog(), R.id.shoutcast_text));
        ok();

        // Cancelled while the server is still answering: no info dialog follows.
        answer = new CountDownLatch(1);
        choose(contextMenu(1), R.string.audio_context_menu_track_info);
        // The task is captured before cancelling because cancelling clears pendingTask.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        run();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        // Even after the server is released and the task could finish, no info dialog appears and
        // showingTrackInfo stays false.
        answer.countDown();
        run();
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens track info of a row: the progress dialog shows until the task has its result. */
    private void trackInfo(int position) throws Exception {
        choose(contextMenu(position), R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((AsyncTask<?, ?, ?>) screen.pendingTask).get(20, TimeUnit.SECONDS);
        run();
        assertTrue(dialog().isShowing());
    }

    private void ok() {
        // Pressing the positive button must clear showingTrackInfo.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        assertFalse(screen.showingTrackInfo);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmUnlessRefused() {
        // Registers a test media store under MediaStore's authority and reports storage as
        // mounted, so setting a sound can insert rows.
        SetRingtoneServiceTest.MediaStoreHost media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaStoreHost.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each choice sets row 1 as one kind of sound and inserts a new media row. The default
            // URI of that type then ends in ids 1, 2 and 3 in turn, and the first row's path shows
            // the file is tone_b.wav.
            choose(1, items[i]);
            assertEquals(i + 1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(runner.app, types[i])));
        }
        assertTrue(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA).endsWith("tone_b.wav"));

        // Row 2 is the live stream, which is refused with a toast.
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // The menu is built while the device still has a phone, then the phone type is set to
        // none. A menu built after that leaves out the ringtone item, and choosing the item from
        // the older menu shows the no-phone toast.
        ContextMenu opened = contextMenu(0);
        shadowOf((TelephonyManager) runner.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(contextMenu(0), screen.getString(R.string.audio_context_menu_ringtone)));
        choose(opened, R.string.audio_context_menu_ringtone);
        assertEquals("This device has no phone: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the choice is refused, and the store still holds only the three
        // rows from the loop.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, media.rows.size());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        launch();
        // The share text for a stream adds its URL, while the text for an asset does not.
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Evening Tone", shared());
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live Radio http://stream.example.com:8000/live", shared());

        // With nothing playing, the options menu share names the app title. Once the stream is
        // tapped, it names the playing track with its URL.
        choose(R.id.share);
        assertEquals("Listening to Audio Player", shared());
        tapRow(2);
        choose(R.id.share);
        assertEquals("Listening to Live Radio http://stream.example.com:8000/live", shared());
    }

    @Test
    public void sharedTextListsTheTagsATrackHas() throws Exception {
        // Empty or null tags are dropped from the parentheses, a remote file adds its URL, and a
        // track with an empty title is shared by its file name.
        savedPlaylist(new AudioItem("a.wav", "A", "", TrackType.ASSET, "Band", "Album", "2016"),
                new AudioItem("b.wav", "B", "", TrackType.ASSET, null, "Album", "2016"),
                new AudioItem("c.wav", "C", "", TrackType.ASSET, "", "", "2016"),
                new AudioItem("http://127.0.0.1/d.mp3", "D", "", TrackType.REMOTE_FILE, "Band", null, null),
                new AudioItem("e.wav", "", "", TrackType.ASSET, "Band", null, null));
        launch();
        String[] forms = {"A (Band, Album, 2016)", "B (Album, 2016)", "C (2016)", "D (Band) http://127.0.0.1/d.mp3", "e.wav"};
        for (int i = 0; i < forms.length; i++) {
            choose(i, R.string.audio_context_menu_share);
            assertEquals("Listening to " + forms[i], shared());
        }
    }

    @Test
    public void refreshRebuildsTheListAndTheSavedPlaylistLoadsOnTheNextStart() throws Exception {
        launch();
        // Kept to check that refresh replaces the playlist object.
        Playlist before = screen.playlist;
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // No run() comes before the check, so the action view shown on the refresh item during the
        // rebuild can be seen; after run() it is gone.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertNotSame(before, screen.playlist);
        assertEquals(List.of("Morning Tone", "Evening Tone", "Live Radio"), rows());

        // Pausing and stopping saves the playlist to FILE. The saved JSON is then edited, so the
        // next launch shows whether it loads from the file.
        controller.pause().stop();
        run();
        File saved = new File(runner.app.getFilesDir(), FILE);
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(json.contains("Evening Tone"));
        Files.write(saved.toPath(), json.replace("Morning Tone", "Saved Tone").getBytes(StandardCharsets.UTF_8));
        launch();
        assertEquals(List.of("Saved Tone", "Evening Tone", "Live Radio"), rows());
    }

    @Test
    public void refreshWhileShuffledKeepsThePlayingTrackCurrent() {
        launch();
        tap(R.id.indicator_shuffle_box);
        tapRow(0);
        String playing = service().getCurrentItem().getLocation();
        // Each rebuilt list has its own order; the playing track stays the current one in it.
        for (int i = 0; i < 8; i++) {
            choose(R.id.refresh);
            // The current index must follow the playing track's location into each new order.
            assertEquals(playing, screen.playlist.getItemLocation(screen.playlist.getCurrentIndex()));
        }
    }

    @Test
    public void aboutShowsNameVersionBuildAndCopyright() {
        launch();
        choose(R.id.about);
        AlertDialog about = dialog();
        assertTrue(about.isShowing());
        assertEquals("About Audio Player", shadowOf(about).getTitle().toString());
        assertEquals("Version 4.6.0", text(about, R.id.app_version));
        assertEquals("Build 4.6.0/332", text(about, R.id.build_version));
        assertEquals("Copyright © 2016", text(about, R.id.copyright));
    }

    @Test
    public void goToCurrentTrackSelectsThePlayingRowElseShowsTheNoCurrentTrackToast() {
        launch();
        // With nothing played the choice only shows a toast. After a row plays, the choice moves
        // the selection back to that row from row 0 and shows no second toast.
        choose(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        screen.getListView().setSelection(0);
        choose(R.id.goto_current_track);
        assertEquals(1, screen.getListView().getSelectedItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void launchByNameStartsTheScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching by name from a plain activity gives an intent for Audio68050's class. Starting
        // the screen from that intent loads its three default rows.
        ActivityLauncher.launchActivityByName(caller, "Audio68050", "player");
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(Audio68050.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(Audio68050.class, started).setup().get();
        run();
        assertEquals(3, rows().size());
    }
}
