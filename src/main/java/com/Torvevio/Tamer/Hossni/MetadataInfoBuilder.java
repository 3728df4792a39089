/*
 * Collects six tag values through chained setters, each returning the same builder, so a later
 * call for a tag replaces the earlier value. build passes them in constructor order, and any tag
 * never set stays null.
 */
package com.Torvevio.Tamer.Hossni;

final class MetadataInfoBuilder
{
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    MetadataInfoBuilder title(String value) {
        title = value;
        return this;
    }

    MetadataInfoBuilder artist(String value) {
        artist = value;
        return this;
    }

    MetadataInfoBuilder album(String value) {
        album = value;
        return this;
    }

    MetadataInfoBuilder year(String value) {
        year = value;
        return this;
    }

    MetadataInfoBuilder duration(String value) {
        duration = value;
        return this;
    }

    MetadataInfoBuilder genre(String value) {
        genre = value;
        return this;
    }

    /**
     * Each call makes a new MetadataInfo from the current values, so the builder can be reused.
     */
    MetadataInfo build() {
        return new MetadataInfo(title, artist, album, year, duration, genre);
    }
}
