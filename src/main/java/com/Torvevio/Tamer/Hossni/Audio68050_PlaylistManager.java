/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, taking queued
 * intents one at a time. LOAD reads a saved file and checks its age, EXPAND builds tracks from
 * resource arrays onto the playlist a caller left in the static slot, and SAVE writes that slot's
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query progress through the static readers. Outcomes go out
 * as broadcasts carrying the filename, playlist id or status name, and a CANCEL intent is acted on
 * in onStartCommand, on the main thread, so it can stop work already running.
 */
package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.</p>
 */
public class Audio68050_PlaylistManager extends IntentService {
	/**
	 * Kept in a field, and volatile, so that onStartCommand and onDestroy on the main thread can
	 * cancel the build that the worker thread is running.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset, so once set, every later LOAD in this service instance ends
	 * as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status written by setStatus; broadcastError sends its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so that cancellation reaches the store currently in use.
     */
    private volatile PlaylistStore store;
	/**
	 * Static slot shared with callers: they put a playlist here before EXPAND or SAVE instead of
	 * passing it in the intent, and LOAD and EXPAND replace it with their result.
	 */
	private static Playlist currentPlaylist;
	
	public Audio68050_PlaylistManager() {
		super("Audio68050_PlaylistManager");
	}
	
    /**
     * Returns a playlist only when the file reads without failure and is not too old; otherwise it
     * returns null and leaves the reason in status. Example: with maxAge 86400000 (one day), a
     * file written 25 hours ago has age 90000000, which gives STALE and null. A maxAge of zero or
     * less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        store = new PlaylistStore();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // A file that could not be read gives ERROR_LOADING; if the store was cancelled,
                // the status stays as the caller set it. Both return null.
                if (!store.isCancelled() && (!store.hasFailed())) {
                    long filetime = store.timestamp;
                    long age = currentTime - filetime;	// age in millisecs
                    // age could be negative if device clock is misset
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE );
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}
	
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. A successful save returns early after PLAYLIST_SAVED, so the error tail runs only
     * on a failure or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Inform client that playlist has saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
	
	/**
	 * commit writes synchronously, so a component calling readStatus right after sees the new
	 * value. The stored value changes only here, so it stays at the last step written even after
	 * the service has gone.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
    	}
	}

	/**
	 * Gives UNKNOWN when no status has ever been stored. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
            if (prefs.contains("STATUS"))  {
            	String pref = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            	status = PlaylistStatus.valueOf(pref);
            }
    	}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True from the moment a LOAD or EXPAND begins until that step writes its closing status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio68050_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status name tells the receiver why the step failed. The filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);		
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	    // A save in progress is left to finish; any other running or pending store is marked
	    // cancelled, and a running or pending build is cancelled.
	    if ((status != PlaylistStatus.SAVING) &&
	        (store != null) &&
	        ((store.isRunning()) || (store.isPending()))){
	        store.stopReason = StopReason.CANCELLED;
	    }
		if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If cancelling, stop now and don't process any more intents
		if (intent != null) {
			String action = intent.getAction();
			if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
                if (store != null) {
                    store.stopReason = StopReason.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Determine what to do based on intent action
		if (intent != null)  {
			String action = intent.getAction();
			if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					// Load playlist from serialized file in internal storage
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel from any of the three sources wins over the load result, even when
					// a playlist was read.
					if (cancelled || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Inform client that playlist has loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The slot is set before the broadcast so receivers can fetch the
								// playlist through getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING
							// apart.
							broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist that the caller placed in the static slot. If the
				// slot is empty, the result is ERROR_EXPANDING with neither a filename nor an id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.getId();
					// Every array id defaults to 0, which names no resource, so the caller must
					// supply all four.
					int filesResource = intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResource = intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResource = intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResource = intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
	                // A missing filename makes "".equals return false, so it passes this test; the
	                // later save then fails with ERROR_SAVING.
	                boolean save = (!"".equals(filename) &&
							        intent.getBooleanExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Expand default playlist into track data objects (may take some time for many tracks)
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (expander != null) {
								String[] defaultFiles = res.getStringArray(filesResource);
								String[] defaultTitles = res.getStringArray(titlesResource);
								String[] defaultDescriptions = res.getStringArray(descriptionsResource);
								String[] defaultTrackTypes = res.getStringArray(trackTypesResource);
								// The build keeps the stub's tracks, order, position and mode, and
								// adds the four parallel resource arrays.
								playlist = expander.withTracks(playlist.getTracks())
												   .withOrder(playlist.getOrder())
												   .withPosition(playlist.getCurrentIndex())
												   .setPlaylistMode(playlist.getPlaylistMode())
												   .withDefaultTracks(defaultFiles, defaultTitles, defaultDescriptions, defaultTrackTypes)
												   .build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Builder cancellation is checked first, so a cancel during the build reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The slot is updated before the broadcast and before the save, which
	                        // both use this playlist.
	                        currentPlaylist = playlist;
							broadcastIntent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the stored status moves
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							// Save newly expanded playlist to internal storage
	                        savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // playlist is null and not cancelled so result is error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever playlist is in the static slot, so callers set it before
				// starting SAVE.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
				// Save default playlist as serialized file in internal storage
				savePlaylist(playlist, filename);
			} else if ("com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}

	}

    private static final String BROADCAST_ERROR = "com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.Torvevio.Tamer.Hossni.Audio68050.PlaylistManager.broadcast.PLAYLIST_SAVED";

}
