/*
 * Persists a playlist as one JSON object holding its fields, the play order array and a tracks
 * array, and rebuilds it through PlaylistBuilder. save needs the playlist given to the
 * constructor; load fills the empty form, after which readPlaylist and timestamp give the result.
 * The started, running and failed flags let a manager poll progress from another thread, and load
 * checks stopReason between lines. save writes the same keys load reads, so a key added to one
 * must be added to the other.
 */
package com.Torvevio.Tamer.Hossni;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one playlist as JSON in the app's internal files. Created per operation by the
 * playlist managers; stopReason is set from the main thread to cancel a load.
 */
public class PlaylistStore {
    /** Save time of the file after load. */
    volatile long timestamp;
    /**
     * Set from another thread; only CANCELLED is checked, and only by load.
     */
    volatile StopReason stopReason;
    private Playlist playlist;
    private volatile boolean started;
    private volatile boolean running;
    private volatile boolean failed;

    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads and parses the file. A missing file throws FileNotFoundException; a malformed one sets
     * hasFailed without throwing.
     */
    void load(Context context, String filename) throws IOException {
        started = true;
        running = true;
        try {
            StringBuilder text = new StringBuilder();
            // UTF-8 on both sides, because save encodes its text the same way.
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                // A cancel stops the read between lines, and the partial text is dropped below
                // rather than parsed.
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            // Returning here leaves playlist and timestamp unchanged and failed false, so only
            // isCancelled tells a cancel apart from success.
            if (isCancelled()) {
                return;
            }
            JSONObject json = new JSONObject(text.toString());
            JSONArray jsonTracks = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < jsonTracks.length(); i++) {
                JSONObject t = jsonTracks.getJSONObject(i);
                // Location and type must be present, or the JSON or valueOf exception marks the
                // load failed; the other fields may be absent.
                tracks.add(new AudioItem(t.getString("location"), t.optString("title", null),
                        t.optString("description", null), TrackType.valueOf(t.getString("type")),
                        t.optString("artist", null), t.optString("album", null), t.optString("year", null)));
            }
            JSONArray jsonOrder = json.getJSONArray("order");
            int[] order = new int[jsonOrder.length()];
            for (int i = 0; i < order.length; i++) {
                order[i] = jsonOrder.getInt(i);
            }
            // build keeps the saved order because its length equals the track count and no
            // resource tracks are appended, so a SHUFFLE list is not reshuffled on load.
            playlist = new PlaylistBuilder(json.getString("id"), json.optString("title", null))
                    .withDescription(json.optString("description", null))
                    .with(json.getLong("timestamp"))
                    .setOwnerClassName(json.optString("owner", null))
                    .setExpandMode(ExpandMode.valueOf(json.getString("expandMode")))
                    .setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")))
                    .setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
                    .withPosition(json.getInt("currentIndex"))
                    .withTracks(tracks)
                    .withOrder(order)
                    .build();
            // This is the file's save time, since save stamps the clock at writing.
            timestamp = playlist.getTimestamp();
        } catch (JSONException | IllegalArgumentException e) {
            failed = true;
        } finally {
            running = false;
        }
    }

    /** The loaded playlist (player state Stopped), null if none was loaded. */
    Playlist readPlaylist(Context context) {
        return playlist;
    }

    /** Writes the playlist with "timestamp" = now. Not cut off by a cancel. */
    void save(Context context, String filename) throws IOException {
        started = true;
        running = true;
        try {
            JSONObject out = new JSONObject();
            // The save time, not the playlist's own timestamp, so after a reload getTimestamp
            // reports when the file was last written.
            out.put("timestamp", System.currentTimeMillis());
            out.put("id", playlist.getId());
            // put with a null value drops the key, and optString on load turns the missing key
            // back into null.
            out.put("title", playlist.getTitle());
            out.put("description", playlist.getDescription());
            out.put("owner", playlist.ownerClassName);
            out.put("expandMode", playlist.getType().name());
            out.put("playlistMode", playlist.getPlaylistMode().name());
            out.put("repeatMode", playlist.getRepeatMode().name());
            out.put("currentIndex", playlist.getCurrentIndex());
            JSONArray order = new JSONArray();
            for (int i : playlist.getOrder()) {
                order.put(i);
            }
            out.put("order", order);
            JSONArray tracks = new JSONArray();
            // Tracks are written in array order, not play order; the order array maps between
            // them.
            for (AudioItem item : playlist.getTracks()) {
                tracks.put(new JSONObject()
                        .put("location", item.getLocation())
                        .put("title", item.getTitle())
                        .put("description", item.getDescription())
                        .put("type", item.getTrackType().name())
                        .put("artist", item.getArtist())
                        .put("album", item.getAlbum())
                        .put("year", item.getYear()));
            }
            out.put("tracks", tracks);
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(out.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
        } catch (JSONException e) {
            // A JSON failure reaches callers as an IOException, unlike load, which only sets
            // failed.
            throw new IOException(e);
        } finally {
            running = false;
        }
    }

    boolean isCancelled() {
        return stopReason == StopReason.CANCELLED;
    }

    boolean hasFailed() {
        return failed;
    }

    boolean isPending() {
        return !started;
    }

    boolean isRunning() {
        return running;
    }
}
