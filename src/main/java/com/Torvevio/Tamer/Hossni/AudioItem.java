package com.Torvevio.Tamer.Hossni;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The location is an asset file name (relative to the playlist folder)
 * or a URL, and is also the track's cache key. Artist, album and year are carried but nothing
 * sets them for tracks built from the resource arrays.
 */
public class AudioItem implements Parcelable {
    /**
     * This shared item has an empty location. By isSame it equals only itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

    private final String location;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String location, String title, String description, TrackType trackType,
              String artist, String album, String year) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    static AudioItem emptyItem() {
        return EMPTY;
    }

    /** Instances differ after a reload, so two items are the same track when their locations are. */
    static boolean isSame(AudioItem a, AudioItem b) {
        // An empty location never matches, so two distinct empty items are different tracks. A
        // reference compared with itself is always the same, so isSame(null, null) is true.
        return (a == b) || ((a != null) && (b != null) && !"".equals(a.location) && a.location.equals(b.location));
    }

    String getLocation() {
        return location;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    TrackType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Any type other than ASSET counts as remote, so a new type is remote by default.
     */
    boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    boolean isCacheable() {
        // Only REMOTE_FILE is cacheable. Other remote types are not.
        return trackType == TrackType.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(location);
        out.writeString(title);
        out.writeString(description);
        // Fields are written in constructor order. trackType must be non-null because its name is
        // written.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order of
            // writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
