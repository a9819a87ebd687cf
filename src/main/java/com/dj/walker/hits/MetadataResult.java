/*
 * Holds one reading of a live stream's status page as immutable fields. A single shared empty
 * instance stands for "no details", and callers test for it by identity.
 */
package com.dj.walker.hits;

/**
 * The status of a live stream as its server reports it on its status page: whether a source is
 * on the air, the listener counts, the bitrate and the title now playing.
 * @see StreamInfoTask
 */
final class MetadataResult {

    /** The one result that stands for "no stream details"; the screens compare against it. */
    private static final MetadataResult EMPTY = new MetadataResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while a source is connected to the server, i.e. the stream is on the air. */
    final int status;
    /** Listeners connected now. */
    final int currentListeners;
    /** Different listeners (by address) among those connected now. */
    final int uniqueListeners;
    /** The most listeners connected at one time since the server started. */
    final int peakListeners;
    /** The most listeners the server accepts. */
    final int maxListeners;
    /** The stream's bitrate in kbps. */
    final int bitrate;
    /** The title now playing; never null. */
    private final String title;

    /**
     * The arguments come in the order of the fields on a status page (see StreamInfoTask).
     */
    MetadataResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        // The parameter order differs from the field order: the first argument is the current
        // listener count and the second the status, so new MetadataResult(5, 1, ...) means 5
        // listeners with a source on the air.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as an empty string, so getTitle never returns null.
        this.title = (title != null) ? title : "";
    }

    /**
     * @return the shared result with no stream details; the same object on every call
     */
    static MetadataResult empty() {
        // Always returns the same instance, so callers can compare with == instead of comparing
        // fields.
        return EMPTY;
    }

    /**
     * @return the title now playing, or "" when the server reports none
     */
    String getTitle() {
        return title;
    }
}
