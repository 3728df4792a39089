/*
 * Shows one audio playlist as a list with transport controls, and drives a bound AudioService that
 * does the playing plus an AudioCacheService for downloads and saved progress. The playlist is
 * either built at once from the track array resources or, when those resources are expandable,
 * requested from Audio68055_PlaylistManager. The manager's broadcasts reach
 * Audio68055PlaylistManagerReceiver, which hands the result back through refreshListAdapter and
 * syncPlaylistToService. onStart binds both services and registers three receivers; onStop saves
 * an expandable playlist and undoes every binding and registration. Shuffle and repeat choices are
 * stored in shared preferences and pushed to both the local playlist and the service's. Track
 * details use two managed dialogs: id 3 shows progress while a task fetches metadata, and id 2
 * displays the fields.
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

public class Audio68055 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so one provider serves every instance; onCreate uses it to resolve the "classic"
     * theme for the action bar.
     */
    private static ThemeProvider themeProvider = new ThemeProvider();
    /**
     * Static and shared by every instance; other classes read it through isAutoResume, and nothing
     * in this class changes it from true.
     */
    private static boolean autoResume = true;
    /**
     * -1 means not chosen yet. onCreate replaces it with ActivityUtils' default, and the value
     * then picks the action-bar styling and the player name used in share text.
     */
    int playerType = -1;
    /**
     * The activity's own playlist. It stays null until onCreate builds it from resources or the
     * playlist-manager receiver assigns a loaded or expanded one, so every use checks for null.
     * The service may hold a different playlist, and isServicePlayingPlaylist tells the two cases
     * apart.
     */
    Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the one Toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Looked up lazily and kept. updatePlayPauseButtons keeps exactly one of play and pause
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so Audio68055AudioServiceReceiver can move it on position broadcasts. onStop
     * nulls it and updateSeekBar looks it up again each time, so every reader must check for null.
     */
    SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTimeText. finishProgress does nothing while it is still
     * null.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, which makes the next updateSeekBar
     * with a prepared service refresh the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Its drawables are released and the reference dropped in onDestroy.
     */
    private ImageView backgroundView;
    /**
     * Item whose details are being fetched. The Track Info context action sets it before
     * showDialog(3), onPrepareDialog(3) reads it to start the lookup, and it survives a restart
     * under the GettingTrackInfo key.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so onDestroy can cancel it.
     */
    AsyncMediaTask trackInfoTask;
    /**
     * These six strings fill the sections of dialog 2 in onPrepareDialog, where a null or empty
     * value hides that section. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, and the service receiver compares it with the no_track string before blanking
     * the title.
     */
    String statusText; 
    /**
     * The action-bar refresh item, or null before the menu exists or when the refresh action was
     * removed. showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request made before the refresh item existed. onCreateOptionsMenu applies it once
     * the item is found, and hideRefreshProgress drops it.
     */
    private boolean progressWhenReady;
    boolean needsListRefresh;
    /**
     * True when the track resources can be expanded into a playlist by the manager. It decides
     * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    AudioCache pendingLoader;
    /**
     * True while dialog 2 shows track details. It controls whether onPrepareDialog fills the view
     * and whether the description's scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info scroll view, captured in onSaveInstanceState while dialog 2
     * shows; resetTrackInfoScroll sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog(2) and filled by onPrepareDialog each time that dialog is
     * shown.
     */
    private View trackInfoView;
    /**
     * Null until the player service connects and again after onDestroy, so nearly every caller
     * checks it first. Package-visible so the receivers can read it.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * serviceBound marks a live binding, while serviceBindRequested blocks a second bindService
     * while one is already in flight. onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Registered in onStart, unregistered and nulled in onStop; a non-null value means it is
     * currently registered.
     */
    private Audio68055AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingConfig;
    boolean blinkVisible = false;
    /**
     * Holds bindService's result, so a bind that failed is tried again on the next onStart.
     */
    boolean cacheServiceBound;
    /**
     * These three flags gate both the context-menu entries and their handlers for ringtone,
     * notification and alarm sounds.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * At most one cache-status task runs: refreshCacheStatus cancels the previous one before
     * starting another, and onStop cancels the last.
     */
    private CacheStatusRefreshTask loadTask;
    /**
     * shareEnabled gates the Share Track context entry; shareMenuEnabled decides whether the
     * options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Added to a list row position to get the playlist index, both in the context menu and on list
     * clicks.
     */
    private int listOffset;

    /**
     * Same lifecycle as audioServiceReceiver: registered in onStart, unregistered in onStop.
     */
    private Audio68055SetRingtoneReceiver setRingtoneReceiver;
    private Audio68055PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handed to bindService in onStart and playTrack, and released by unbindService in onStop.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    /**
     * List scroll state from onRestoreInstanceState, applied in onResume and then cleared so it is
     * applied only once.
     */
    private Parcelable listState;
    /**
     * Blinks the time display while playback is paused: startProgressIndicator starts it and
     * finishProgress stops it.
     */
    LoadingIndicator progressIndicator = new LoadingIndicator(
            new BlinkRunnable2(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar whenever the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdater3(this);    
    
    // Builds the "listening to" text for an item
    private String describeItem(AudioItem item) {
        String s = "";
        
        if (item != null)
        {
            s = item.getTitle();
            if (s != null && s.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Present details go in parentheses, comma separated, in artist, album, year
                // order. For title Song, artist A, no album and year 1999 the text becomes Song
                // (A, 1999); with only album B it becomes Song (B); with no details the title
                // stands alone.
                if (haveArtist || haveAlbum || haveYear)
                {
                    s += " (";
                    if (haveArtist)
                    {
                        s += artist;
                        if (haveAlbum)
                        {
                            s += ", " + album;
                        }
                        if (haveYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            s += album;
                            if (haveYear)
                            {
                                s += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                }
                // A remote item also gets its location after a space, so the shared text carries
                // where the track comes from.
                if (item.isRemote())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.getLocation();
                }
            }
            else
            {
                // Without a title the location is used instead, or an empty string when that is
                // null or empty too.
                s = item.getLocation();
                if (s == null || s.length() <= 0)
                    s = "";
                else
                    s = item.getLocation();
            }
        }
        
        return getString(R.string.listening_to, s);
    }
    
    private void setRingtone(int position, int type)
    {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and a phone when the type is ringtone. The first failure shows a long toast and stops.
        // getRingtoneTypeName throws for types other than the three RingtoneManager ones, and here
        // is reached only on the storage and live-stream failure paths.
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            if (playlist != null)
            {
                // An out-of-range position is treated like a missing item, so getItem is never
                // called with it.
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if (audioItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Don't even attempt to set ringtone on WiFi-only devices.
                        // Notification sounds, alarm sounds, etc., should be OK.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            // Broadcast notifications will indicate success or failure.
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        // Asks the playlist manager to load the saved Audio68055_playlist.json, passing maxAge in
        // milliseconds; callers pass 86400000 (24 hours) or 0. The answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver expands the playlist
        // from resources on the latter.
        Intent loadIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.LOAD", null, this, Audio68055_PlaylistManager.class);
        loadIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68055_playlist.json");
        loadIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // The first call creates the adapter; later calls give the existing adapter the new
            // playlist object.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio68055));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the row and pixel offset written by savePlaybackPosition; with nothing
                // saved it goes to row 0 at the top. The list is fetched with getListView, and the
                // parameter only gates the whole method.
                int pos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(pos, top);
            }
            // needsListRefresh is a one-shot flag. It auto-starts track 0 only when the service is
            // stopped, or paused on a different playlist, and is cleared either way.
            if (needsListRefresh && playlist != null && audioService != null)
            {
                boolean haveMatchingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !haveMatchingPlaylist))
                {
                    playTrack(0);
                }
                needsListRefresh = false;
            }
        }
    }
    
    private void setPlaylistMode(PlaylistMode playlistMode, String message)
    {
    	if (playlist != null)
    	{
    		// The local playlist gets the mode first and, for shuffle, a new order.
    		playlist.setPlaylistMode(playlistMode);
    		if (playlistMode == PlaylistMode.SHUFFLE)
    			playlist.shuffle();
    	}
    	
    	Playlist servicePlaylist = null;
    	
    	if (audioService != null)
    	    servicePlaylist = audioService.getPlaylist();
    	
    	if (servicePlaylist != null)
    	{
        	servicePlaylist.setPlaylistMode(playlistMode);
        	
        	if (playlistMode == PlaylistMode.SHUFFLE)
        	{
    	        // The service's playlist is shuffled on its own only when it does not match the
    	        // local one, or when there is no local playlist to compare with; a matching one
    	        // gets the mode but keeps its order here.
    	        boolean servicePlaylistNeedsShuffling = true;
    	    	if (playlist != null)
    	    	{
    	    		servicePlaylistNeedsShuffling = !servicePlaylist.matches(playlist);
    	    	}
        	    if (servicePlaylistNeedsShuffling)
        		    servicePlaylist.shuffle();
        	}
    	}
    	
        updateShuffleIndicator(playlistMode);
        // The rows show the play order, so they are redrawn in the new order.
        if (getListAdapter() != null) ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        
        // The mode name goes to the AudioActivity preferences file under PLAYLIST_MODE, which
        // getPlaylistMode reads back, so the choice outlives the activity; commit writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        
        // Menu-driven changes pass null and get no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Any mode other than SHUFFLE shows the off icon.
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // Repeat is set on the service itself and then on the local playlist; the indicator, the
        // REPEAT_MODE preference and the optional toast follow the same pattern as
        // setPlaylistMode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        
        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        // Adjust repeat indicator on screen if it's on screen.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        // Does nothing while the controls are not inflated; unknown modes show the off icon.
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A Toast is built once with empty text and then reused for every message; null or
            // empty messages show nothing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    void updatePlayPauseButtons(boolean isPlaying)
    {
        // The isPlaying flag alone is not trusted: pause is shown only when the service also holds
        // a playlist matching this one. If the service is playing another playlist, play stays
        // visible and pause hidden.
        boolean playing = isPlaying && isServicePlayingPlaylist();
            
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    boolean isTrackCached(String uri)
    {
        // A track counts as cached only while the cache service is connected and the file it maps
        // the URI to exists on disk; a null or empty URI, or an unbound cache service, gives
        // false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local cursor moves even when no service is connected.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the list adapter, so the adapter must be set before this is called.
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
        if (audioItem != null && audioService != null)
        {
            // The service gets this playlist before the play action, so TRACK_INDEX refers to this
            // playlist's order; auto-resume is turned off for an explicit choice.
            audioService.setPlaylist(playlist);

            audioService.notifyPlaylistChanged();
            audioService.setAutoResume(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", position);
            // A started service keeps running on its own, beyond any binding; the same intent is
            // also used to bind when not yet bound.
            startService(intent);
            
            // Forces the next updateSeekBar to re-read the now-playing title.
            trackTitleView = null; // reset this view
    
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Already bound, so the seek bar can be refreshed from the service right away.
                updateSeekBar();
            }
        }
        
    }

    void syncPlaylistToService(Playlist playlist)
    {
        // Synchronize the given playlist with the one the service is playing
        // from, then hand it to the service.
        
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Equal playlists need no index reconciliation and go straight to the state copy.
                if (!servicePlaylist.equals(playlist))
                {
                    // A playlist that does not match the service's playlist stays out of it; the
                    // early return also skips setPlaylist and notifyPlaylistChanged.
                    if (!servicePlaylist.matches(playlist))
                        return;
                    
                    // Find the service's current track in the given playlist.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or points at a different item in the given
                    // playlist (its order can differ), the current item is looked up in the given
                    // playlist, first by identity and then by URI; -1 means no match, and the
                    // index is left unchanged.
                    if (servicePosition == -1 || !AudioItem.isSame(playlist.getItem(servicePosition), audioService.getCurrentItem()))
                    {
                        // Example: the service is on index 3, item X, and the given playlist is
                        // shuffled so X sits at 7. getItem(3) is not X, indexOf finds 7, and 7
                        // becomes the current index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            servicePosition = playlist.indexOf(currentItem);
                            if (servicePosition == -1)
                                servicePosition = playlist.indexOfLocation(currentItem.getLocation());
                        }
                        else
                        {
                            servicePosition = -1;
                        }
                    }
                    if (playlist.isValidIndex(servicePosition))
                        playlist.setCurrentIndex(servicePosition);
                }
                
                // The player state is copied whenever the service has a playlist, equal or not.
                playlist.setPlayerState(audioService.getState());
            }
            // With no service playlist yet, the given one is handed over unchanged.
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
        }
    }
    
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }
    
    void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }
    
    final void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so the text is kept and saved even when
        // the controls are missing.
        statusText = title;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    final void expandPlaylist()
    {
        // Expansion rebuilds the playlist from the track array resources in the manager service.
        // An empty playlist carrying the path, the stored modes and the owner class goes to the
        // manager through its static current-playlist slot, while the intent carries only the
        // array resource ids, the file name and the save-after flag.
        Intent expandIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio68055_PlaylistManager.class);

        Playlist expandingPlaylist = new PlaylistBuilder(this)
        	.setPath("Audio68055/playlist_487275_503402_68055")
        	.setExpandMode(ExpandMode.AUTOMATIC)
        	.setPlaylistMode(getPlaylistMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwnerClassName(this.getClass().getName())
        	.build();

        if (expandingPlaylist != null)
        {
            // Must be set before startService, since the intent does not carry the playlist
            // itself.
            Audio68055_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68055_track_files);
            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68055_track_titles);
            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68055_track_descriptions);
            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68055_track_types);

            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68055_playlist.json");
            expandIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
            // The spinner stays until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
            // it.
            showRefreshProgress();
        }
        else
        {
            // If building fails, the list is redrawn with whatever playlist the activity already
            // has.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }
    
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        // The stored REPEAT_MODE name wins, with OFF as the default for a missing key; a name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    final PlaylistMode getPlaylistMode()
    {
    	PlaylistMode playlistMode = null;
        
        // Same lookup as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else
            {
                if (audioService != null)
                    playlistMode = audioService.getPlaylistMode();
                else
                    playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }

    private void savePlaybackPosition()
    {
        // Saves the first visible row and the pixel offset of its top, which is negative when the
        // row is partly scrolled off. For row 12 at -30, setSelectionFromTop in refreshListAdapter
        // shows row 12 shifted up 30 pixels again. With no child views the offset is 0.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);

                // Player state name and current index are added only when a playlist exists;
                // commit writes synchronously.
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    final boolean isServicePlayingPlaylist()
    {
        // True when the connected service holds a playlist matching this one, whatever its
        // playback state; paused and stopped still count. The receivers use it to ignore updates
        // about other playlists.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    void finishProgress()
    {
        // Stops the blink and shows the time again; does nothing until the current-time view has
        // been looked up.
        if (progressIndicator != null && currentTimeView != null)
        {
            progressIndicator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }    
    
    void startProgressIndicator()
    {
        if (progressIndicator != null)
            progressIndicator.start();
    }    
    
    static boolean isAutoResume()
    {
        return autoResume;
    }
    
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }
    
    void clearPendingItem()
    {
        trackInfoItem = null;
    }
    
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }
    
    /**
     * Called when the cache service connects; the task reconciles the rows with the cache.
     */
    void refreshCacheStatus()
    {
        // Any earlier task is cancelled first so only one task updates the rows; the task gets the
        // activity through its field before execute.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new CacheStatusRefreshTask();
        loadTask.activity = this;
        loadTask.execute();
    }
    
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // A missing TelephonyManager counts as telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as WiFi-only.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private Intent buildShareIntent()
    {
        String text = "";
        
        // With a prepared service, the text comes from its now-playing text, skipped when it is
        // the no_track placeholder, plus the location of a remote current item; this holds even if
        // the service plays another playlist. Otherwise the local current item is described, when
        // an index is set.
        if (audioService != null && audioService.isPrepared())
        {
            String nowPlaying = audioService.getNowPlayingText();
            
            if (nowPlaying != null && 
                nowPlaying.length() > 0 && 
                !nowPlaying.equals(getString(R.string.no_track)))
            {
                text = getString(R.string.listening_to, nowPlaying);
            }
            
            AudioItem currentItem = audioService.getCurrentItem();
            
            if (currentItem != null && currentItem.isRemote())
            {
                if (text.length() > 0)
                    text += " ";
                text += currentItem.getLocation();
            }
        }
        else
        {
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeItem(playlist.getCurrentItem());
            }
        }
        
        if (text.length() == 0)
        {
            // In case there's nothing to say, advertise app.
            text = getString(R.string.listening_to, ActivityUtils.getPlayerName(this, playerType));
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
    }
    
    private void showRefreshProgress()
    {
        // Before onCreateOptionsMenu has found the refresh item, the request is remembered in
        // progressWhenReady and applied there.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    
    void resetSeekBar()
    {
        // Looks the bar up if onStop cleared it, then zeroes both the bar and the time text.
        if (seekBar == null)
        {
        	seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }
    
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        // Also drops a pending request, so a menu created later shows no spinner.
        progressWhenReady = false;
    }
    
    final void updateSeekBar()
    {
        // Looked up every time because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            boolean seekEnabled = false;
            
            // Seeking is enabled only while the service holds this playlist; otherwise the bar is
            // disabled and left as it is.
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekEnabled = true;
            }
            
            seekBar.setEnabled(seekEnabled);
            
            if (seekEnabled)
            {
                if (audioService.isPrepared()) // if we are playing something
                {
                    int duration = audioService.getDuration();
                    // Max and progress take the service's duration and position directly, the same
                    // values TimeFormatter.format turns into the time texts.
                    seekBar.setMax(duration);

                    // The title is refreshed from the service only after playTrack or onStop has
                    // cleared the cached view.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int position = audioService.getPosition();
                    // A position or duration of -1 means unknown and shows 0:00.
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
                    
                    // While playing, positionUpdater is posted on the bar's queue to run one
                    // second later.
                    if (audioService.isPlaying())
                    	seekBar.postDelayed(positionUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
                
                // set buttons to match the playback state
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    final void savePlaylist()
    {
        Intent saveIntent = new Intent("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.SAVE", null, this, Audio68055_PlaylistManager.class);
        saveIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio68055_playlist.json");
        // The manager takes the playlist from its static slot, since the intent carries only the
        // file name; the slot must be set before startService.
        Audio68055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    void refreshIndicators() 
    {
	    // Both modes are read from preferences, so the icons follow the stored choices rather than
	    // the playlist objects.
	    updateShuffleIndicator(getPlaylistMode());
	    updateRepeatIndicator(getRepeatMode());
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onActivityBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the current playlist to the service and starts from its current
                    // index, or 0 without a playlist; nothing happens while the service is
                    // disconnected.
                    audioService.setPlaylist(playlist);
                    
                    audioService.notifyPlaylistChanged();
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop only send an action to the service and do nothing while it is
                    // disconnected.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves, so a later play starts from there.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    
                    // Force list to update in case something has actually changed.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    
                    // Force list to update in case something has actually changed.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // The shuffle box toggles between the two modes and announces the new one in a
                // toast.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();
                
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
        
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean consumed = false;
        
        // The item id is the list row stored by onCreateContextMenu and the group id picks the
        // action; adding listOffset turns the row into a playlist index. An id of -1 and unknown
        // groups go to super, while every known group reports the item consumed even when it did
        // nothing.
        int position = item.getItemId();
        if (position != -1)
        {
            position += listOffset;
            switch (item.getGroupId())
            {
                case 1: // Set Ringtone
                    // The enable flags are checked again here as well as when the menu is built.
                    if (ringtoneEnabled)
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    consumed = true;
                    break;
                case 2: // Set Notification
                    if (notificationEnabled)
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    consumed = true;
                    break;
                case 3: // Set Alarm
                    if (alarmEnabled)
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    consumed = true;
                    break;
                case 4: // Share Track
                    Intent shareIntent = null;
                    
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String text = describeItem(audioItem);
                                
                                if (text.length() == 0)
                                {
                                    // In case there's nothing to say, advertise app.
                                    text = getString(R.string.listening_to, ActivityUtils.getPlayerName(this, this.playerType));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    consumed = true;
                    break;
                case 6: // Track Info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // trackInfoItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(3);  // Show progress dialog, information will be handled there
                        }
                    }
                    consumed = true;
                    break;
                case 11: // Download Cloud Track
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Downloads silently skip non-cacheable items and live streams. With
                            // the cache service bound it is called directly; otherwise a DOWNLOAD
                            // intent starts it with the URI. Group 11 asks for autoplay and group
                            // 12 does not.
                            if (audioItem.isCacheable())
                            {
                                if (!audioItem.getTrackType().isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.getLocation(), false, true);
                                    }
                                    else
                                    {
	                                    Intent cloudIntent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                    cloudIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
	                                    cloudIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", true);
	                                    startService(cloudIntent);
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 12: // Download Cloud Track (Background)
                    if (playlist != null)
                    {
                        AudioItem cloudItem = playlist.getItem(position);

                        if (cloudItem != null)
                        {
                            if (cloudItem.isCacheable())
                            {
                                if (!cloudItem.getTrackType().isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(cloudItem.getLocation(), false, false);
                                    }
                                    else
                                    {
	                                    Intent cloudIntent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                                    cloudIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", cloudItem.getLocation());
	                                    cloudIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", false);
	                                    startService(cloudIntent);
                                    }
                                }
                            }
                        }
                    }
                    consumed = true;
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.getLocation());
                        }
                    }
                    consumed = true;
                    break;
                case 14:
                    // Groups 14 and 15 both play the track at this index.
                    playTrack(position);
                    consumed = true;
                    break;
                case 15:
                    playTrack(position);
                    consumed = true;
                    break;
                case 16: // Pause
                    // Only if this item is the current one in the playlist the service is playing.
                    if (audioService != null && playlist != null 
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null 
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    consumed = true;
                    break;
                case 18: // Reset
                    // 1. Reset bookmark for this track
                    // 2. Reset playback position to beginning
                    if (audioService != null && playlist != null)
                    {
                        // For the track the service is on, playback also seeks to 0; for any other
                        // track only the saved progress is reset, which needs a bound cache
                        // service. The rows are redrawn only if something changed.
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.notifyPlaylistChanged();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemLocation(position), 0);
                            updated = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemLocation(position), 0);
                                updated = true;
                            }
                        }
                        
                        if (updated)
                        {
                            // Refresh the list item immediately.
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }
                    consumed = true;
                    break;
                case 19: // Delete File
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            // Deletion goes to the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.getLocation());
                            }
                            else
	                        {
	                            Intent cloudIntent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                            cloudIntent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
	                            startService(cloudIntent);
                            }
                        }
                    }
                    consumed = true;
                    break;
            }
        }
        if (!consumed)
        {
            consumed = super.onContextItemSelected(item);
        }
        
        return consumed;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the music_controls stub, and the title colour is
        // set on the inflated view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException on a bad string; the view
                        // then keeps its default colour.
                        trackTitle.setTextColor(android.graphics.Color.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e)
                    {
                    }
                }
            }
        }
        // Play and pause are cached in their fields for updatePlayPauseButtons; prev, next,
        // shuffle and repeat only need listeners. Missing views are skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        
        View repeat = findViewById(R.id.indicator_repeat_box);
        if (repeat != null)
            repeat.setOnClickListener(this);
                    
        // Only the first creation picks the default player type.
        if (playerType == -1)
            playerType = ActivityUtils.getDefaultPlayerType(this);

        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
        {
            String themeName = "classic";
            
            ActivityUtils.configureActionBar(actionbar, false, themeProvider.resolveTheme(this, themeName));
            ActivityUtils.applyPlayerType(this, actionbar, playerType);
        }

        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
        {
            frosting.setBackgroundColor(0x7f333333);
        }
        // restoringTrackInfo is true when a lookup was in progress (an item was saved) or dialog 2
        // was showing; it then lifts the playlist age limit below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            else
                restoringTrackInfo = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText"); 
            // A restored title is shown at once.
            if (statusText != null)
                setTrackTitle(statusText);
            // The menu flags are restored so onCreateOptionsMenu rebuilds the same refresh item
            // and spinner.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared here; refreshListAdapter auto-starts track 0 only while it is set.
        needsListRefresh = false;

        // When the manager is idle the activity decides how to get a playlist; when it is already
        // loading or expanding, the activity waits for its broadcast.
        if (!Audio68055_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio68055_track_types, R.array.Audio68055_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
    
                long maxAge = 86400000L; // 24 hours
                // Skip the age limit while track info is being shown or fetched.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylistWithMaxAge(maxAge);
                // See handling of PLAYLIST_NOT_LOADED global broadcast
            }
            else
            {
                // Create playlist from the track resources
                
                Playlist staticPlaylist = new PlaylistBuilder(this)
                		.setPath("Audio68055/playlist_487275_503402_68055")
                		.setTrackResources(this, R.array.Audio68055_track_files, R.array.Audio68055_track_titles, R.array.Audio68055_track_descriptions, R.array.Audio68055_track_types)
                		.setExpandMode(ExpandMode.AUTOMATIC)
                		.setPlaylistMode(getPlaylistMode())
                		.setRepeatMode(getRepeatMode())
                		.setOwnerClassName(this.getClass().getName())
                		.build();

                // The list is filled at once; no manager broadcast is involved on this path.
                this.playlist = staticPlaylist;

                refreshListAdapter(listView);
            }

        }
        else
        {
            // The Playlist Manager is working on it
            
            if (savedInstanceState == null)
            {
                // Expandability is recomputed only on a fresh start; after a restart the restored
                // values are kept. A running expansion gets its spinner back.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio68055_track_types, R.array.Audio68055_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio68055_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }        

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onActivityCreate(this);
        AnalyticsTracker.start(this);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        // The cast holds because the menu is registered only for the list view.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // Items use the list row as their id, and onContextItemSelected adds listOffset again; a
        // null playlist or an invalid index leaves the menu without entries.
        int position = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
	            menu.setHeaderTitle(audioItem.getTitle());
	            // Track Info is offered only when the item exists; the ringtone entry also needs
	            // telephony, matching the check in setRingtone.
	            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony())
            	menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
            	menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
            	menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
            	menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: showDialog creates each id once through this method and reuses it, and
        // onPrepareDialog runs before every show. Id 0 is the about box, 2 displays track details
        // in trackInfoView, and 3 is the indeterminate progress shown while they are fetched.
        Dialog dialog = null;
        
        switch(id) {
	    	case 0:
	        	dialog = AboutDialogHelper.createAboutDialog(this);
	    		break;
	        case 2: // track info
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    
                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener3(this))
                        .setOnCancelListener(new DialogCancelListener3(this))
                        .create();
                }
                break;
            case 3: // activate indeterminate progress
                {
                	ProgressDialog progressDialog = new ProgressDialog(this);
                	
                	progressDialog.setMessage(this.getString(R.string.getting_track_info));
                	progressDialog.setIndeterminate(true);
                	// Cancelling the progress dialog is handed to TaskCancelListener3.
                	progressDialog.setOnCancelListener(new TaskCancelListener3(this));
                	
                	dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
    	}
    	
    	
    	return dialog; 
    }    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Set up specific options menu
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up sharing
        if (shareMenuEnabled)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
		        // The share intent is built when the menu is created, so it reflects the track
		        // playing at that moment.
		        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
		        if (shareActionProvider != null)
		        {
		            shareActionProvider.setShareHistoryFileName("share_history.xml");
		            shareActionProvider.setShareIntent(buildShareIntent());
		        }
	        }
        }
        else
        {
        	// If share menu item is not enabled for the instance
        	menu.removeItem(R.id.share);
        }

        // Set up default options menu
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // this point is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        }
        else
        {      
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
    	LifecycleTracker.onActivityDestroy(this);
    	super.onDestroy();

        
        // The task is cancelled and references dropped so nothing keeps working against the
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        this.audioService = null;

        if (backgroundView != null)
        {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }

    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The row position plus listOffset is the playlist index; a negative index is ignored.
    	int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
        }
        
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Try and handle local actions
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Refresh saves the list position first, then rebuilds the playlist from resources
                // through the manager.
                savePlaybackPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            // The shuffle items do not set handled, so the item is also passed on to
            // ActivityUtils.handleOptionsItem and to super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to ActivityUtils and
                // super.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the service's current index only when the service plays this
                    // playlist and is prepared; otherwise the inner break is skipped and the
                    // no-current-track toast shows.
                    if (isServicePlayingPlaylist() && audioService.isPrepared())
                    {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex());
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Tell the audio service to stop
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                // Nothing to do
                break;
        }
        
        // Unhandled items go to ActivityUtils.handleOptionsItem, then to super.
        if (!handled)
        	handled = ActivityUtils.handleOptionsItem(this, item);
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause()
    {
        LifecycleTracker.onActivityPause(this);

        super.onPause();
        
        // The list position and player state are saved every time the activity leaves the
        // foreground, so refreshListAdapter can restore them.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Dialog 2 is filled only while showingTrackInfo is set. Each optional section is shown
        // with its heading and divider line when its text is non-empty, and hidden together with
        // them otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Heading for track title, not a heading box
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the current callback, once the new
                            // text is in place.
                            scrollView.post(new ScrollToRunnable(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
        	if (trackInfoItem != null)
        	{
	    		AudioItem item = trackInfoItem;
	            // Dialog 3 starts the lookup: live streams through InfoTextTask on the location,
	            // assets through MetadataTask on an asset file descriptor, and other items through
	            // FileInfoTask on the location. Each task is kept in trackInfoTask so onDestroy
	            // can cancel it.
	            if (item.getTrackType().isLiveStream()) 
	            {
	            	//Use streaming protocol to get track info
                    final MetadataHandler metadataHandler = new MetadataHandler(this, item);
				    InfoTextTask infoTextTask = new InfoTextTask(metadataHandler);
				    trackInfoTask = infoTextTask;
				    infoTextTask.execute(item.getLocation());                        
                }
	            else
	            {
	            	//Use retriever to get track info
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        final MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        try
                        {
                            // May need to reconstruct path
                            String fileUri = item.getLocation();
                            // Asset URIs are relative to the playlist folder, so the folder is
                            // prefixed when it is set. A lookup restored after a turn can run
                            // before the playlist has loaded again; the bare name then fails to
                            // open and the item's own details are shown.
                            String dir = (playlist != null) ? playlist.getFolder() : null;
                            if (dir != null && !"".equals(dir))
                                fileUri = dir + "/" + fileUri; 
                            metadataTask.execute(getAssets().openFd(fileUri));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, task and item are cleared and the
                            // item's own details are shown through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            	handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.getLocation());
                    }
                }
        	}
        	else
        	{
	            // With no item to look up, an error runnable is posted instead of starting a task.
	            if (handler != null)
	            	handler.post(new TrackInfoErrorRunnable3(this));
        	}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, checking the submenu items that match the stored
        // shuffle and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null)
	        {
		        menuItem = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		        if (menuItem != null)
		            menuItem.setChecked(true);
	        }
        }
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
	        SubMenu subMenu = menuItem.getSubMenu();
	        if (subMenu != null)
	        {
		        RepeatMode repeatMode = getRepeatMode();
		        int repeatModeId;
		        switch (repeatMode)
		        {
		            case OFF:
		                repeatModeId = R.id.repeat_mode_off;
		                break;
		            case ONE_TRACK:
		                repeatModeId = R.id.repeat_mode_single;
		                break;
		            case ALL_TRACKS:
		                repeatModeId = R.id.repeat_mode_all;
		                break;
		            default:
		                repeatModeId = R.id.repeat_mode_off;
		                break;
		        }
		        menuItem = subMenu.findItem(repeatModeId);
		        if (menuItem != null)
		            menuItem.setChecked(true);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only expandable playlists are refreshed: a manager status of EXPANDED triggers a new
        // expansion, SAVED reloads the file with the 24-hour limit, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            LifecycleTracker.onActivityRestart();
            PlaylistStatus playlistStatus = Audio68055_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
    	LifecycleTracker.onActivityResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        // Marks that a configuration change is retaining the instance; onPause clears it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // The list state goes both to the bundle and to the field, and the keys below mirror the
        // reads in onCreate.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        if (trackInfoItem != null)
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while dialog 2 shows; otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText); 
    }
    
    @Override
    protected void onStart()
    {
        // Service Bindings
        super.onStart();
        
        LifecycleTracker.onActivityStart(this);
        
        ActivityUtils.updateActionBar(this.getSupportActionBar(), playerType);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binding is skipped while bound or while a bind is already requested; onStop clears the
        // flag again.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Torvevio.Tamer.Hossni.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so no receiver is registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio68055AudioServiceReceiver(this);
    	
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new Audio68055SetRingtoneReceiver(this);
    	
            if (setRingtoneReceiver != null)
            {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new Audio68055PlaylistManagerReceiver(this);
    	
            if (playlistManagerReceiver != null)
            	registerReceiver(playlistManagerReceiver, filter);
        }
        
        // This can run before the service has connected; the seek bar then stays disabled until a
        // later update.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();

        // An expandable playlist is written out before the activity goes to the background,
        // unless a save or an expansion (which saves) is already under way.
        if (playlistExpandable && !Audio68055_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
    	
        // The cache-status task is cancelled before the cache service is unbound.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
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
        
       	// Cached views are dropped so updateSeekBar looks them up again and refreshes the title
       	// after a restart.
       	trackTitleView = null;
       	
        seekBar = null;

        // Clears the spinner and any pending spinner request.
        hideRefreshProgress();

        LifecycleTracker.onActivityStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
 }
