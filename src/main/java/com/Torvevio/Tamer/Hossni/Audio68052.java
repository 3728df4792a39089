package com.Torvevio.Tamer.Hossni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.File;
import java.io.IOException;

/**
 * List activity for one playlist that always comes through its playlist manager (it holds a live
 * stream); it drives the bound AudioService, keeps the cache service bound, and shows track info.
 */
public class Audio68052 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Handed to the service's setAutoResume when the connection reconciles the playlists.
     */
    private static boolean autoResume = true;
    /**
     * onCreate does not set it. The playlist only arrives through the manager's broadcasts, so
     * many methods check it for null.
     */
    Playlist playlist;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /** The audio service is bound. */
    boolean serviceConnected;
    /**
     * Reset only in onStop, together with serviceConnected.
     */
    private boolean bindRequested;
    /** The cache service is bound. */
    boolean cacheServiceBound;
    /** One-shot; nothing sets it true. */
    boolean pendingSelectionSync;
    /** The blink phase of the current-time view while paused. */
    boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    AudioItem pendingItem;
    AsyncMediaTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    private CacheSyncTask loadTask;
    /**
     * Track-info results are posted through this handler, so they run after onPrepareDialog has
     * returned.
     */
    private final Handler handler = new Handler();
    private Audio68052AudioServiceReceiver audioServiceReceiver;
    private Audio68052PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each connection is created once, because unbindService must get the same ServiceConnection
     * that bindService got.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    LoadingIndicator progressIndicator = new LoadingIndicator(new BlinkRunnable(this));
    /**
     * Posted from updatePlaybackUi with a 1000 ms delay while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdater2(this);

    /**
     * Nothing in this class changes it from true.
     */
    static boolean isAutoResume()
    {
        return autoResume;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
     * missing or older than a day.
     */
    private void loadPlaylist()
    {
        Intent loadIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.action.LOAD", null, this, Audio68052_PlaylistManager.class);
        // Same file that expand and save write, so a load reads back what they stored.
        loadIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68052_playlist.json");
        // 86400000 ms is 24 hours. A save 25 hours old comes back as PLAYLIST_NOT_LOADED, which
        // leads to an expansion.
        loadIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(loadIntent);
    }

    /**
     * The manager builds the tracks from the resource arrays, answers with PLAYLIST_EXPANDED and
     * saves the result.
     */
    final void expandPlaylist()
    {
        // The playlist goes through the manager's static slot, so it is set before startService.
        Audio68052_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(this)
                .setPath("Audio68052/playlist_487275_503402_68052")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClassName(this.getClass().getName())
                .build());
        Intent expandIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.action.EXPAND", null, this, Audio68052_PlaylistManager.class);
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68052_track_files);
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68052_track_titles);
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68052_track_descriptions);
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68052_track_types);
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68052_playlist.json");
        // Saving the expanded result lets a launch within the next day load it instead of
        // expanding again.
        expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    final void savePlaylist()
    {
        Intent saveIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.action.SAVE", null, this, Audio68052_PlaylistManager.class);
        saveIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68052_playlist.json");
        // The SAVE handler reads the playlist from this static slot, not from the intent.
        Audio68052_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time; after that it swaps the playlist into it.
     */
    void refreshListAdapter()
    {
        if (getListAdapter() == null)
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68052));
        else
            ((PlaylistAdapter)getListAdapter()).setPlaylist(playlist);
    }

    /**
     * The one-shot list update: track 0 starts when the service is stopped, or paused on another
     * playlist.
     */
    void applyPendingSelection()
    {
        // Needs audioService and playlist to be non-null; neither is checked here.
        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
            playTrack(0);
    }

    void clearPendingSelection()
    {
        pendingSelectionSync = false;
    }

    void playTrack(int position)
    {
        if (playlist != null && audioService != null)
        {
            // The index is set before the playlist is handed over, so the service sees the chosen
            // track as current.
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            // The playlist is handed over before the play intent, so TRACK_INDEX is resolved
            // against it; auto-resume off makes the service play the chosen track from its start.
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling this makes updatePlaybackUi fetch the title again from the service.
            trackTitleView = null;
            updatePlaybackUi();
        }
    }

    /**
     * True only when the service's playlist matches this activity's playlist.
     */
    final boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Needs the bound cache service, which maps a URI to its cache file.
     */
    boolean isCached(String uri)
    {
        // A null or empty uri counts as not cached, without asking the service.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Walks the rows against the cache; called when the cache connection connects.
     */
    void refreshCacheStatus()
    {
        // An older walk is asked to stop before the new one starts.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new CacheSyncTask();
        // The activity is set before execute, so the task has it from the first step.
        loadTask.activity = this;
        loadTask.execute();
    }

    void clearCacheState()
    {
        // Rows are redrawn because isCached now returns false for every track.
        audioCacheService = null;
        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }

    /**
     * Looks the seek bar up again every time, because onStop nulls it. Seeking is enabled only
     * while the service plays this playlist.
     */
    final void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        boolean seekEnabled = isPlaylistActive();
        // Used without a null check, so the layout must contain R.id.seekbar.
        seekBar.setEnabled(seekEnabled);
        if (seekEnabled)
        {
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                // Negative positions and durations are shown as 0.
                seekBar.setProgress(Math.max(position, 0));
                setCurrentTimeText(TimeFormatter.format(Math.max(position, 0)));
                setTotalTimeText(TimeFormatter.format(Math.max(audioService.getDuration(), 0)));
                // Only a playing service schedules the next update, one second later.
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while the service is playing this activity's playlist.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistActive();
        // Exactly one of the two buttons is visible at any time.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    void resetSeekBar()
    {
        // onStop nulls the seek bar, so it may need looking up again.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        totalTimeView.setText(time);
    }

    final void setTrackTitle(String title)
    {
        // trackTitleView also works as a flag. playTrack and onStop null it so that
        // updatePlaybackUi fetches the title again.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        trackTitleView.setText(title);
    }

    /**
     * The current time blinks while the service is paused on this playlist.
     */
    void refreshPausedState()
    {
        // isPlaylistActive does not check for the paused state; the caller must know the service
        // is paused.
        if (isPlaylistActive())
            progressIndicator.start();
    }

    /**
     * Stops the blink and leaves the current time shown.
     */
    void finishProgress()
    {
        progressIndicator.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing else sets the indicators for a playlist that came before the service.
     */
    void refreshIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored preference, shared by the player screens; SEQUENTIAL by default.
     */
    final PlaylistMode getPlaylistMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        // valueOf throws if the stored name is not a PlaylistMode constant.
        return PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
    }

    final RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the mode to this playlist and to the service's, then stores it.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, int messageId)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistMode);
            // A new order is drawn each time shuffle is turned on.
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        }
        // The service's playlist gets the mode too, even when it belongs to another screen.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(playlistMode);
            // A service playing this playlist was shuffled with it, so both keep one order.
            if (playlistMode == PlaylistMode.SHUFFLE && !servicePlaylist.matches(playlist))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(playlistMode);
        // commit writes at once, so another screen that reads the mode right after sees it.
        getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", playlistMode.name()).commit();
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void setRepeatMode(RepeatMode repeatMode, int messageId)
    {
        // The service takes the repeat mode itself, while the playlist mode goes to its playlist.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        updateRepeatIndicator(repeatMode);
        getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", repeatMode.name()).commit();
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ((ImageView)findViewById(R.id.indicator_shuffle)).setImageResource(playlistMode == PlaylistMode.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ((ImageView)findViewById(R.id.indicator_repeat)).setImageResource(repeatMode == RepeatMode.ONE_TRACK
                ? R.drawable.ic_indicator_repeat_one : repeatMode == RepeatMode.ALL_TRACKS
                ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * Clears the finished or cancelled track-info task.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    /**
     * Clears the item whose info was asked for.
     */
    void clearPendingItem()
    {
        pendingItem = null;
    }

    /**
     * A new result opens its dialog at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given this playlist on every press, so Play takes over from any
                // other playlist.
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the marked row, or at 0 with no playlist. Unlike playTrack,
                // auto-resume is left as it is.
                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // 0 is the only player type.
                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev || id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // No service plays this playlist: only the marked row moves.
                if (id == R.id.prev)
                    playlist.moveToPrevious();
                else
                    playlist.moveToNext(AdvanceMode.MANUAL);
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle_box)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                setPlaylistMode(PlaylistMode.SHUFFLE, R.string.audio_shuffle_is_on);
            else
                setPlaylistMode(PlaylistMode.SEQUENTIAL, R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat_box)
        {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
                    break;
                default:
                    setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
                    break;
            }
        }
    }

    /**
     * Group 6 is track info; the item id is the list position.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // Group 6 and the position as item id are set by onCreateContextMenu.
        if (item.getGroupId() == 6 && playlist != null)
        {
            // getItem can return null, and then no dialog opens but the item is still reported as
            // handled.
            pendingItem = playlist.getItem(item.getItemId());
            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for pendingItem.
            if (pendingItem != null)
                showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById.
        setContentView(R.layout.audio_list);
        ((ViewStub)findViewById(R.id.music_controls)).inflate();
        // The buttons are inside the stub, so it is inflated before they are looked up.
        playButton = (ImageButton)findViewById(R.id.play);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        // All six views must exist, because setOnClickListener is called without a null check.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle_box, R.id.indicator_repeat_box})
            findViewById(id).setOnClickListener(this);
        registerForContextMenu(getListView());
        // The tracks hold a live stream, so the playlist always comes through the manager; when it
        // is already loading or expanding, its broadcast brings the result.
        if (!Audio68052_PlaylistManager.isLoadingOrExpanding(this))
            loadPlaylist();
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        AudioItem audioItem = playlist != null ? playlist.getItem(info.position) : null;
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.getTitle());
            // The list position becomes the item id, and onContextItemSelected turns it back into
            // the item.
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Ids: 2 is track info, filled in by onPrepareDialog; 3 is the progress dialog that starts the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Kept because a managed dialog is created once per id and filled again in
            // onPrepareDialog each time it is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                    .setOnCancelListener(new DialogCancelListener2(this))
                    .create();
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog runs TaskCancelListener2.
            progressDialog.setOnCancelListener(new TaskCancelListener2(this));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The fetch is cancelled so it does not deliver results to a destroyed activity.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        playTrack(position);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Filled only when showingTrackInfo is set; otherwise the dialog keeps its earlier
        // contents.
        if (id == 2 && showingTrackInfo)
        {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
            {
                ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // Posted so it runs after layout, when trackInfoScrollY can take effect.
                scrollView.post(new RestoreScrollRunnable2(this, scrollView));
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;
            if (item == null)
            {
                // With no item the error is posted, so it runs after this method returns.
                handler.post(new TrackInfoErrorRunnable2(this));
            }
            else if (item.getTrackType().isLiveStream())
            {
                // Live streams take their info from the server's statistics.
                InfoTextTask infoTextTask = new InfoTextTask(new StreamInfoHandler(this, item));
                trackInfoTask = infoTextTask;
                infoTextTask.execute(item.getLocation());
            }
            else if (item.isAsset())
            {
                MetadataTask metadataTask = new MetadataTask(new MetadataLoadHandler2(this, item));
                trackInfoTask = metadataTask;
                try
                {
                    // Asset locations are relative to the playlist folder.
                    String dir = playlist.getFolder();
                    // An empty folder uses the location as it is. Folder a and location b.mp3 open
                    // a/b.mp3.
                    metadataTask.execute(getAssets().openFd(dir.length() > 0 ? dir + "/" + item.getLocation() : item.getLocation()));
                }
                catch (IOException e)
                {
                    // The dialog still shows the item's title and description.
                    trackInfoTask = null;
                    // Both are cleared because no task will finish to clear them.
                    pendingItem = null;
                    handler.post(new TrackInfoRunnable2(this, item));
                }
            }
            else
            {
                // Any other track is read from its location as a file.
                FileInfoTask fileInfoTask = new FileInfoTask(new MetadataLoadHandler2(this, item));
                trackInfoTask = fileInfoTask;
                fileInfoTask.execute(item.getLocation());
            }
        }
    }

    /**
     * Shows the heading, divider and text of one track-info field only when it has text.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String text)
    {
        boolean shown = text != null && text.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        // Heading, divider and text always share one visibility.
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        return shown;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // bindRequested stops a second bind before the connection sets serviceConnected.
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.Torvevio.Tamer.Hossni.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The result of bindService is stored, so a failed bind is tried again on the next
        // onStart.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // onStop unregisters and nulls both receivers, so each onStart registers fresh ones.
        if (audioServiceReceiver == null)
        {
            // Only STATE_CHANGED and ERROR are listened for here.
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio68052AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio68052PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }
        // Draws the controls from whatever state is known, before the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is written out unless a save or an expansion (which saves) is under way.
        if (playlist != null && !Audio68052_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (loadTask != null)
        {
            // Cancelled and dropped so a cache walk does not run on after the screen is hidden.
            loadTask.cancel(true);
            loadTask = null;
        }
        // bindRequested is cleared with serviceConnected so the next onStart binds again.
        if (serviceConnected)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // onStart always registers both, so they are unregistered here without a check.
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Both are looked up again on the next start, and the title is fetched afresh from the
        // service.
        trackTitleView = null;
        seekBar = null;
    }
}
