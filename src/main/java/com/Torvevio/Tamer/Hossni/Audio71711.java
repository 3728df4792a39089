/*
 * Shows an audio playlist in a list with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio71711_PlaylistManager, whose broadcasts hand the result back through
 * Audio71711PlaylistManagerReceiver. Playback news flows the other way: AudioService broadcasts
 * reach Audio71711AudioServiceReceiver, which updates the seek bar, time labels, title and buttons
 * through this activity's package-private members. Shuffle and repeat modes live in shared
 * preferences and are pushed to both this playlist and the service's. Services are bound and
 * receivers registered in onStart and released in onStop, so service, cacheService and the cached
 * views can be null at other times.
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
 * Serves as the list activity and as the click listener for its own music control buttons; the
 * receivers, connections and helper objects it creates are handed this instance and read or change
 * its package-private fields directly.
 */
public class Audio71711 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Static and only read, through isAutoResume.
	 */
	private static boolean autoResume = true;
	private static ThemeProvider themeProvider = new ThemeProvider();
	/**
	 * Background check of the rows' cache state; refreshCacheStatus replaces it and onStop cancels
	 * it and sets it to null.
	 */
	private InfoLoadTask infoLoadTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and filled from the
	 * trackInfo fields in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; saved with the instance state so a recreated dialog
	 * reopens at the same place.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the values the track info dialog shows; each is saved in
	 * onSaveInstanceState and read back in onCreate, and an empty or null one hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; set by context action 6, saved as GettingTrackInfo
	 * and read when the progress dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task started in onPrepareDialog for the progress dialog; onDestroy cancels it.
	 */
	AsyncMediaTask trackInfoTask;
	/**
	 * True when the track resources have to be expanded by the playlist manager rather than built
	 * directly; it decides how onCreate and onRestart load the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList call starts track 0 if the service is stopped, or paused on a
	 * different playlist, and then clears the flag.
	 */
	boolean refreshPending;
	/**
	 * Set when the activity is kept across a configuration change and cleared again in onPause.
	 */
	private boolean configRetained;
	/**
	 * List view state taken in onSaveInstanceState and restored once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Refresh action item; null until onCreateOptionsMenu runs, and also null when the menu has no
	 * refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show progress that arrived before refreshItem existed; saved with the
	 * instance state.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be showing; onPrepareDialog only fills the
	 * dialog when it is set, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to a list row position to get the playlist index.
	 */
	private int listOffset;
	/**
	 * Playlist shown by this activity; built in onCreate or replaced by the playlist manager
	 * receiver after loading or expanding.
	 */
	Playlist playlist;
	/**
	 * playerType stays -1 until onCreate asks ActivityUtils for the default; it styles the action
	 * bar and names the player in share text.
	 */
	AudioCache expandTask;	int playerType = -1;
	/**
	 * Found again on every updateSeekBar call and cleared in onStop.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, saved as StatusText so the title reappears after
	 * recreation.
	 */
	String statusText;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackSource streamSource = PlaybackSource.STREAM;
	/**
	 * One toast reused by showStatus so quick messages replace each other instead of queueing.
	 */
	private Toast statusToast = null;
	/**
	 * Bound playback service; null before the connection arrives and after onDestroy.
	 */
	AudioService service;
	boolean serviceBound = false;
	/**
	 * Set when a bind has been asked for, so neither onStart nor playTrack binds a second time
	 * while the connection is pending.
	 */
	private boolean bindRequested = false;
	/**
	 * Holds the result of bindService for the cache service, so a failed bind is tried again on
	 * the next start.
	 */
	boolean cacheServiceBound;
	AudioCacheService cacheService;
	/**
	 * Switches for the ringtone, notification, alarm and share entries of the context menu and for
	 * the share action of the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created with the activity on its thread; used to post error runnables out of
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;

    // Build the "listening to" text for a track.
    private String buildNowPlayingText(AudioItem audioItem) {
    	// Starts from the title; with no title it uses the item's location, and a null item leaves
    	// an empty name inside the listening_to string.
    	String aiTitle = "";
		if (audioItem != null) {
	        aiTitle = audioItem.getTitle();
	        if ((aiTitle != null) && (aiTitle.length() > 0)) {
	        	String artist = audioItem.getArtist();
	        	String album = audioItem.getAlbum();
	        	String year = audioItem.getYear();
	        	boolean haveArtist = ((artist != null) && (artist.length() > 0));
	        	boolean haveAlbum = ((album != null) && (album.length() > 0));
	        	boolean haveYear = ((year != null) && (year.length() > 0));
	        	if (haveArtist || haveAlbum || haveYear) {
	        		// Example: title "Song", no artist, album "A", year "B" gives "Song (A, B)";
	        		// with only a year it gives "Song (B)".
	        		aiTitle += " (";
	        		if (haveArtist) {
	        			aiTitle += artist;
	        			if (haveAlbum) {
	        				aiTitle += ", " + album;
	        			}
	        			if (haveYear) {
	        				aiTitle += ", " + year;
	        			}
	        		} else if (haveAlbum) {
	        			aiTitle += album;
	        			if (haveYear) {
	        				aiTitle += ", " + year;
	        			}
	        		} else if (haveYear) {
	        			aiTitle += year;
	        		}
	        		aiTitle += ")";
	        	}
	        	// Remote items get their location appended after the title and any details,
	        	// separated by a space.
	        	if ( audioItem.isRemote() ) {
	        		if (aiTitle.length() > 0) {
	        			aiTitle += " ";
	        		}
	        		aiTitle += audioItem.getLocation();
	        	}
	        } else {
	        	// Without a title the location alone is used, or an empty string when that is
	        	// missing too.
	        	aiTitle = audioItem.getLocation();
	        	if ((aiTitle == null) || (aiTitle.length() <= 0)) {
	        		aiTitle = "";
	        	} else {
	        		aiTitle = audioItem.getLocation();
	        	}
	        }
		}
		return getString(R.string.listening_to, aiTitle);
    }
	
    // Start the service that sets a track as ringtone, notification sound or alarm sound.
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, position valid, item
        // not a live stream, and for ringtones a phone radio; each failed check shows its own
        // toast instead of starting the service.
        AudioItem audioItem = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
	            if (audioItem != null) {
	            	if (audioItem.getTrackType().isLiveStream()) {
	            		Toast.makeText(Audio71711.this,
			            		 getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					             Toast.LENGTH_LONG).show();	
	            	} else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
		            	Toast.makeText(Audio71711.this,
		            				   R.string.unable_to_set_ringtone_on_wifi,
		            				   Toast.LENGTH_LONG).show();	
		            } else {
    			        // The item, the playlist folder and the ringtone type travel as extras;
    			        // the outcome is broadcast back to Audio71711SetRingtoneReceiver.
    			        Intent intent = new Intent(Audio71711.this, SetRingtoneService.class);
	                    intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_ITEM", audioItem);
    			        intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    intent.putExtra("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    			        startService(intent);
		            }
    			} else {
			        Toast.makeText(Audio71711.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
            } else {
            	Toast.makeText(Audio71711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            	
            }
        } else {
        	Toast.makeText(Audio71711.this,
	        			   getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
        				   Toast.LENGTH_LONG).show();	
    	}
    }
    
    // Ask the playlist manager to load the saved playlist.
    private void requestPlaylistLoad(long expiration) {
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
        // second into expandPlaylist; the expiration goes out as MAX_AGE_MILLISECS, e.g.
        // MILLISECONDS_PER_DAY for a one-day limit.
        Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.action.LOAD",
                null,
                this,
                Audio71711_PlaylistManager.class);
        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio71711_playlist.json");
        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        this.startService(intent);
    }

    // Create or refresh the list using the actual data adapter.
    void refreshList(ListView listView) {
        if (listView != null) {
    	    // The adapter is created once; later calls only hand it the current playlist, so the
    	    // ListView keeps the same adapter object.
    	    if (this.getListAdapter() == null) {
    		    this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71711));
    	    } else {    		   
    		    PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
    			if (adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    	    }
        	// Restores the scroll position saveListPosition wrote to this activity's own
        	// preferences, with row 0 at offset 0 when nothing was stored.
        	SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        	if (settings != null) {
	        	int listIndex = settings.getInt("listIndex", 0);
	        	int listTop = settings.getInt("listTop", 0);
	            this.getListView().setSelectionFromTop(listIndex, listTop);
        	}
            if (refreshPending && (playlist != null) && (service != null)) {
                // A refresh was requested: start from the first track unless this playlist
                // is already the one the service is using.
            	boolean isInPlaylist = playlist.matches(service.getPlaylist());
                // Example: service stopped gives track 0; service paused on another playlist gives
                // track 0; service playing, or paused on this playlist, is left alone.
                if (service.isStopped()
                		|| (service.isPaused() && !isInPlaylist) ) {
                	this.playTrack(0);
                }
            	refreshPending = false;
            }
    	}
    }
    
    // Refresh the shuffle indicator view in the UI.
    void updateShuffleIndicator(PlaylistMode shuffleMode) {
    	// Any mode other than SHUFFLE shows the off drawable.
    	ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
    	if (shuffleImage != null) {
    		switch (shuffleMode) {
    		case SEQUENTIAL:
    			shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		case SHUFFLE:
    			shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    			break;
    		default:
    			shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    			break;
    		}
    	}
    }
    
    // Set file list mode (sequential or shuffle).
    private void setShuffleMode(PlaylistMode shuffleMode, String statusMessage) {
        // This activity's list is reordered first; choosing SEQUENTIAL only changes the mode and
        // does not reorder it here.
        if ((playlist != null)) { 
            playlist.setPlaylistMode(shuffleMode);
            if ( shuffleMode == PlaylistMode.SHUFFLE ) {
	            playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (service != null) {
        	servicePlaylist = service.getPlaylist();
        }
	    // The service's list gets the mode too, but it is shuffled separately only when it does
	    // not match this activity's list, which was already shuffled above.
	    if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(shuffleMode);
            if (shuffleMode == PlaylistMode.SHUFFLE) {
    			if ((playlist == null) ||
				    (! servicePlaylist.matches( playlist ))) {
    			    servicePlaylist.shuffle();
    		    }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // The rows show the play order, so they are redrawn in the new order.
        if (this.getListAdapter() != null) ((BaseAdapter)this.getListAdapter()).notifyDataSetChanged();
        // Stored under PLAYLIST_MODE in the shared file getPlaylistMode reads, so the choice
        // survives restarts and reaches the playlist built or loaded later.
        SharedPreferences settings = this.getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
        	}
        }
    	// Menu selections pass null and so change the mode without a toast; the indicator taps
    	// pass a message.
    	if ((statusMessage != null) && (statusMessage.length() > 0)) {
    		this.showStatus(statusMessage);
    	}
    }

    // Refresh the repeat indicator view in the UI.
    void updateRepeatIndicator(RepeatMode repeatMode) {
    	// Three repeat modes map to three drawables; anything else shows repeat off.
    	ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
    	if (repeatImage != null) {
    		   switch (repeatMode) {
    		   case OFF:
    			   repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			   break;
    		   case ONE_TRACK:
    			   repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
    			   break;
    		   case ALL_TRACKS:
    			   repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
    			   break;
    		   default:
    			   repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    			   break;
    		   }    	
        }
    }

    // Set file list repeat mode (none, all, once).
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
    	// Unlike shuffle, repeat is set on the service itself as well as on this playlist.
    	if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        // Stored under REPEAT_MODE, which getRepeatMode reads back.
        SharedPreferences settings = this.getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }
    	if ((statusMessage != null) && (statusMessage.length() > 0)) {
    		this.showStatus(statusMessage);
    	}
    }
    
    // Show a status message in a reused toast.
    private void showStatus(String message) {
        if ((message != null) && (message.length() > 0)) {
        	// The toast is made once; later messages only change its text, so a fast series of
        	// taps shows only the latest message.
        	if (statusToast == null) {
        		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}
        	if (statusToast != null) {
        		statusToast.setText(message);
        		statusToast.show();
        	}
        }
    }

    // Update the play and pause buttons based on updating playback state.
    void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause is shown only while playing and while the service holds this activity's playlist;
    	// playback of another playlist leaves Play visible. Exactly one of the two buttons is
    	// visible after each call.
    	boolean showPause = (isPlaying && isPlayingPlaylist());
    	if (playButton == null) {
    		playButton = (ImageButton)this.findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (showPause) {
    			// Replace with pause button.
    			playButton.setVisibility(View.GONE);    			
    		} else {
    			// Display play button.
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)this.findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (showPause) {
    			// Show pause button.
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			// Hide pause button.
    			pauseButton.setVisibility(View.GONE);    			
    		}
    	}
    }

    // Check whether the cache service has a local copy of the given location.
    boolean isCached(String location) {
        // False without a bound cache service or with a null or empty location; otherwise true
        // when the file path the cache service gives for the location exists.
        return (cacheService != null) && (location != null) && (location.length() > 0)
                && new File(cacheService.getFilePath(location)).exists();
    }

    // Start a fresh check of the rows' cache state; called when the cache service connects.
    void refreshCacheStatus() {
        // The earlier task is cancelled so at most one check runs at a time; the activity is set
        // before execute so the task can reach this instance.
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
        }
        infoLoadTask = new InfoLoadTask();
        infoLoadTask.activity = this;
        infoLoadTask.execute();
    }

    // The flag handed to the service's setAutoResume when a connection hands over the playlist.
    static boolean isAutoResume() {
        return autoResume;
    }

    // Track-info request state: the task, the pending item and the dialog's scroll offset.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    
    // Make the specified track current. If the playback service is running, it starts playing
    // the selected track.
    void playTrack(int listPosition) {
	    // The current index moves even when no service is bound yet, so the choice is already in
	    // the playlist when playback starts later.
	    if (playlist != null) {
	    	playlist.setCurrentIndex( listPosition );
        }
    	AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(listPosition);
	    if ((audioItem != null) && (service != null)) {
			// This playlist is handed to the service and auto resume is turned off before the play
			// intent carries the chosen track index.
			service.setPlaylist(playlist);
			service.notifyPlaylistChanged();
			service.setAutoResume(false);
		    Intent intent = new Intent(service.getPlayAction(),
		                               null,		                         
		    		                   this,
		    		                   service.getClass());
		    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX", listPosition);
		    startService(intent);
            // Clearing the cached title view makes updateSeekBar look it up again and write the
            // service's now-playing text into it.
            trackTitle = null;
		    // Bind to the service so we can communicate with it.
            if (! serviceBound) {
                // Marking the bind as requested stops onStart from binding a second time before
                // the connection arrives.
                bindRequested = true;
    	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the seekBar and trackTitle using the new track info.
                updateSeekBar();
            }
	    }
    }

    // Hand a newly loaded playlist to the playback service, keeping its current track where possible.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both a service and a new playlist exist.
        if ((service != null) && (newPlaylist != null)) {
            Playlist existingAudioList = service.getPlaylist();
            if (existingAudioList != null) {
                // Makes sure the shared shuffle state exists before the comparisons below; it is
                // called before equals (identity).
                Playlist.ensureInitialized();
                // Equal playlists skip the index search; a playlist that does not even match is a
                // different list, and the service keeps its own untouched.
                if (!existingAudioList.equals(newPlaylist)) {
                    if (!existingAudioList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = existingAudioList.getCurrentIndex();
                    // The stored index is trusted only if, in the new list (its order can differ),
                    // it still points at the item the service is playing; otherwise the item is
                    // looked up again, first by identity and then by location.
                    if ((currentIndex == -1) ||
                            !AudioItem.isSame(newPlaylist.getItem(currentIndex), service.getCurrentItem())) {
                        // Example: the service plays X at index 2 of its list; in the new order X
                        // sits at index 5, so getItem(2) is not X and indexOf gives 5; a copy of X
                        // that is a different object is found by indexOfLocation instead.
                        AudioItem audioItem = service.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfLocation(audioItem.getLocation());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new list keeps the current
                    // index it already had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state before it replaces the service's
                // list.
                newPlaylist.setPlayerState(service.getState());
            }
            // Also reached when the service had no playlist, which then simply takes the new one.
            service.setPlaylist(newPlaylist);
            service.notifyPlaylistChanged();
        }
    }
    
    // Update the total play time in the UI.
    private void setTotalTime(String timeText) {
    	// The label is looked up on first use and kept in the field afterwards.
    	if (timeTotal == null) {
    		timeTotal = (TextView)this.findViewById(R.id.time_total);
    	}
    	if (timeTotal != null) {
    		timeTotal.setText(timeText);
    	}
    }
    
    // Get an appropriate name for a ringtone type.
    private String getRingtoneTypeName(int type) {
    	String typeName = "";
    	// Only the three RingtoneManager constants are accepted and any other type throws;
    	// setRingtone, the only caller, passes just those three.
    	switch (type) {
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

    // Update the current play time in the UI.
    void setCurrentTime(String timeText) {
    	if (timeCurrent == null) {
    		timeCurrent = (TextView)this.findViewById(R.id.time_current);
    	}
    	if (timeCurrent != null) {
    		timeCurrent.setText(timeText);
    	}
    }

    // Update the track title in the UI.
    final void setTrackTitle(String aiTitle) {
    	// Save the status text for re-display on configuration changes.
    	this.statusText = aiTitle;
    	// trackTitle is cleared in onStop and by playTrack, so the view is found again on the next
    	// call after either.
    	if (trackTitle == null) {
    		trackTitle = (TextView)this.findViewById(R.id.track_title);
    	}
    	if (trackTitle != null) {
    		trackTitle.setText(aiTitle);
    	}
    }

    // Ask the playlist manager to expand the playlist.
    final void expandPlaylist() {
        // The intent targets Audio71711_PlaylistManager through the application context.
        Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio71711_PlaylistManager.class);
        // Unlike onCreate, no track resources are set on the builder; the resource ids travel as
        // extras to the manager instead, together with the stored shuffle and repeat modes.
        Playlist playlistToExpand = new PlaylistBuilder(this)
           .setPath("Audio71711/playlist_487275_503402_71711")
           .setExpandMode(ExpandMode.AUTOMATIC)
           .setPlaylistMode(getPlaylistMode() )
           .setRepeatMode(getRepeatMode() )
           .setOwnerClassName( getClass().getName() )
           .build();
        if (playlistToExpand != null) {
	        // Placed in the manager's static slot before the service starts; the receivers later
	        // read the result back through getCurrentPlaylist.
	        Audio71711_PlaylistManager.setCurrentPlaylist(playlistToExpand);
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71711_track_files);
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71711_track_titles);
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71711_track_descriptions);
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71711_track_types);
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio71711_playlist.json");
	        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        this.startService(intent);
	        // The action bar spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast,
	        // or onStop, calls hideProgress.
	        this.showProgress();
        } else {
        	// When the builder returns null the existing list is redrawn unchanged after the
        	// toast.
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	this.refreshList(this.getListView());
        }
    }

    // Get the current repeat mode.
    final RepeatMode getRepeatMode() {
    	// The stored name wins; because OFF is passed as the default, the playlist, service and
    	// OFF fallbacks below are reached only when getSharedPreferences returns null.
    	RepeatMode repeatMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(
            		settings.getString("REPEAT_MODE",
            				RepeatMode.OFF.name() ) );
        }
        if (repeatMode == null) {
            if (playlist != null) {
	            repeatMode = playlist.getRepeatMode();
            } else if (service != null) {
            	repeatMode = service.getRepeatMode();
            } else {
            	repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    // Get the current playlist mode.
    final PlaylistMode getPlaylistMode() {
    	// Same lookup as getRepeatMode, with SEQUENTIAL as the default name, so the fallbacks are
    	// reached only without a preferences object.
    	PlaylistMode playlistMode = null;
        SharedPreferences settings = this.getSharedPreferences("com.Torvevio.Tamer.Hossni.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
        	playlistMode = PlaylistMode.valueOf(
            		settings.getString("PLAYLIST_MODE",
            				PlaylistMode.SEQUENTIAL.name() ) );
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (service != null) {
            	playlistMode = service.getPlaylistMode();
            } else {
            	playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    // Remember the position of the ListView.
    private void saveListPosition() {
    	// Remember where we were in the list (in case user has scrolled around).
    	int listIndex = getListView().getFirstVisiblePosition();
    	// Example: first visible row 12 whose top sits 30 px above the list gives listIndex 12 and
    	// listTop -30, which setSelectionFromTop in refreshList turns back into the same scroll.
    	View firstChild = getListView().getChildAt(0);
    	int listTop = 0;
        if (firstChild != null) {
        	listTop = firstChild.getTop();
        }
        // getPreferences is private to this activity, unlike the named file that holds the shuffle
        // and repeat modes.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putInt("listIndex", listIndex);
        		editor.putInt("listTop", listTop);
        		// Player state and current track are stored only when a playlist exists.
        		if (playlist != null) {
        		  editor.putString("playerState", playlist.getPlayerState().name() );
        		  editor.putInt("currentTrack", playlist.getCurrentIndex() );
        		}
        		editor.commit();
        	}
        }
    }
    
    // Check if the playback service is playing this activity's playlist.
    final boolean isPlayingPlaylist() {
    	// False whenever the service is not bound; the receivers use this to ignore events that
    	// concern other playlists.
    	return (service != null) && (playlist != null) && playlist.matches(service.getPlaylist());
    }
    
    // Check to see if this device has telephony capabilities
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
        // phone radio.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Format a share intent that contains a text description of the currently playing track.
    private Intent createShareIntent() {
        Intent shareIntent = null;
        String shareTitle = "";
        // Text comes from the first source that has one: the prepared service's now-playing text,
        // with the no_track placeholder excluded and the location appended for remote items;
        // otherwise the playlist's current item.
        if ((service != null) && service.isPrepared()) {
            // Share the "now playing text" of the track in the service.
            String trackTitle = service.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) &&
                    !trackTitle.equals(getString(R.string.no_track)) ) {
                shareTitle = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = service.getCurrentItem();
            if ((audioItem != null) && ( audioItem.isRemote() )) {
                if ( shareTitle.length() > 0 ) {
                    shareTitle += " ";
                }
                shareTitle += audioItem.getLocation();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Share the "now playing" text for the current track in the playlist.
            shareTitle = buildNowPlayingText(playlist.getCurrentItem());
        }
        // When neither source gave text, the player's name fills the listening_to string.
        if (shareTitle.length() == 0) {
            shareTitle = getString(R.string.listening_to, ActivityUtils.getPlayerName(this, playerType));
        }
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
        return shareIntent;
    }
    
    // Show the progress indicator in the action bar.
    private void showProgress() {
    	// Before the options menu exists there is no refresh item, so the request is kept in
    	// progressPending and replayed by onCreateOptionsMenu.
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		this.progressPending = false;
    	} else {
    		this.progressPending = true;
    	}
    }

    // Remove the progress indicator from the action bar.
    final void hideProgress() {
    	// Also drops any pending request, so a later menu build does not bring the spinner back.
    	if (refreshItem != null) {
    		refreshItem.setActionView(null);
    	}
    	this.progressPending = false;
    }

    // Update the SeekBar and time labels from the playback service.
    final void updateSeekBar() {
        // The bar is found on every call because onStop clears the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled whenever the service is absent or holds another playlist, so dragging
            // cannot seek another playlist's track.
            if ((service == null) || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {        	
                this.seekBar.setEnabled(true);
	            // An unprepared service has no duration or position yet, so the bar just goes back
	            // to zero.
	            if (service.isPrepared()) {
	                this.seekBar.setMax(service.getDuration());
	                // The title is written only after playTrack or onStop cleared the cached view.
	                if (trackTitle == null) {
	                    setTrackTitle(service.getNowPlayingText());                	
	                }
	                int position = service.getPosition();
	                // -1 from the service means no position; the bar and label then fall back to 0
	                // and 0:00, and a -1 duration likewise shows 0:00.
	                if (position != -1) {
	                	this.seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.format(position));
	                } else {
	                    this.seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
	                int duration = service.getDuration();
	                if (duration != -1) {
	                	setTotalTime(TimeFormatter.format(duration));
	                } else {
	                	setTotalTime("0:00");
	                }
	                // Periodic updates are scheduled only while the service reports it is playing.
	                if (service.isPlaying()) {
	                    // Start the seek bar updates in a little bit.
		                seekBar.postDelayed(seekUpdater, 1000L);
	                }
	            } else {
                    seekBar.setProgress(0);
	            }
	            // A new listener is attached on every call, replacing the previous one.
	            this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                // Update the visibility of the media buttons.
                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

	// Ask the playlist manager to save the current playlist.
    final void savePlaylist() {
        Intent intent = new Intent("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.action.SAVE",
                null,
                this,
                Audio71711_PlaylistManager.class);
        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", "Audio71711_playlist.json");
        // Set before the service starts so the manager has the playlist to write under the given
        // file name.
        Audio71711_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Connections and receivers hold this activity; the receivers are created and registered in
     * onStart and unregistered and nulled in onStop.
     */
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    private Audio71711AudioServiceReceiver serviceReceiver;
    private Audio71711SetRingtoneReceiver ringtoneReceiver;
    private Audio71711PlaylistManagerReceiver playlistReceiver;
    /**
     * Started by the receivers when the service is paused on this playlist and stopped on the
     * other states.
     */
    LoadingIndicator loadingIndicator = new LoadingIndicator( new BlinkRunnable3(this) );
    /**
     * Posted by updateSeekBar one second after playback is seen running.
     */
    Runnable seekUpdater = new SeekBarUpdater(this);

	// onActivityResult
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// onBackPressed
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	// onClick
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
    public void onClick(View view) {
        if (view != null) {
    	    int buttonId = view.getId();
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist; this call passes PLAYER_TYPE 0.
            if (buttonId == R.id.play) {
               if (service != null) {
                   service.setPlaylist(playlist);
                   service.notifyPlaylistChanged();
                   Intent intent = new Intent(service.getPlayAction(),
                                              null,
                                              this,
                                              service.getClass());
                   intent.putExtra("com.Torvevio.Tamer.Hossni.extra.TRACK_INDEX",
                                   (playlist != null) ? playlist.getCurrentIndex() : 0);
                   intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
                   this.startService(intent); 
               }
            } else if (buttonId == R.id.pause) {
               if (service != null) {
                   Intent intent = new Intent(service.getPauseAction(),
                                              null,
                                              this,
                                              service.getClass());
                   startService(intent);
               }
            } else if (buttonId == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(),
                                               null,
                                               this,
                                               service.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
            	// When the service holds this playlist it changes track itself; otherwise only
            	// this list's current index moves and the rows are redrawn, with nothing played,
            	// and without a playlist a toast appears.
            	if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(),
                    		                   null,
                                               this,
                                               service.getClass());
                    this.startService(intent);
            	} else if (playlist != null) {
            		playlist.moveToPrevious();
        		    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
            	} else {
        	        Toast.makeText(Audio71711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else if (buttonId == R.id.next) {
            	if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(),
                    		                   null,
                                               this,
                                               service.getClass());
                    this.startService(intent);
            	} else if (playlist != null) {
            		playlist.moveToNext(AdvanceMode.MANUAL);
        		    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
            	} else {
        	        Toast.makeText(Audio71711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else if (buttonId == R.id.indicator_shuffle_box) {
            	// Shuffle toggles on the stored mode, not on the indicator's image.
            	if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
            		// Set shuffle on.
            		this.setShuffleMode(PlaylistMode.SHUFFLE,
            				            getString(R.string.audio_shuffle_is_on));
            	} else {
            		// Set shuffle off.
            		this.setShuffleMode(PlaylistMode.SEQUENTIAL,
            				            getString(R.string.audio_shuffle_is_off));
            	}
            } else if (buttonId == R.id.indicator_repeat_box) {
            	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
            	// with its own toast.
            	RepeatMode repeatMode = this.getRepeatMode();
            	switch (repeatMode) {
            	case OFF:
            		// Set repeat one.
            		this.setRepeatMode(RepeatMode.ONE_TRACK,
            				           getString(R.string.repeating_current_song));
            		break;
            	case ONE_TRACK:
            		// Set repeat all.
            		this.setRepeatMode(RepeatMode.ALL_TRACKS,
            				           getString(R.string.repeating_all_songs));
            		break;
            	case ALL_TRACKS:
            		// Set repeat off.
            		this.setRepeatMode(RepeatMode.OFF,
            				           getString(R.string.repeat_is_off));
            		break;
            	}
           	}
        }
    }

    
	// onContextItemSelected
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // Menu items carry the list row as their id and the action as their group; an id of -1
        // goes straight to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            // Example: row 3 with listOffset 0 is playlist index 3, the same position
            // onCreateContextMenu checked.
            int position = id + listOffset;
            switch (item.getGroupId()) {
            case 1:     // Set ringtone
            	// Each ringtone action checks its feature flag again before calling setRingtone.
            	if (this.ringtoneEnabled) {
            		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            	}
               	break;
            case 2:     // Set notification sound
            	if (this.notificationEnabled) {
            		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            	}
            	break;
            case 3:     // Set alarm sound
            	if (this.alarmEnabled) {
            		setRingtone(position, RingtoneManager.TYPE_ALARM);
            	}
            	break;
            case 4:     // Share
            	if (this.shareEnabled) {
            		Intent intent = null;
		            // Shares the item's listening_to text through ACTION_SEND; no activity starts
		            // when the playlist or item is missing, only a toast.
		            if (playlist != null) {
		            	AudioItem audioItem = playlist.getItem(position);
		        	    if (audioItem != null) {
		        		    String aiTitle = buildNowPlayingText(audioItem);
		        		    if (aiTitle.length() == 0) {
		        			    aiTitle = getString(R.string.listening_to, ActivityUtils.getPlayerName(this, playerType));
		        		    }
		        	        intent = new Intent(android.content.Intent.ACTION_SEND);
		        	        intent.setType("text/plain");
		        	        intent.putExtra(android.content.Intent.EXTRA_TEXT, aiTitle);
		        	    } else {
		                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	    }
	    		    } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		    }
		            if (intent != null) {
		                this.startActivity(intent);
		            }
            	}
            	break;
            case 6:     // Get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
        	        if (audioItem != null) {
        	    	    // Showing the progress dialog is what starts the lookup, in
        	    	    // onPrepareDialog, which reads pendingItem.
        	    	    pendingItem = audioItem;
        		        showDialog(PROGRESS_DIALOG_ID);
                    }
        	    }
            	break;
            case 11:    // Play from cache
	            // Only cacheable items that are not live streams download; with the cache service
	            // bound it is called directly, otherwise a DOWNLOAD intent starts it, and here the
	            // item plays once downloaded.
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(position);
	        	    if ((audioItem != null) && (audioItem.isCacheable())) {
		            	if (! (audioItem.getTrackType().isLiveStream()) ) {
		            		// Start downloading the item and auto-play it when done.
		                    if (cacheService != null) {
		                    	cacheService.download(audioItem.getLocation(), false, true);
		                    } else {
			                    Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD",
						    										   null,
						    										   this.getApplicationContext(),
						    										   AudioCacheService.class);
			                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
			                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", true);
			                    startService(intent);
		                    }
		            	}
	        	    }
	            }
	            break;
            case 12:    // Download only
	            // Same path as play from cache, but with auto-play turned off.
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(position);
	        	    if ((audioItem != null) && (audioItem.isCacheable())) {
		            	if (! (audioItem.getTrackType().isLiveStream()) ) {
		            		// Start downloading the item.
		                    if (cacheService != null) {
		                    	cacheService.download(audioItem.getLocation(), false, false);
		                    } else {
	    		                Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DOWNLOAD",
			                    								   null,
			                    								   this.getApplicationContext(),
			                    								   AudioCacheService.class);
	    	                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
	    	                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.AUTOPLAY", false);
	    			            startService(intent);
		                    }
		            	}
	        	    }
	            }
	            break;
            case 13:    // Cancel download
	            // Cancelling needs the bound cache service; without it nothing happens.
	            if ((playlist != null) && (cacheService != null)) {
	            	AudioItem audioItem = playlist.getItem(position);
	        	    if (audioItem != null) {
	                    cacheService.cancelDownload(audioItem.getLocation());
	        	    }
	            }
	            break;
            case 14:    // Play
            	// Play and Stream both go through playTrack with the shifted position.
            	playTrack(position);
            	break;
            case 15:    // Stream
            	playTrack(position);
        	    break;
            case 16:    // Pause
                // Pause and stop act only when the row is the current track of the service's
                // playlist; other rows do nothing and are still reported as handled.
                if ((service != null) && (playlist != null) &&
                    playlist.matches(service.getPlaylist()) &&
                    playlist.isCurrentIndex(position) ) {
       			    service.notifyPlaylistChanged();
            	    service.setAutoResume(false);
                    Intent intent = new Intent(service.getPauseAction(),
    	                    				   null,
    	                    				   this,
    	                    				   service.getClass());
                    this.startService(intent);
            	}
            	break;
            case 17:    // Stop
                if ((service != null) && (playlist != null) &&
                    playlist.matches(service.getPlaylist()) &&
                    playlist.isCurrentIndex(position) ) {
       			    service.notifyPlaylistChanged();
            	    service.setAutoResume(false);
                    Intent intent = new Intent(service.getStopAction(),
    	                    				   null,
    	                    				   this,
    	                    				   service.getClass());
                       this.startService(intent);
            	}
            	break;
            case 18:    // Reset
                // Reset rewinds the current track to 0 and clears its stored progress; any other
                // row only loses its stored progress, and only while the cache service is bound.
                // Rows are redrawn only when something changed.
                if ((service != null) && (playlist != null)) {
                	boolean dataChanged = false;
                    if (playlist.matches(service.getPlaylist()) &&
                        playlist.isCurrentIndex(position) ) {
           			    service.notifyPlaylistChanged();
	            	    service.setAutoResume(false);
           			    service.seekTo(0);
           			    if (cacheService != null) {
	           			    cacheService.setItemProgress(playlist.getItemLocation(position), 0);
           			    }
           			    dataChanged = true;
	            	} else if (cacheService != null) {
        			    cacheService.setItemProgress(playlist.getItemLocation(position), 0);
        			    dataChanged = true;
	            	}
			    	if (dataChanged) {
                        // This will cause the list view to update to show the new time.
	        		    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
	        			if (adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
			    	}
                }
                break;
            case 19:    // Delete
	            // Deletes the cached copy, directly when the cache service is bound or through a
	            // DELETE intent otherwise.
	            if (playlist != null) {
	            	AudioItem audioItem = playlist.getItem(position);
	        	    if (audioItem != null) {
			    		// Delete the cached copy of the item.
	                    if (cacheService != null) {
	                    	cacheService.deleteItem(audioItem.getLocation());
	                    } else {
		                    Intent intent = new Intent("com.Torvevio.Tamer.Hossni.AudioCache.action.DELETE",
						    										null,
						    										this.getApplicationContext(),
						    										AudioCacheService.class);
		                    intent.putExtra("com.Torvevio.Tamer.Hossni.extra.FROM_URI", audioItem.getLocation());
		                    startService(intent);
	                    }
	        	    }
	            }
	            break;
			// Unknown groups return the superclass's answer at once, skipping the handled flag
			// below.
			default:
				return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

	// onCreate: called when the activity is first created 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first because every later findViewById depends on it.
        this.setContentView(R.layout.audio_list);
        
        // Implement the music controls.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        // The controls are inflated from the stub; when inflation returns null the stub is hidden.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
            	musicControls.setVisibility(View.GONE);
            } else {
                TextView title = (TextView)inflated.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                    	title.setTextColor(android.graphics.Color.parseColor("#bebebe"));	
                    } catch (IllegalArgumentException e) {
                        // Just keep the preset color.
                    }
                }
            }
        }
        // Set listeners for music control buttons.
        if (playButton == null) {
        	// Buttons found here are kept in fields and reused by updatePlayPauseButtons.
        	playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicator = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = this.findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }
        
        // Apply the current theme if necessary.
        if (playerType == -1) {
        	// The default player type is taken only when none is set yet.
        	playerType = ActivityUtils.getDefaultPlayerType(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.configureActionBar(actionBar,
            		        false,
            		        themeProvider.resolveTheme(this, "classic"));
            ActivityUtils.applyPlayerType(this, actionBar, playerType);
        }
        ListView listView = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	backgroundImage.setImageResource(R.drawable.audio71711_background_image);
        }
        View backgroundFrosting = this.findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        boolean startPlaylistSearch = false;
        // Restores the track info state; a lookup in progress or an open dialog sets
        // startPlaylistSearch.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            startPlaylistSearch = (pendingItem != null) || showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        // The saved title is shown at once, before the service reconnects.
	        if (statusText != null) {
	            setTrackTitle(statusText);
	        }
	        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
    	       
        // Initialize the playlist and list for this activity.
        if (! Audio71711_PlaylistManager.isLoadingOrExpanding(this) ){
        	// When the manager is already loading or expanding, no new request goes out; the
        	// receiver registered in onStart takes the result.
        	playlistExpandable = Playlist.isExpandable(this,
        			                             R.array.Audio71711_track_types,
        			                             R.array.Audio71711_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
            	// Restoring a track info lookup or dialog asks with a max age of 0 instead of one
            	// day.
            	requestPlaylistLoad(showingTrackInfo || startPlaylistSearch ? 0L : MILLISECONDS_PER_DAY);
            } else {
            	// Non-expandable playlists are built right away from the four resource arrays with
            	// the stored modes and shown.
            	playlist = new PlaylistBuilder(this)
    			               .setPath("Audio71711/playlist_487275_503402_71711")
            	.setTrackResources(this, R.array.Audio71711_track_files, R.array.Audio71711_track_titles,
            			 R.array.Audio71711_track_descriptions,
            			 R.array.Audio71711_track_types)
            	.setExpandMode(ExpandMode.AUTOMATIC)
            	.setPlaylistMode(getPlaylistMode() )
            	.setRepeatMode(getRepeatMode() )
            	.setOwnerClassName( getClass().getName() )
            	.build();
            	this.refreshList(listView);            	
            }
        } else {
            // On a fresh start the expandable flag is worked out here; after recreation the value
            // restored above is kept.
            if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this,
            			                             R.array.Audio71711_track_types,
            			                             R.array.Audio71711_track_files);
            	needRefreshAction = playlistExpandable;
            }
            // Progress is shown again for an expansion still running.
            if (Audio71711_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }
        
    	// Volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream( AudioManager.STREAM_MUSIC );    	
    	LifecycleTracker.onActivityCreate(this);
    	AnalyticsTracker.start(this);
    	// Keeps the rotation at creation time in displayRotation.
    	Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (defaultDisplay != null) {
	       	displayRotation = defaultDisplay.getRotation();
    	}
    }

	// onCreateContextMenu
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu$ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, view, menuInfo);
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         // A row past the playlist end, or no playlist at all, gets no menu.
         int position = info.position + listOffset;
         if ((playlist == null) || !(playlist.isValidIndex(position))) {
        	 // Position beyond the end of the list, we should do nothing.
        	 return;
         }
         AudioItem audioItem = (playlist != null) ? playlist.getItem(position) : null;
         if (audioItem != null) {
             menu.setHeaderTitle(audioItem.getTitle());
        	 // Items use the raw row as id; onContextItemSelected adds listOffset again, giving
        	 // the same position checked above.
        	 menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
         } else {
        	 menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony, the same rule setRingtone enforces.
         if (this.ringtoneEnabled && this.hasTelephony()) {
             menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
             menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
             menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
             menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
	}

	/**
     * Dialogs that can be created dynamically.
     */
    private static final int ABOUT_DIALOG_ID = 0;
    /**
     * While this dialog is shown, onPrepareDialog runs the lookup for pendingItem.
     */
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Dialog that shows the track info.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    // onCreateDialog
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case ABOUT_DIALOG_ID:
        	dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater trackInfoFactory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            trackInfoView = trackInfoFactory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                .setOnCancelListener(new TrackInfoCancelListener(this))
                .create();
            break;
        case PROGRESS_DIALOG_ID:
            // An indeterminate spinner; cancelling it goes to ProgressCancelListener.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new ProgressCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	// onCreateOptionsMenu
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // If share option is supported, set up its share intent.
        if (shareMenuEnabled) {
        	// The share intent is built once here, from the playback state at the time the menu is
        	// created.
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
            	ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
            	if (provider != null) {        		
                	provider.setShareHistoryFileName("share_history.xml");
                	provider.setShareIntent( createShareIntent() );
            	}
        	}
        } else {
        	menu.removeItem( R.id.share );
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        	// Refresh stays only for expandable playlists; a progress request made before the menu
        	// existed is shown now.
        	if (needRefreshAction) {
        		this.refreshItem = menu.findItem(R.id.refresh);
        		if (progressPending) {
        			this.showProgress();
        		}
        	} else {
        		this.refreshItem = null;
        		menu.removeItem( R.id.refresh );
        	}
        return super.onCreateOptionsMenu(menu);
    }

	// onDestroy: called when the activity exits
	@Override
    protected void onDestroy() {
		LifecycleTracker.onActivityDestroy(this);
		super.onDestroy();
		
    	// A running lookup is cancelled and forgotten.
    	if (this.trackInfoTask != null) {
    		this.trackInfoTask.cancel(true);
    		this.trackInfoTask = null;
    	}
    	
    	// Free data that was allocated.
    	this.pendingItem = null;

    	// Only the reference is dropped here; unbinding already happened in onStop.
    	this.service = null;

    	// Free other resources used.
    	if (this.backgroundImage != null) {
            // Drawables are released from the background view before the field is cleared.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
    	}
    }

	// onListItemClick
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Row plus listOffset gives the track; negative results are ignored.
        int trackPosition = position + listOffset;
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }
        super.onListItemClick(listView, view, position, id);
    }
   	
	// onOptionsItemSelected
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
	        if (service != null) {
	            Intent intent = new Intent(service.getStopAction(),
	                                       null,
	                                       this,
	                                       service.getClass());
	            this.startService(intent);
	        }
            handled = true;
		    break;
		case R.id.refresh:
		    // The scroll position is saved before the list is replaced by a fresh expansion.
		    this.saveListPosition();
		    this.expandPlaylist();
		    handled = true;
		    break;
		case R.id.share:
			startActivity( createShareIntent() );
			handled = true;
		    break;
        case R.id.shuffle_mode_on:
        	this.setShuffleMode(PlaylistMode.SHUFFLE, null);
    		break;
        case R.id.shuffle_mode_off:
			this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
    		break;
        case R.id.repeat_mode_off:
        	// Repeat items act only when a playlist exists; otherwise handled stays false.
        	if (playlist != null) {
        		this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
        	}
	        break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
        	}
        	break;
        case R.id.goto_current_track:
        	// Jumps to the service's current track only when the service holds this playlist and
        	// is prepared; otherwise a toast.
        	if (isPlayingPlaylist() && service.isPrepared()) {
        		getListView().setSelection(service.getPlaylist().getCurrentIndex());
        		handled = true;
        		break;
        	}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
		}
		// Items not handled here go to ActivityUtils, then the superclass.
		return handled || ActivityUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

	// onPause
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPause()
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onActivityPause(this);
		super.onPause();
    	// List position and player state are written on every pause so refreshList can restore
    	// them later.
    	saveListPosition();
        this.configRetained = false;
	}

	// onPrepareDialog
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section (artist, album, year, shoutcast, description) is shown together with
            // its heading and divider only when its text is non-empty, and hidden otherwise.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                    	titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                	if (artistHeading != null) {
                		artistHeading.setVisibility(View.VISIBLE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.VISIBLE);
                	}
                	if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (artistHeading != null) {
                		artistHeading.setVisibility(View.GONE);
                	}
                	if (artistLine != null) {
                		artistLine.setVisibility(View.GONE);
                	}
                	if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                	}
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);                   
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                	if (albumHeading != null) {
                		albumHeading.setVisibility(View.VISIBLE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.VISIBLE);
                	}
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                	}
                } else {
                	if (albumHeading != null) {
                		albumHeading.setVisibility(View.GONE);
                	}
                	if (albumLine != null) {
                		albumLine.setVisibility(View.GONE);
                	}
                	if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                	}
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);                   
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                	if (yearHeading != null) {
                		yearHeading.setVisibility(View.VISIBLE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.VISIBLE);                		
                	}
                	if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (yearHeading != null) {
                		yearHeading.setVisibility(View.GONE);
                	}
                	if (yearLine != null) {
                		yearLine.setVisibility(View.GONE);
                	}
                	if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                	if (shoutcastHeading != null) {
                		shoutcastHeading.setVisibility(View.VISIBLE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.VISIBLE);
                	}
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                	if (shoutcastHeading != null) {
                		shoutcastHeading.setVisibility(View.GONE);
                	}
                	if (shoutcastLine != null) {
                		shoutcastLine.setVisibility(View.GONE);
                	}
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                	if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(View.VISIBLE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.VISIBLE);
                	}
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                        	// The scroll restore is posted so it runs after the text has been laid
                        	// out.
                        	sv.post( new RestoreScrollRunnable3(this, sv) );
                        }
                    }
                } else {
                	if (descriptionHeading != null) {
                		descriptionHeading.setVisibility(View.GONE);
                	}
                	if (descriptionLine != null) {
                		descriptionLine.setVisibility(View.GONE);
                	}
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams go to InfoTextTask through MetadataHandlerAlt; assets go to
                // MetadataTask with an asset file descriptor; other items go to FileInfoTask with
                // their location. The task is stored in trackInfoTask in each case.
                if (audioItem.getTrackType().isLiveStream()) {
                	MetadataHandlerAlt metadataHandler = new MetadataHandlerAlt(this, audioItem);
                	InfoTextTask infoTextTask = new InfoTextTask(metadataHandler);
                	trackInfoTask = infoTextTask;
                	infoTextTask.execute(audioItem.getLocation());
                } else {
					TrackResultCallback resultCallback = new TrackResultCallback(this, audioItem);
					if ( audioItem.isAsset() ) {
						MetadataTask metadataTask = new MetadataTask(resultCallback);
						trackInfoTask = metadataTask;
						try {
							String fileName = audioItem.getLocation();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							String assetNamePath = fileName;
							// Asset tracks sit under the playlist folder, for example folder "a"
							// and file "b.mp3" give "a/b.mp3"; an empty folder uses the bare name.
							// So does a lookup restored after a turn while an expandable playlist
							// is still loading: it fails to open and the item's own details show.
							if ((folder != null) && (!("".equals(folder))) ) {
								assetNamePath = folder + "/" + fileName;
							}
							// openFd throws IOException when no asset exists at that path, which
							// leads into the catch below.
							AssetFileDescriptor afd = this.getAssets().openFd(assetNamePath);
							metadataTask.execute(afd);
						} catch (IOException e) {
							// A missing asset clears the request and posts the item error on the
							// handler instead of running a task.
							e.printStackTrace();
							trackInfoTask = null;
						    this.pendingItem = null;
						    if (this.handler != null) {
							    handler.post(new ItemErrorRunnable(this, audioItem));
                            }
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(resultCallback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(audioItem.getLocation());
					}
                }
            } else if (this.handler != null) {
    			// With no pending item the no-item message is posted; posting runs it after
    			// onPrepareDialog has returned.
    			handler.post(new NoItemRunnable(this));
            }
        }
	}

    // onPrepareOptionsMenu
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu checks mirror the stored modes each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	SubMenu shuffleMenu = item.getSubMenu();
        	if (shuffleMenu != null) {
        		MenuItem shuffleItem;
        		// Any mode other than SEQUENTIAL checks the shuffle-on item.
        		switch (getPlaylistMode()) {
        		case SEQUENTIAL:
        			shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
        			if (shuffleItem != null) {
        				shuffleItem.setChecked(true);
        			}
        			break;
        		default:
        			shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
        			if (shuffleItem != null) {
        				shuffleItem.setChecked(true);
        			}
        			break;
        		}
        	}
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu repeatMenu = item.getSubMenu();
        	if (repeatMenu != null) {
        		MenuItem repeatItem;
        		switch (getRepeatMode()) {
        		case OFF:
        			repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
        			if (repeatItem != null) {
        				repeatItem.setChecked(true);
        			}
        			break;
        		case ONE_TRACK:
        			repeatItem = repeatMenu.findItem(R.id.repeat_mode_single);
        			if (repeatItem != null) {
        				repeatItem.setChecked(true);
        			}
        			break;
        		case ALL_TRACKS:
        			repeatItem = repeatMenu.findItem(R.id.repeat_mode_all);
        			if (repeatItem != null) {
        				repeatItem.setChecked(true);
        			}
        			break;
        		default:
        			repeatItem = repeatMenu.findItem(R.id.repeat_mode_off);
        			if (repeatItem != null) {
        				repeatItem.setChecked(true);
        			}
        			break;        			
        		}
        	}
        }
		return super.onPrepareOptionsMenu(menu);
	}

	// onRestart
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: after EXPANDED the list is expanded again, after SAVED
        // the saved copy is loaded with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
       		LifecycleTracker.onActivityRestart();
            PlaylistStatus lastStatus = Audio71711_PlaylistManager.readStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(MILLISECONDS_PER_DAY);
            }
        }
    }

	// onRestoreInstanceState
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list and clears the field.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	// onResume()
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (listState != null) {
    		this.getListView().onRestoreInstanceState(this.listState);
    		this.listState = null;
        }
		LifecycleTracker.onActivityResume(this);
	}

	// onRetainNonConfigurationInstance()
	/* (non-Javadoc)
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	// onSaveInstanceState
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state goes into the field and the bundle; onRestoreInstanceState reads it back.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY key is written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys match the reads in onCreate, so every field restored there is written here.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

	// onStart()
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStart()
	 */
	@Override
	protected void onStart() {
        super.onStart();
        LifecycleTracker.onActivityStart(this);
        ActivityUtils.updateActionBar(this.getSupportActionBar(), playerType);
        // The playback source preference is read again on every start.
        streamSource = PodcastPreferences.getPlaybackSource(this);
        // Bind to the playback service so we see callbacks and can update the UI.
        if (!serviceBound && !bindRequested) {
            // Bind once; bindRequested blocks a second attempt until onStop resets it.
            bindRequested = true;
            Intent intent = new Intent("com.Torvevio.Tamer.Hossni.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.Torvevio.Tamer.Hossni.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Takes the result of bindService, so a failed bind is retried on the next start.
            cacheServiceBound = this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                                                 cacheConnection, BIND_AUTO_CREATE);
        }
        // Register a receiver for service events.
        if (serviceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls them, so each start registers each one exactly once.
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.broadcast.STATE_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.POSITION_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.TRACK_CHANGED");
            filter.addAction("com.Torvevio.Tamer.Hossni.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio71711AudioServiceReceiver(this);
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register our receiver for the ringtone notifications.
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Torvevio.Tamer.Hossni.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio71711SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            // Register our receiver for the playlist notifications.
            IntentFilter filter = new IntentFilter("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Torvevio.Tamer.Hossni.Audio71711.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio71711PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
       	// Refreshes the bar and buttons; before the service connects it only disables the bar.
       	this.updateSeekBar();
	}

	// onStop()
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable &&
        	!Audio71711_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache check is cancelled because the cache service is unbound just below.
        if (infoLoadTask != null) {
        	infoLoadTask.cancel(true);
        	infoLoadTask = null;
        }
        // Unbinding clears both flags so onStart binds again.
        if (serviceBound) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            this.cacheServiceBound = false;
        }
        if (serviceReceiver != null) {
            this.unregisterReceiver(serviceReceiver);
            this.serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are cleared so they are looked up again after a restart.
        if (this.trackTitle != null) {
            this.trackTitle = null;
        }

       	this.seekBar = null;
        // Remove the progress indicator from the action bar.
    	this.hideProgress();
    	LifecycleTracker.onActivityStop(this);
   	}

	// onUserLeaveHint
	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

}
