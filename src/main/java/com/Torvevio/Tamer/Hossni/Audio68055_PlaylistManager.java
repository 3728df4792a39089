package com.Torvevio.Tamer.Hossni;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a single in-memory playlist one request at a time on
 * a worker thread. Every step writes its status to SharedPreferences and reports its result as a
 * broadcast.
 */
public class Audio68055_PlaylistManager extends IntentService {

    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread,
     * while onHandleIntent reads the same fields on the worker thread.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, later LOAD and EXPAND
     * requests on this instance report as cancelled.
     */
    private volatile boolean cancelled;
    // Holds currently loaded/expanded/saved playlist in memory
    private static Playlist currentPlaylist;


    public Audio68055_PlaylistManager() {
        super("Audio68055_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    //=================
    // Private methods
    //=================

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        store = new PlaylistStore();
        if (null != store) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                long timeNow = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = timeNow - store.timestamp;
                    // A maxAge of 0 or less turns off the age check. A timestamp in the future
                    // gives a negative age and counts as stale. With the default 86,400,000 ms, a
                    // file saved 90,000,000 ms ago is STALE and no playlist is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }


    /**
     * Static so other components can poll progress without binding. Returns UNKNOWN when nothing
     * has been stored yet. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp;

        // Check whether there's an entry in SharedPreferences
        sp = context.getSharedPreferences("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager", MODE_PRIVATE);
        if (null != sp && sp.contains("STATUS")) {
            // Entry exists, now read out its value
            currentStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }


    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    // =================
    // Private methods
    // =================

    private void savePlaylist(Playlist p, String filename) {
        if (null != p && null != filename && !"".equals(filename)) {
            // Save playlist to internal storage
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(p);
            if (null == store) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast an INTENT so that other components can be notified that the currently
                // loaded playlist has just been saved
                Intent intent = new Intent();
                intent.setAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Pass on the filename as part of the broadcast
                intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps the error status and error broadcast below for failure
                // paths only.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // If reached here, then we must have run into trouble
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value. The in-memory field is set first, so broadcasts built afterwards carry it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Update persistent + in-memory status
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager",
                MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor e = sp.edit();
            if (null != e) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }


    // Broadcast an error as an INTENT so that other components can be notified
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    //=================
    // Static accessors
    //=================

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }


    //====================
    // Service life-cycle
    //===================

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Stop any pending operations
        if (status != PlaylistStatus.SAVING) {
            if (null != store && (store.isRunning() || store.isPending())) {
                store.stopReason = StopReason.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    //=================
    // Service events
    //=================

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (null != intent) {
            action = intent.getAction();
            if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.LOAD".equals(action)) {
                Playlist p = null;
                // LOADING is written before the filename is validated, so even a bad request
                // passes through LOADING before ending as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
                // Get playlist max-age in milliseconds
                long maxAge =
                        intent.getLongExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (null != filename && !"".equals(filename)) {
                    // Load playlist from disk
                    p = loadPlaylist(filename, maxAge);
                    // Check if a cancellation request has been made
                    if (!cancelled && (null == store || !store.isCancelled())
                            && (null == expander || !expander.isCancelled())) {
                        if (null != p) {
                            // If reached here, playlist loaded successfully
                            // Broadcast an INTENT so that other components can be notified that a new playlist has just been loaded
                            if (null != p) {
                                Intent i = new Intent();
                                i.setAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = p;
                                // Pass on the filename as part of the broadcast
                                i.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else { // Playlist wasn't loaded
                            // Broadcast an INTENT so that other components can be notified of the failure
                            Intent i = new Intent();
                            i.setAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Specify failure status and the filename that failed to load
                            i.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else { // Load operation cancelled
                        // If reached here, then we've been asked to cancel operation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Load playlist currently in-memory
                Playlist currentPlaylist = Audio68055_PlaylistManager.currentPlaylist;
                if (null != currentPlaylist) {
                    Playlist p = null;
                    String playlistId = currentPlaylist.getId();
                    // Missing extras default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for id 0.
                    int filesResId =
                            intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Get filename to save playlist to, but note that it will only be saved provided the
                    // "saveAfterExpanding" flag has been explicitly set
                    String filename =
                            intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename passes this check. If the flag is set, savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false)) {
                            saveAfterExpanding = true;
                        }
                    }
                    // Check if a cancellation request has been made
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                    } else { // Not cancelled yet, so go ahead
                        if (null != currentPlaylist) {
                            // getResources() is checked against null before use
                            Resources res = getResources();
                            if (null != res) {
                                // Expand loaded playlist's tracks
                                expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getTitle());
                                if (null != expander) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Existing tracks, timestamp, type and play mode are carried
                                    // over first, then the resource arrays are appended.
                                    p =
                                            expander.withDescription(currentPlaylist.getDescription())
                                                    .withTracks(currentPlaylist.getTracks())
                                                    .with(currentPlaylist.getTimestamp())
                                                    .setExpandMode(currentPlaylist.getType())
                                                    .setPlaylistMode(currentPlaylist.getPlaylistMode())
                                                    .withDefaultTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }
                    // Check if a cancellation request has been made
                    if (null != expander && expander.isCancelled()) {
                        // If reached here, then we've been asked to cancel operation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != p) {
                        // If reached here, playlist expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // Update the currently set playlist
                        if (null != p) {
                            // Broadcast an INTENT so that other components can be notified that a new playlist has just been expanded
                            Intent i = new Intent();
                            i.setAction("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the optional save, so the expanded playlist stays
                            // current even if saving fails.
                            Audio68055_PlaylistManager.currentPlaylist = p;
                            // Pass on the playlist's unique ID as part of the broadcast
                            i.putExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.PLAYLIST_ID", p.getId());
                            sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Save playlist to internal storage
                            savePlaylist(p, filename);
                        }
                    } else if (!cancelled) { // Playlist wasn't expanded and the request wasn't cancelled
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // No playlist was loaded, so nothing to do!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid. With a null
                // playlist or a bad filename, the status goes straight from here to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Load playlist currently in-memory
                Playlist currentPlaylist = Audio68055_PlaylistManager.currentPlaylist;
                String filename =
                        intent.getStringExtra("com.Torvevio.Tamer.Hossni.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ("com.Torvevio.Tamer.Hossni.Audio68055.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel operation called on service class (i.e. not in-process operations' own
                // implementations of the same thing)

                cancelled = true;
                if (null != store) {
                    store.stopReason = StopReason.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stop service (Note that this will trigger a call to the service's onDestroy() method, where
                // another check is made)
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
