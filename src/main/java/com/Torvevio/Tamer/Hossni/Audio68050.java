/*
 * A list activity that shows one fixed playlist of tracks and lets the user play, pause, seek and
 * step through it. It drives an audio service and a cache service, binding to both in onStart and
 * unbinding in onStop. When the playlist is not expandable it is built directly from string-array
 * resources. When it is expandable, a separate playlist manager service loads, expands and saves
 * it and reports back through broadcasts, and the receivers then set the playlist field and call
 * updateListView, syncServicePlaylist and the indicator methods. Shuffle and repeat modes live in
 * shared preferences and are mirrored into both this activity's playlist and the service's. Play,
 * pause and stop send intents built from the bound service's action names, so they do nothing
 * until the service connection has set audioService.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio tracks in a Playlist and manages playback using AudioService.
 */
public class Audio68050 extends SherlockListActivity
        implements View.OnClickListener
{
    /**
     * True while the track-info result is meant to be on screen. It is saved under
     * ShowingTrackInfo and read back in onCreate, where a true value also makes the playlist load
     * use a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Background task that refreshes cache states. refreshCacheStatus cancels any previous task
     * before starting a new one, and onStop cancels it and drops the reference.
     */
    private CacheRefreshTask loadTask;
    /**
     * Running track-info lookup, started by onPrepareDialog for GET_TRACK_INFO_ID. onDestroy
     * cancels it, the asset IOException path clears it, and clearTrackInfoTask lets callers drop
     * it.
     */
    AsyncMediaTask pendingTask;
    BackgroundRequest backgroundRequest;
    /**
     * List scroll state captured in onSaveInstanceState and onRestoreInstanceState. onResume
     * applies it once and then sets it back to null.
     */
    private Parcelable listState;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu then shows the spinner. The flag is saved under
     * StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean progressPending;
    /**
     * Whether the playlist manager loads and expands the playlist instead of it being built from
     * resources here. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it.
     */
    private boolean playlistIsExpandable;

    /**
     * Current playlist.
     */
    Playlist playlist;

    /**
     * Group ID of the set as ringtone context menu item; the next ID is used
     * for the set as notification sound item.
     */
    private final static int SET_AS_GROUP_ID = 1;

    /**
     * Group ID of the set as alarm sound context menu item.
     */
    private final static int SET_AS_ALARM_GROUP_ID = 3;

    /**
     * Group ID of share track context menu item.
     */
    private final static int SHARE_TRACK_GROUP_ID = 4;

    /**
     * Group ID of context menu item for track information.
     */
    private final static int TRACK_INFO_GROUP_ID = 6;

    /**
     * Group ID of download and play context menu action; the next ID is used
     * for downloading without playing.
     */
    private final static int DOWNLOAD_GROUP_ID = 11;

    /**
     * Group ID of cancel download context menu item.
     */
    private final static int CANCEL_DOWNLOAD_GROUP_ID = 13;

    /**
     * Group ID of context menu items for playing; the next ID also plays the track.
     */
    private final static int PLAY_TRACK_GROUP_ID = 14;

    /**
     * Group ID of context menu item for pausing.
     */
    private final static int PAUSE_TRACK_GROUP_ID = 16;

    /**
     * Group ID of context menu item for stopping.
     */
    private final static int STOP_TRACK_GROUP_ID = 17;

    /**
     * Group ID of context menu item for setting the playback position to the beginning.
     */
    private final static int SEEK_TO_START_GROUP_ID = 18;

    /**
     * Group ID of delete context menu item.
     */
    private final static int CANCEL_AND_DELETE_GROUP_ID = 19;

    /**
     * Dialog ID for the track info dialog.
     */
    final static int TRACK_INFO_ID = 2;

    /**
     * Dialog ID for the get track info dialog.
     */
    final static int GET_TRACK_INFO_ID = 3;

    /**
     * Music controls.
     */
    private ImageButton playButton;
    /**
     * Play and pause occupy the same spot: updatePlayPauseButtons makes exactly one of them
     * visible, looking each up again if its reference is null.
     */
    private ImageButton pauseButton;

    /**
     * Audio player service.
     */
    AudioService audioService;

    /**
     * Handler of audio service status broadcasts.
     */
    private Audio68050AudioServiceReceiver audioServiceReceiver;

    /**
     * Handler of ringtone service status broadcasts.
     */
    private Audio68050SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Instance of receiver that handles broadcast intents from the playlist manager service.
     */
    private Audio68050PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * SeekBar GUI element.
     */
    SeekBar seekBar;

    /**
     * Type of player that is associated with this activity.
     */
    int playerType = -1;

    /**
     * Playback source preference.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Text view GUI elements.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Progress indicator.
     */
    LoadingIndicator progressTicker;

    /**
     * Progress periodic task.
     */
    Runnable progressRunnable;

    /**
     * Track information dialog box and controls.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog. A null or empty artist, album, year, shoutcast or
     * description hides that section entirely, while an empty title is replaced by a no-title
     * string. All six are kept in the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GettingTrackInfo so that onCreate can
     * restore it and onPrepareDialog can start the lookup again for the same item after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's scroll view. It is read back in onSaveInstanceState and
     * applied by the RestoreScrollRunnable that onPrepareDialog posts. resetTrackInfoScroll sets
     * it to 0 so a new result opens at the top.
     */
    int trackInfoScrollY;

    private ImageView frostingView;

    /**
     * String being displayed in the status area.
     */
    String statusText;

    /**
     * Toast used to display status messages.
     */
    private Toast statusToast = null;

    /**
     * Whether this activity is bound to the audio service.
     */
    boolean serviceBound = false;

    /**
     * Whether binding to the audio service is in progress.
     */
    private boolean bindRequested = false;

    /**
     * Whether this activity is bound to the audio cache service.
     */
    boolean cacheServiceBound;

    /**
     * Set when onRetainNonConfigurationInstance() is called.
     */
    private boolean retainingConfig;

    /**
     * Whether set as ringtone context menu item is enabled.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether set as notification sound context menu item is enabled.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether set as alarm sound context menu item is enabled.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether share context menu item is enabled.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the share action is enabled.
     */
    private boolean shareActionEnabled = true;

    boolean blinkVisible = false;

    /**
     * Whether the first track is played the next time the list view is updated.
     * This variable is set to false after it is executed.
     */
    boolean needsSelectionRestore;

    /**
     * Handler used to post track information results.
     */

    private final Handler uiHandler = new Handler();

    /**
     * Theme provider.
     */
    private static ThemeProvider themeProvider = new ThemeProvider();

    /**
     * Static, so every instance shares it. Read only through isAutoResume.
     */
    private static boolean autoResume = true;

    /**
     * Offset added to list positions to get playlist indexes.
     */
    private int listOffset;

    /**
     * Whether refresh action needs to be added to options menu.
     */
    private boolean needRefreshAction;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation read at the end of onCreate. It stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;
    
    /**
     * Service connection that handles binding to and unbinding from the audio service.
     */
    private ServiceConnection audioServiceConnection = new PlayerServiceConnection(this);

    /**
     * Service connection that handles binding to and unbinding from the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

    /**
     * Audio cache service.
     */
    AudioCacheService audioCacheService;

    /**
     * The ticker and progress runnable are created here rather than in onCreate, so they exist for
     * the whole life of the instance, before any view is inflated. The receivers and updateSeekBar
     * use them from then on.
     */
    public Audio68050()
    {
        super();
        progressTicker = new LoadingIndicator(new VisibilityToggler(this));
        progressRunnable = new ProgressUpdater(this);
    }

    /**
     * Formats the listening to text of the specified audio item.
     *
     * @param   item    the audio item
     * @return  the listening to text
     */

    private String formatListeningTo(AudioItem item)
    {
        // Starts as an empty name, so a null item still yields the listening_to text, filled with
        // an empty string.
        String name = "";

        if (item != null)
        {
            name = item.getTitle();
            if (name != null && name.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Appends whichever of artist, album and year are present, comma-separated in that
                // order, inside parentheses. For example, title Song with artist A, no album and
                // year 1999 gives Song (A, 1999). With none of the three present, nothing is
                // appended.
                if (hasArtist || hasAlbum || hasYear)
                {
                    name += " (";
                    if (hasArtist)
                    {
                        name += artist;
                        if (hasAlbum)
                            name += ", " + album;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        name += album;
                        if (hasYear)
                            name += ", " + year;
                    }
                    else if (hasYear)
                    {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items also get their location appended after a space, so the text tells
                // where the track is, for example Song (A) followed by the location.
                if (item.isRemote())
                {
                    if (name.length() > 0)
                        name = name + " ";
                    name = name + item.getLocation();
                }
            }
            else
            {
                // Without a title the location stands in as the name, or an empty string when the
                // location is null or empty.
                name = item.getLocation();
                if (name == null || name.length() <= 0)
                    name = "";
                else
                    name = item.getLocation();
            }
        }

        // Every path ends here, so the name is always placed into the listening_to format string.
        return getString(R.string.listening_to, name);
    }

    /**
     * Sets a track to be the current ringtone, notification sound, or alarm sound.
     *
     * @param   position    the position of the track on the playlist
     * @param   type        the ringtone type
     */

    private void setAsRingtone(int position, int type)
    {
        // All three sound types need mounted external storage. Otherwise only a warning toast
        // naming the chosen type is shown and no service is started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
        	if (playlist != null)
        	{
	            AudioItem item = null;

	            // Only the assignment depends on the index check. An invalid position leaves item
	            // null and reaches the could-not-get-item toast below.
	            if (playlist.isValidIndex(position))
	            	item = playlist.getItem(position);

	            	if (item != null)
	            	{
	                    if (item.getTrackType().isLiveStream())  // can't set live stream as ringtone
	                    {
	                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
	                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	                    }
	                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
	                    {
	                    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    }
	                    else
	                    {
	                    	// The service receives the item, the playlist folder and the
	                    	// RingtoneManager type. Its results come back as the RINGTONE_SET and
	                    	// ERROR broadcasts that Audio68050SetRingtoneReceiver listens for.
	                    	Intent intent = new Intent(this, SetRingtoneService.class);

	                    	intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_ITEM", item);
	                    	intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    	intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_TYPE", type);
	                    	startService(intent);
	                    }
	            	}
	            	else
	            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	            else
	            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else   // external storage is not mounted
        {
            String warning = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));

            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the playlist file.
     */

    private void loadPlaylistFile(long maxAgeMillisecs)
    {
    	// Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillisecs with
    	// it. The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
    	// PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
    	Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.LOAD", null,
    			                       this, Audio68050_PlaylistManager.class);
    	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68050_playlist.json");
    	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	startService(intent);
     }

    /**
     * Updates the list view.
     *
     * @param   listView    the list view
     */

    void updateListView(ListView listView)
    {
        // A null list view skips everything, including the scroll restore and the pending
        // first-track play.
        if (listView != null)
        {
            // The adapter is created once and afterwards only given the new playlist, so loads and
            // expansions reuse the same adapter and the list keeps its view.
            if (getListAdapter() == null)
            {   // list is being built for the first time
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68050));
            }
            else   // list is being rebuilt
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                // Reapplies the first visible row and its pixel offset written by
                // saveListPosition. With nothing stored, both default to 0 and the list starts at
                // the top.
                int position = preferences.getInt("listIndex", 0);
                int off = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(position, off);
            }

            // Runs at most once per request: playback starts from track 0 when the service is
            // stopped, or when it is paused on a different playlist.
            if (needsSelectionRestore && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist)))
                    playTrack(0);
                needsSelectionRestore = false;
            }
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param   mode    the current playlist mode
     */

    void updateShuffleIndicator(PlaylistMode mode)
    {
        // Only SHUFFLE shows the on icon. SEQUENTIAL and the default branch both show the off
        // icon, and a missing indicator view leaves nothing to update.
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Sets the playlist mode.
     *
     * @param   mode    the playlist mode
     * @param   status  the toast status string
     */

    private void setPlaylistMode(PlaylistMode mode, String status)
    {
        // Choosing shuffle reshuffles the activity's playlist every time, even when it was already
        // shuffled. The rows are then redrawn to show the new order.
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE)
            {   // shuffle the service playlist unless it shares the activity playlist's catalog
                boolean doShuffle = true;
                // When the service's playlist matches this activity's, it is left alone so that
                // the order just produced above is not shuffled a second time. Other service
                // playlists get their own shuffle.
                if (playlist != null && servicePlaylist.matches(playlist))
                    doShuffle = false;
                if (doShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE as the enum name, which getPlaylistMode reads
        // back with valueOf. The same preferences file also holds REPEAT_MODE.
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call, for example from
                // refreshIndicators or onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    /**
     * Shows the stored shuffle and repeat modes on their indicators.
     */

    void refreshIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates the repeat indicator.
     *
     * @param   mode    the current repeat mode
     */

    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            // Each of the three repeat modes has its own icon. Any other value falls back to the
            // off icon.
            switch (mode)
            {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param   mode    the repeat mode
     * @param   status  the toast status string
     */

    private void setRepeatMode(RepeatMode mode, String status)
    {
        // Unlike shuffle, which is set on the service's playlist, repeat is set on the service
        // itself and then on the activity's playlist, before the indicator and the stored
        // preference are updated.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);
        // Written under REPEAT_MODE in the same file as PLAYLIST_MODE and read back by
        // getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0)
            showToast(status);
    }

    public void onBackPressed()
    {
        LifecycleTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Shows a toast message.
     *
     * @param   status  the status string
     */

    private void showToast(String status)
    {
        if (status != null && status.length() > 0)
        {
            // A single Toast is created lazily and reused, so each status message replaces the
            // text of the same toast instead of creating a new one.
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    /**
     * Handles a click event.
     */

    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                   	// The service is handed this activity's playlist first, so the TRACK_INDEX
                   	// sent with the play intent refers to this list.
                   	audioService.setPlaylist(playlist);
                   	audioService.notifyPlaylistChanged();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                               audioService.getClass());
                    // Plays the playlist's current track. With no playlist the index falls back to
                    // 0.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", position);
                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is playing this playlist, the service steps to the previous
                // track. Otherwise only the activity's cursor moves, and the rows are redrawn to
                // mark the new current item without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();

                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                	playlist.moveToNext(AdvanceMode.MANUAL);

                	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                	if (listAdapter != null)
                		listAdapter.notifyDataSetChanged();
                }
                else
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // Toggles between two modes. Any mode other than SEQUENTIAL counts as shuffled and
                // turns shuffle off.
                PlaylistMode mode = getPlaylistMode();
                String status;

                if (mode == PlaylistMode.SEQUENTIAL)
                {   // shuffle it
                    mode = PlaylistMode.SHUFFLE;
                    status = getString(R.string.audio_shuffle_is_on);
                }
                else
                {   // unshuffle it
                    mode = PlaylistMode.SEQUENTIAL;
                    status = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(mode, status);
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode mode = getRepeatMode();
                String status = null;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A mode outside
                // these three returns without any change.
                switch (mode)
                {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    status = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    status = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    status = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
                }
                setRepeatMode(mode, status);
            }
        }
    }

    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        // The item ID carries the list row, because onCreateContextMenu adds every item with
        // info.position as its ID. Adding listOffset turns that row into a playlist index.
        int position = item.getItemId();

        // An ID of -1 is treated as not a track row and passed to the superclass.
        if (position != -1)
        {
            position += listOffset;

            Intent sendIntent;

            // The group ID selects the action. Several actions use a base group ID plus the next
            // one, such as ringtone and notification, the two download variants and the two play
            // variants.
            switch (item.getGroupId())
            {
            case SET_AS_GROUP_ID:
                if (ringtoneMenuEnabled)
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_AS_GROUP_ID+1:
                if (notificationMenuEnabled)
                {
                	setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_AS_ALARM_GROUP_ID:
                if (alarmMenuEnabled)
                {
                	setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Builds the same kind of share text as createShareIntent, but for the chosen row
            // instead of the playing track, and starts the chooser directly.
            case SHARE_TRACK_GROUP_ID:
                if (shareMenuEnabled)
                {
                    sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String listeningTo = formatListeningTo(audioItem);

                            // If the formatted text is empty, the share text names the player
                            // instead.
                            if (listeningTo.length() == 0)
                                listeningTo = getString(R.string.listening_to, ActivityUtils.getPlayerName(this, playerType));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                    	else
                    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    		               Toast.LENGTH_LONG).show();
                    }
                	else
                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // The item is stored before the progress dialog is shown because onPrepareDialog reads
            // pendingItem to start the lookup. Reversing the two steps would leave the dialog
            // without an item.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_ID);
                    }
                }
                break;

            // Both play groups start the chosen track the same way.
            case PLAY_TRACK_GROUP_ID:
                playTrack(position);
                break;

            case PLAY_TRACK_GROUP_ID+1:
                playTrack(position);
                break;

            case PAUSE_TRACK_GROUP_ID:
                // Pause applies only when the service plays this playlist and the chosen row is
                // its current item. In every other case this action does nothing.
                if (audioService != null && playlist != null)
                {
                    boolean mustPause = playlist.matches(audioService.getPlaylist());

                    if (mustPause)   // current playlist
                    {
                        mustPause = playlist.isCurrentIndex(position);
                    }
                    if (mustPause)   // current item
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_TRACK_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    boolean mustStop = playlist.matches(audioService.getPlaylist());

                    if (mustStop)   // current playlist
                    {
                        mustStop = playlist.isCurrentIndex(position);
                    }
                    if (mustStop)   // current item
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current item of the playing playlist, the player seeks to 0 and the cached
            // progress is reset when a cache service is bound. For any other row only the cached
            // progress is reset, and only when a cache service is bound.
            case SEEK_TO_START_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    boolean changed;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {   // current playlist and item
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemLocation(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemLocation(position), 0);
                        changed = true;
                    }
                    else
                        changed = false;
                    // Rows are redrawn only when something was reset, so their progress display
                    // follows the change.
                    if (changed)
                    {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Only cacheable, non-live items are downloaded. The bound cache service is called
            // directly when present. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the
            // cache service.
            case DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable())
                    {
                        if (!audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getLocation(), false, true);
                            else
                            {
                                Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
                                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Without one, this action does nothing.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.getLocation());
                }
                break;

            // Deletes the item's cached file through the bound service, or through a DELETE intent
            // to the cache service when none is bound.
            case CANCEL_AND_DELETE_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(audioItem.getLocation());
                        else
                        {
                            Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DELETE", null,
                                                           getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
                            startService(intent);
                        }
                    }
                }
                break;

            // Same as the download case above, but the last argument and AUTOPLAY are false.
            case DOWNLOAD_GROUP_ID+1:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable())
                    {
                        if (!audioItem.getTrackType().isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getLocation(), false, false);
                            else
                            {
                                Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
                                intent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Called when the activity is first created.
     *
     * @param   icicle  a Bundle object containing the activity's previous state,
     *                  null if no state exists.
     */

    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);

        // The controls are inflated from a stub. If the stub is missing, the controls are simply
        // absent and every later lookup of their views returns null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
        	controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps its own root ID instead of taking one from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            // A failed inflation hides the stub instead of leaving an empty area.
            if (controlsView == null)
            	controlsStub.setVisibility(View.GONE);
            else
            {
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);

                if (trackTitle != null)
                {
                    // Color.parseColor may reject the string; the title then simply keeps its default
                    // color.
                    try
                    {
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) { }
                }
            }
        }

        // get buttons and register as their listener
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // The buttons found here are kept in fields, so updatePlayPauseButtons can switch their
        // visibility without searching again.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton playbackButton;

        playbackButton = (ImageButton) findViewById(R.id.prev);
        if (playbackButton != null)
            playbackButton.setOnClickListener(this);

        playbackButton = (ImageButton) findViewById(R.id.next);
        if (playbackButton != null)
            playbackButton.setOnClickListener(this);

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null)
            shuffleBox.setOnClickListener(this);

        View repeatBox = findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null)
            repeatBox.setOnClickListener(this);

        int frostColor = 0x7f333333;

        // The player type is chosen only once per instance. -1 means not yet set.
        if (playerType == -1)
    		playerType = ActivityUtils.getDefaultPlayerType(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
			ActivityUtils.configureActionBar(actionBar,
					false, themeProvider.resolveTheme(this, "classic"));
			ActivityUtils.applyPlayerType(this, actionBar, playerType);
		}
        
        ListView listView = getListView();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null)
        	frostingView.setBackgroundColor(frostColor);

        // restore track information state if needed
        boolean restoringTrackInfo;

        // Reads back the keys written by onSaveInstanceState. A fresh start has no bundle, so all
        // track-info fields stay null and restoringTrackInfo is false.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A lookup in progress or a result on screen both count as restoring, and either one
            // makes the playlist load below use a max age of 0.
            restoringTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            // restore status string and progress indicator
            statusText = icicle.getString("StatusText");
            // The saved status text is put back into the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        needsSelectionRestore = false;

        // While the manager is loading or expanding, no load is started here; the result arrives
        // later through the playlist manager receiver.
        if (!Audio68050_PlaylistManager.isLoadingOrExpanding(this))  // playlist is not being loaded or expanded
        {
        	playlistIsExpandable = Playlist.isExpandable(this,
        	                                      R.array.Audio68050_track_types,
        	                                      R.array.Audio68050_track_files);
	        if (playlistIsExpandable)
	        {
	            needRefreshAction = true;
	            // One day in milliseconds: 3600 × 24 × 1000 = 86,400,000, the same value onRestart
	            // passes as 86400000L.
	            long ticksPerDay = 3600 * 24 * 1000;
	            long maxAge = !showingTrackInfo && !restoringTrackInfo ? ticksPerDay : 0;
	            loadPlaylistFile(maxAge);
	        }
	        else
	        {
	        	// A non-expandable playlist is built synchronously from the four resource arrays
	        	// with the stored modes and shown at once, with no broadcast round trip.
	        	playlist = new PlaylistBuilder(this)
	        	          .setPath("Audio68050/playlist_487275_503402_68050")
	        	          .setTrackResources(this,
	        	        		  R.array.Audio68050_track_files,
	        	        		  R.array.Audio68050_track_titles,
	        	        		  R.array.Audio68050_track_descriptions,
	        	        		  R.array.Audio68050_track_types)
	        	          .setExpandMode(ExpandMode.AUTOMATIC)
	        	          .setPlaylistMode(getPlaylistMode())
	        	          .setRepeatMode(getRepeatMode())
	        	          .setOwnerClassName(getClass().getName())
	        	          .build();
	            updateListView(listView);
	        }
        }
        else   // playlist is being loaded or expanded
        {
            // After recreation the saved flags are kept. Only a fresh start recomputes
            // expandability while the manager is busy.
            if (icicle == null)
            {
            	playlistIsExpandable = Playlist.isExpandable(this,
            			                              R.array.Audio68050_track_types,
            			                              R.array.Audio68050_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expansion shows the refresh spinner. A plain load runs without one.
            if (Audio68050_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onActivityCreate(this);
        AnalyticsTracker.start(this);

		// get display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation is read only when a default display is available.
		if (display != null)
			rotation = display.getRotation();
    }

    /**
     * Called when a context menu is being created.
     *
     * @param   menu        the menu
     * @param   v           the view
     * @param   menuInfo    the menu information
     */

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because the menu is registered only for this activity's list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;

        // Nothing is added for an invalid index, so the menu holds only what the superclass added.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                String title = audioItem.getTitle();

                menu.setHeaderTitle(title);
                // Each item's ID is the raw list row. onContextItemSelected adds listOffset back
                // to find the track.
                menu.add(TRACK_INFO_GROUP_ID, info.position, 0,
                        		R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone item is offered only when hasTelephony is true, the same test
            // setAsRingtone applies before starting the service.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(SET_AS_GROUP_ID, info.position, 0,
                		 R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(SET_AS_GROUP_ID+1, info.position, 0,
                         R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(SET_AS_ALARM_GROUP_ID, info.position, 0,
                		 R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(SHARE_TRACK_GROUP_ID, info.position, 0,
                         R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates a dialog box.
     *
     * @param   id  the dialog ID
     * @return  the dialog box
     */

    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Dialog ID 0 is the about dialog.
            case 0:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;

            case TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
                break;

            // This dialog only spins. The lookup itself starts in onPrepareDialog, and cancelling
            // the dialog is handled by TaskCancelListener.
            case GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                ShareActionProvider provider =
                            (ShareActionProvider) item.getActionProvider();

                if (provider != null)
                {
                    // The provider records past share targets in share_history.xml and starts with
                    // the share intent as it stands when the menu is created.
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent sendIntent = createShareIntent();
                    provider.setShareIntent(sendIntent);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The default menu is inflated after the list menu, so its items follow the list items.
        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction)
        {
            // The refresh item is kept so showRefreshProgress and hideRefreshProgress can swap its
            // action view. A spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called before the activity is destroyed.
     */

    protected void onDestroy()
    {
        LifecycleTracker.onActivityDestroy(this);
        super.onDestroy();

        if (pendingTask != null)
        {
            // Cancels the track-info lookup with interruption allowed, and drops it together with
            // the item it was fetching.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (frostingView != null)
        {
            frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /*
     * Handle a click on an item on the playlist.
     */

    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        // The list row plus listOffset gives the playlist index. Negative results are ignored, but
        // the superclass is still called.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
        super.onListItemClick(listView, view, position, id);
    }

    /*
     * Handle a menu item click.
     */

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                           audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            Intent sendIntent = createShareIntent();
            startActivity(sendIntent);
            handled = true;
            break;

        // The shuffle items leave handled false, so after the mode changes the item is still
        // offered to ActivityUtils.handleOptionsItem and then to the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        // Repeat changes from the menu need a playlist. Without one, the item goes on to the
        // fallback handlers.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.goto_current_track:
            if (playlist != null)
            {
                // Scrolls to the service's current track only when the service plays this playlist
                // and is prepared. Every other case, including no playlist, shows the
                // no-current-track toast.
                if (isPlayingPlaylist() && audioService.isPrepared())
                {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

       	default:
        	handled = false;
        	break;
        }

        if (!handled)
            handled = ActivityUtils.handleOptionsItem(this, item);
        if (!handled)
            handled = (super.onOptionsItemSelected(item));
        return handled;
    }

    /**
     * Called when the current activity is being paused.
     */

    protected void onPause()
    {
        LifecycleTracker.onActivityPause(this);
        super.onPause();
        // Scroll position, player state and current track are stored on every pause, and
        // updateListView reads the scroll position back.
        saveListPosition();
        // Cleared here and set again by onRetainNonConfigurationInstance during a configuration
        // change.
        retainingConfig = false;
    }

    /**
     * Prepares a dialog box to be shown.
     *
     * @param   id      the dialog ID
     * @param   dialog  the dialog box
     */

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        // TRACK_INFO_ID only fills the view, while GET_TRACK_INFO_ID starts the lookup whose
        // result leads to that view.
        if (id == TRACK_INFO_ID)
        {
            // The title always shows, with a no-title text when empty. Each of the other five
            // sections hides its heading, line and text together when its value is null or empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // scroll view has laid out its new content.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new RestoreScrollRunnable(this, scrollView));
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_ID)
        {
            // The lookup depends on the kind of item. Live streams pass their location to
            // InfoTextTask, assets are opened through the asset manager for MetadataTask, and all
            // other items pass their location to FileInfoTask.
            AudioItem item = pendingItem;

            if (item != null)
            {
                boolean stream = item.getTrackType().isLiveStream();

                if (stream)
                {
                    MetadataCallback streamCallback = new MetadataCallback(this, item);
                    InfoTextTask streamTask = new InfoTextTask(streamCallback);

                    pendingTask = streamTask;
                    streamTask.execute(item.getLocation());
                }
                else
                {
                    MetadataLoadHandler metadataCallback
                            = new MetadataLoadHandler(this, item);
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(metadataCallback);

                        pendingTask = metadataTask;
                        try
                        {
                            String trackName = item.getLocation();
                            // A lookup restored after a turn can run before the playlist has
                            // loaded again; the bare name then fails to open and the item's own
                            // details are shown.
                            String baseFolder = (playlist != null) ? playlist.getFolder() : null;
                            // For example, folder music and location a.mp3 give music/a.mp3. An
                            // empty or missing folder uses the location as it is.
                            if (baseFolder != null && !"".equals(baseFolder))
                                trackName = baseFolder + "/" + trackName;

                            AssetFileDescriptor fd = getAssets().openFd(trackName);

                            metadataTask.execute(fd);
                        }
                        catch (IOException ioe)
                        {
                            // On failure, both pending references are cleared and
                            // TrackInfoRunnable is posted to the UI handler with the item.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new TrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(metadataCallback);

                        pendingTask = fileTask;
                        fileTask.execute(item.getLocation());
                    }
                }
            }
            else
                if (uiHandler != null)
                    uiHandler.post(new TrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show,
     * so they follow changes made with the indicator boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // get shuffle submenu and check proper radio button
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null)
            {
                MenuItem shuffleItem = null;

                PlaylistMode mode = getPlaylistMode();

                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                shuffleItem = submenu.findItem(mode == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {   // get checkbox item and check it
                    shuffleItem.setChecked(true);
                }
            }
        }

        // get repeat submenu and check proper radio button
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null)
            {
                MenuItem repeatItem = null;

                RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                case OFF:
                    repeatItem = submenu.findItem(R.id.repeat_mode_off);
                    break;

                case ONE_TRACK:
                    repeatItem = submenu.findItem(R.id.repeat_mode_single);
                    break;

                case ALL_TRACKS:
                    repeatItem = submenu.findItem(R.id.repeat_mode_all);
                    break;

                default:
                    repeatItem = submenu.findItem(R.id.repeat_mode_off);
                    break;
                }
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called after onStop() when the current activity is being re-displayed
     * to the user.
     */

    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed here, based on the status the manager last
        // recorded. An expanded playlist is expanded again, a saved one is reloaded with a one-day
        // max age, and any other status does nothing.
        if (playlistIsExpandable)
        {
            LifecycleTracker.onActivityRestart();

            PlaylistStatus status = Audio68050_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Restores interface to a previously created state.
     *
     * @param   icicle  a Bundle object containing the activity's previous state.
     */

    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
        // Only stored here. The list view is restored in onResume.
        listState = icicle.getParcelable("listState");
    }

    /**
     * Called after onStart() when the activity becomes visible.
     */

    protected void onResume()
    {
        super.onResume();
        // Applied in onResume and then cleared, so a later resume without a new saved state does
        // not jump back.
        if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
        LifecycleTracker.onActivityResume(this);
    }

    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change in progress. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume can reapply it if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only when a lookup is pending. Otherwise onCreate reads null and does not treat
        // the track info as being restored.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save status text and progress state
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Starts the current activity.
     */

    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onActivityStart(this);

        // Refreshes the action bar and reads the playback-source preference on every start, so
        // changes made elsewhere take effect.
        ActivityUtils.updateActionBar(getSupportActionBar(), playerType);
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // bindRequested stops a second onStart from binding again before the first bind has set
        // serviceBound.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent audioServiceIntent = new Intent("com.Torvevio.Tamer.Hossni.audio.action.START", null, this, AudioService.class);

            audioServiceIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The result of bindService is stored directly, so a failed bind leaves the flag false and
        // is tried again on the next start.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                                            cacheServiceConnection, BIND_AUTO_CREATE);

        // start waiting for signals from audio service
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets it back to null, so every start and stop pair registers it exactly once.
            IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio68050AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio68050SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // start waiting for signals from playlist manager service
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio68050PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar, times and buttons in line with the service state. It disables the
        // bar while audioService is still null.
        updateSeekBar();
    }

    /**
     * Called when the current activity is being stopped.
     */

    protected void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on stop unless a save or an expansion (which saves) is
        // under way, so the next start can load from file.
        if (playlistIsExpandable && !Audio68050_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        // bindRequested is reset together with serviceBound so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are dropped. setTrackTitle and updateSeekBar look them up again, and
        // updateSeekBar also resets the title because of this.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is removed and progressPending is cleared, so a stopped activity does not
        // show progress again on its own.
        hideRefreshProgress();
        LifecycleTracker.onActivityStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the playlist to a file.
     */

    final void savePlaylist()
    {
        // The playlist reaches the manager through its static current-playlist slot, which is set
        // before the service starts, not through the intent.
        Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.SAVE", null, this, Audio68050_PlaylistManager.class);

        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68050_playlist.json");
        Audio68050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the repeat mode stored in the preferences.
     *
     * @return  the repeat mode
     */

    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
            // RepeatMode constant.
            String repeatString = prefs.getString("REPEAT_MODE",
                                                  RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(repeatString);
        }
        // valueOf never returns null, so this fallback is reached only when no preferences object
        // was returned.
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Returns the playlist mode stored in the preferences.
     *
     * @return  the playlist mode
     */

    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to SEQUENTIAL when nothing is stored. As with the repeat mode, the fallback
            // below is reached only without a preferences object.
            String playlistString = prefs.getString("PLAYLIST_MODE",
                                                    PlaylistMode.SEQUENTIAL.name());

            playlistMode = PlaylistMode.valueOf(playlistString);
        }
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.getPlaylistMode();
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Saves the current list position.
     */

    private void saveListPosition()
    {
        // Stores the first visible row and the top pixel of its view. For example, row 5 scrolled
        // 20 px above the list edge gives listIndex 5 and listTop -20, which setSelectionFromTop
        // restores exactly.
        int position = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int off = v == null ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", off);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Expands the current playlist.
     */

    final void expandPlaylist()
    {
    	Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.EXPAND", null,
    			                   getApplicationContext(), Audio68050_PlaylistManager.class);
        // A new playlist with the stored modes, but without track resources, is placed in the
        // manager's static slot. The extras name the four resource arrays the expansion reads, and
        // ask for the result to be saved to the same JSON file.
        Playlist expPlaylist = new PlaylistBuilder(this)
                                   .setPath("Audio68050/playlist_487275_503402_68050")
                                   .setExpandMode(ExpandMode.AUTOMATIC)
                                   .setPlaylistMode(getPlaylistMode())
                                   .setRepeatMode(getRepeatMode())
                                   .setOwnerClassName(getClass().getName())
                                   .build();

        if (expPlaylist != null)
        {
        	Audio68050_PlaylistManager.setCurrentPlaylist(expPlaylist);
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68050_track_files);
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68050_track_titles);
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68050_track_descriptions);
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68050_track_types);
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68050_playlist.json");
        	intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(intent);
            showRefreshProgress();
        }
        else
        {
            // If the builder returns null, the user is told and the list is redrawn with the
            // existing playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Returns a value indicating whether the Phone API is available.
     *
     * @return  true if the getPhoneType() method is supported, otherwise false
     */

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE reports
        // that there is none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns a value indicating whether the activity is playing the playlist that
     * belongs to this activity. This determination is made by comparing the service's
     * playlist with this activity's playlist.
     *
     * @return  true if the service's instance of the playlist is the same as this activity's,
     *          otherwise false
     */

    final boolean isPlayingPlaylist()
    {
        // The service counts as playing this activity's list only when both the service and the
        // playlist exist and the two playlists match.
        return audioService != null && playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates a share intent.
     *
     * @return  the share intent
     */

    private Intent createShareIntent()
    {
        String listeningTo = "";

        // A prepared service supplies the now-playing text. An empty text or the no_track
        // placeholder is not shared.
        if (audioService != null && audioService.isPrepared())
        {
            String trackName = audioService.getNowPlayingText();

            if (trackName != null && trackName.length() > 0 &&
                !trackName.equals(getString(R.string.no_track)))
            {
                listeningTo = getString(R.string.listening_to, trackName);
            }
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null)
            {
                // Remote items add their location after a space, as formatListeningTo does.
                if (audioItem.isRemote())
                {
                    if (listeningTo.length() > 0)
                        listeningTo = listeningTo + " ";
                    listeningTo = listeningTo + audioItem.getLocation();
                }
            }
        }
        else
        {
            // Without a prepared service, the activity's current item is described, if there is
            // one.
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem audioItem = playlist.getCurrentItem();

                listeningTo = formatListeningTo(audioItem);
            }
        }

        // Any empty result falls back to naming the player.
        if (listeningTo.length() == 0)
        {
            listeningTo = getString(R.string.listening_to,
                   	ActivityUtils.getPlayerName(this, playerType));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        return sendIntent;
    }

    /**
     * Returns the name of a ringtone type.
     *
     * @param   ringtoneType    the ringtone type, i.e., TYPE_RINGTONE, TYPE_NOTIFICATION or
     *                          TYPE_ALARM
     * @return  the ringtone type name
     */

    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = "";

        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

        default:
            // Only the three RingtoneManager types used by the context menu are named. Any other
            // value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Starts the loading indication.
     */

    private void showRefreshProgress()
    {
        // If the menu is not built yet, the request is kept in progressPending and carried out by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Stops the loading indication.
     */

    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Updates the seek bar and the associated elements.
     */

    final void updateSeekBar()
    {
    	// The seek bar is looked up on every call because onStop sets the reference to null.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
                // The bar is disabled unless the bound service plays this activity's playlist, and
                // it then keeps whatever progress it showed.
                if (audioService == null || !isPlayingPlaylist())
                {
                    seekBar.setEnabled(false);
                }
                else
                {
                    seekBar.setEnabled(true);

                    if (audioService.isPrepared())
                    {
                        int duration = audioService.getDuration();

                        // The bar's range is the track duration, so progress, duration and the
                        // times passed to TimeFormatter all use the service's units.
                        seekBar.setMax(duration);
                        // The title is reset only when no title view is cached, that is after
                        // onStop or playTrack cleared it.
                        if (trackTitleView == null)
                            setTrackTitle(audioService.getNowPlayingText());

                        int position = audioService.getPosition();

                        // A position of -1 means unknown and shows as 0:00. A duration of -1 is
                        // treated the same way.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        duration = audioService.getDuration();
                        if (duration != -1)
                        {
                            setTotalTimeText(TimeFormatter.format(duration));
                        }
                        else
                        {
                            setTotalTimeText("0:00");
                        }
                        // While playing, progressRunnable is posted for one second later to keep
                        // the bar and time moving.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressRunnable, 1000);
                    }
                    else
                        seekBar.setProgress(0);
                    // A new listener is attached on every call that reaches here.
                    seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }

    final void setTrackTitle(String text)
    {
    	// statusText is kept even when no title view exists, so it is saved in the instance state
    	// and restored on recreation.
    	statusText = text;
    	if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        	trackTitleView.setText(text);
    }
    
    void setCurrentTimeText(String text)
    {
    	if (timeCurrentView == null)
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        	timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
    	if (timeTotalView == null)
    		timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        	timeTotalView.setText(text);
    }
    
    /**
     * Updates the play and pause buttons.
     *
     * @param   playing whether audio is playing
     */

    void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible. Pause shows only when audio is playing and it
        // is this activity's playlist, so playback of another list still shows play here.
        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the blinking of the current time, as while paused.
     */

    void startProgressIndicator()
    {
        if (progressTicker != null)
            progressTicker.start();
    }

    /**
     * Returns the flag the service connections hand to AudioService.setAutoResume.
     */

    static boolean isAutoResume()
    {
        return autoResume;
    }

    /**
     * Clears the pending track-info task.
     */

    void clearTrackInfoTask()
    {
        pendingTask = null;
    }

    /**
     * Resets the track-info scroll position, so a new result opens at the top.
     */

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending track-info item.
     */

    void clearPendingItem()
    {
        pendingItem = null;
    }

    /**
     * Brings the cache states of the playlist items up to date in the background.
     */

    void refreshCacheStatus()
    {
        // A running refresh is cancelled before the new one starts. The task reaches the activity
        // through its activity field.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new CacheRefreshTask();
        loadTask.activity = this;
        loadTask.execute();
    }

    void playTrack(int position)
    {
        if (playlist != null)
        {
            // The index is set on the playlist first, so the service, which is handed this
            // playlist below, starts at the chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view reference is dropped, so the next updateSeekBar sets the title to the
            // new now-playing text.
            trackTitleView = null;
            // If the service was not bound yet, the play intent is also used to bind it. Otherwise
            // the controls are refreshed right away.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else   // update elements in case new service is running
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Returns whether the audio cache service holds a cached file for the specified item.
     *
     * @param   uri the item location
     * @return  true if the cached file exists, otherwise false
     */

    boolean isCached(String uri)
    {
        // Needs a bound cache service and a non-empty location. The result says whether the file
        // at the service's path for that location exists at the moment of the call.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
               new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the specified playlist to the audio service, carrying over the service's
     * current track and player state.
     *
     * @param   newPlaylist the playlist
     */

    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // The new playlist is handed to the service only when the service has no playlist, or
            // when its playlist matches the new one. In the matching case the service's current
            // track and state are carried over.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // An equal playlist keeps its own index, and only the player state is copied.
                if (!servicePlaylist.equals(newPlaylist))
                {
                    // A playlist that does not match the service's is not handed over at all, so
                    // the service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's index is kept if the new playlist has the same item there.
                    // Otherwise the current item is found by indexOf and then by location. For
                    // example, with the service at index 3 on track T and the new list holding T
                    // at 5, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index),
                                                         audioService.getCurrentItem()))
                    {   // no current item, or the new playlist has another item at that index
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfLocation(item.getLocation());
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied. An item that is not found leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state, so its rows show the same playing or
                // paused state.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist, which then just takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }
}
