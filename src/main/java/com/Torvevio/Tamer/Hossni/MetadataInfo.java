package com.Torvevio.Tamer.Hossni;

/**
 * A track's tags as MetadataInfoBuilder got them; a tag the track lacks is null.
 */
final class MetadataInfo
{
    /**
     * The shared empty result holds empty strings, not null, for every tag.
     */
    private static final MetadataInfo EMPTY = new MetadataInfo("", "", "", "", "", "");

    final String title;
    private final String artist;
    private final String album;
    private final String year;
    final String duration;
    final String genre;

    MetadataInfo(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The shared result of a task that could read no tags. */
    static MetadataInfo empty() {
        // Returns the same instance on every call.
        return EMPTY;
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
}
