package com.Torvevio.Tamer.Hossni;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A playlist: its tracks in array order and a play/display order over them (a permutation),
 * positions meaning places in that order. Identity matters: equals is Object's.
 */
public class Playlist {
    /**
     * Shared by all playlists and created lazily. The class lock guards only its creation.
     */
    private static Random random;

    private final String id;
    private final String title;
    private final String description;
    private final long timestamp;
    private final List<AudioItem> tracks;
    /**
     * order[p] is the tracks index shown at position p. For example, {2,0,1} puts tracks[2] first.
     */
    private int[] order;
    /**
     * A position in order, not a tracks index. -1 or any out-of-range value means there is no
     * current item.
     */
    private int currentIndex;
    private PlayerState playerState = PlayerState.Stopped;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    private final ExpandMode expandMode;
    /** Read only by PlaylistStore. */
    final String ownerClassName;

    Playlist(String id, String title, String description, long timestamp, List<AudioItem> tracks,
             int[] order, int currentIndex, PlaylistMode playlistMode, RepeatMode repeatMode,
             ExpandMode expandMode, String ownerClassName) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.timestamp = timestamp;
        this.tracks = tracks;
        this.order = order;
        this.currentIndex = currentIndex;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
        this.expandMode = expandMode;
        this.ownerClassName = ownerClassName;
    }

    /** True when some track of the arrays is not a bundled asset, so it goes through the manager. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // Files without a matching types entry count as assets. An unknown type name makes
            // valueOf throw IllegalArgumentException.
            if ((i < types.length) && (TrackType.valueOf(types[i]) != TrackType.ASSET)) {
                return true;
            }
        }
        return false;
    }

    /** Creates the shared Random that shuffle uses. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    long getTimestamp() {
        return timestamp;
    }

    ExpandMode getType() {
        return expandMode;
    }

    /** The folder assets are read from: the id up to its last '/', "" if none. */
    String getFolder() {
        int slash = id.lastIndexOf('/');
        return (slash < 0) ? "" : id.substring(0, slash);
    }

    /**
     * Returns a copy of the list, so callers cannot change it. The AudioItem objects themselves
     * are shared.
     */
    List<AudioItem> getTracks() {
        return new ArrayList<AudioItem>(tracks);
    }

    int[] getOrder() {
        return order.clone();
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    /** The item at position i of the play order, null if i is not valid. */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(order[i]) : null;
    }

    String getItemLocation(int i) {
        AudioItem item = getItem(i);
        return (item == null) ? null : item.getLocation();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            // Compares by identity, so an equal but distinct AudioItem is not found.
            if (getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfLocation(String location) {
        for (int i = 0; i < size(); i++) {
            // A track whose location is null throws here.
            if (getItem(i).getLocation().equals(location)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        // Not range-checked. An invalid value simply means there is no current item.
        currentIndex = i;
    }

    boolean isCurrentIndex(int i) {
        return isValidIndex(i) && (i == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist (same id), not necessarily the same object; null is not a match. */
    boolean matches(Playlist other) {
        return (other != null) && id.equals(other.id);
    }

    /** New random play order; the current item stays current. */
    void shuffle() {
        // Fisher-Yates shuffle: each step picks j in 0..i, so every order is equally likely.
        ensureInitialized();
        AudioItem current = getCurrentItem();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // With no current item, currentIndex keeps its old invalid value.
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * SEQUENTIAL puts the order back to array order (the current item stays current); SHUFFLE only
     * stores the mode, the caller shuffles.
     */
    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        if (mode == PlaylistMode.SEQUENTIAL) {
            AudioItem current = getCurrentItem();
            // Resets to the identity order, e.g. {2,0,1} becomes {0,1,2}. The current item is then
            // found again through indexOf.
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            if (current != null) {
                currentIndex = indexOf(current);
            }
        }
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * Moves to the next position and returns whether there is one. No current item: the first.
     * Past the last: wraps under ALL_TRACKS, else stays and returns false. ONE_TRACK keeps the
     * current item, but only when the track ended (AUTOMATIC).
     */
    boolean moveToNext(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        // An invalid index, such as the builder's default -1, starts at position 0 under any mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        } else if (currentIndex + 1 < size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous position: from the first it wraps under ALL_TRACKS, else stays. */
    void moveToPrevious() {
        if (size() == 0) {
            return;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size() - 1;
        }
    }
}
