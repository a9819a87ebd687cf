/*
 * Holds an audio track's artist, album and year as non-null strings, built either directly or from
 * a prepared MediaMetadataRetriever.
 */
package com.dj.walker.hits;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset: artist, album and year. A missing tag is "".
 * @see FileInfoTask
 * @see AssetInfoTask
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        // extractMetadata returns null for a tag the file lacks. Each field is replaced with ""
        // here so readers never need a null check.
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     *
     * @param retriever the retriever to read from
     * @return the tags found
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
