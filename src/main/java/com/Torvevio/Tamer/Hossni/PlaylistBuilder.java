package com.Torvevio.Tamer.Hossni;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist: the screens from a path and their resource arrays, the managers by copying a
 * playlist and appending the tracks of the arrays. build() may run on a worker thread while
 * cancel() is called from the main thread; a cancelled build returns null.
 */
public class PlaylistBuilder {
    private String id;
    private String title;
    private String description;
    private long timestamp = System.currentTimeMillis();
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    private int[] order;
    /**
     * -1 means no current item, so moveToNext starts at position 0.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    private String ownerClassName;
    /**
     * Empty by default, so build() without track arrays appends nothing.
     */
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    /**
     * These flags are volatile because build runs on a worker thread while cancel and the queries
     * run on the main thread.
     */
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean cancelled;

    /** The screens' form; the context is not kept (setTrackResources takes its own). */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    PlaylistBuilder setPath(String path) {
        id = path;
        return this;
    }

    PlaylistBuilder setTrackResources(Context context, int filesResId, int titlesResId,
                                      int descriptionsResId, int typesResId) {
        Resources res = context.getResources();
        return withDefaultTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    PlaylistBuilder setExpandMode(ExpandMode mode) {
        expandMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    PlaylistBuilder setOwnerClassName(String className) {
        ownerClassName = className;
        return this;
    }

    PlaylistBuilder withTracks(List<AudioItem> items) {
        // Copied, so later changes to the caller's list do not reach the build.
        tracks = new ArrayList<AudioItem>(items);
        return this;
    }

    /** Play order over the tracks given by withTracks; the appended tracks follow it. */
    PlaylistBuilder withOrder(int[] order) {
        // The array is kept without copying. build reads it but does not change it.
        this.order = order;
        return this;
    }

    PlaylistBuilder withPosition(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    PlaylistBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder with(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /** One track per files entry, appended after the given tracks; missing entries give "" or ASSET. */
    PlaylistBuilder withDefaultTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    Playlist build() {
        started = true;
        running = true;
        try {
            List<AudioItem> items = new ArrayList<AudioItem>(tracks);
            for (int i = 0; i < files.length; i++) {
                // Cancellation is checked once per appended track. The final check covers a cancel
                // during shuffle.
                if (cancelled) {
                    return null;
                }
                // An unknown type name makes valueOf throw IllegalArgumentException out of build.
                items.add(new AudioItem(files[i],
                        (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "",
                        (i < types.length) ? TrackType.valueOf(types[i]) : TrackType.ASSET,
                        null, null, null));
            }
            // An order whose length differs from the given tracks is dropped, and array order is
            // used instead.
            boolean ordered = (order != null) && (order.length == tracks.size());
            int[] playOrder = new int[items.size()];
            for (int i = 0; i < playOrder.length; i++) {
                // Positions past the saved order get their own index. For example, order {1,0}
                // with one appended track gives {1,0,2}.
                playOrder[i] = (ordered && (i < order.length)) ? order[i] : i;
            }
            Playlist playlist = new Playlist(id, title, description, timestamp, items, playOrder,
                    currentIndex, playlistMode, repeatMode, expandMode, ownerClassName);
            // A saved order is kept; a new list, or one with appended tracks, is shuffled.
            if ((playlistMode == PlaylistMode.SHUFFLE) && (!ordered || (items.size() > tracks.size()))) {
                playlist.shuffle();
            }
            return cancelled ? null : playlist;
        } finally {
            // running is cleared even on an exception or a cancel. started stays true.
            running = false;
        }
    }

    boolean isPending() {
        return !started;
    }

    boolean isRunning() {
        return running;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
