/*
 * Holds one cache record as four public fields, with a state enum that covers both download and
 * playback. The copy constructor and empty() are the ways to build one: either a field-by-field
 * duplicate, or the defaults of no filename, not downloaded, NONE and progress 0.
 */
package com.dj.walker.hits;

/**
 * The CacheItem class holds the record an audio cache map keeps for one URI: the name of its
 * downloaded file within the cache directory, whether that file has been downloaded, the item's
 * state and its saved progress.
 *
 * Items handed out by AudioCacheMap.getItem are copies, so they may be read from any thread;
 * changes go through the map (or AudioCacheService) so that status listeners are told.
 * @see AudioCacheMap
 */
public class CacheItem {

    /**
     * The state of a cache item: its download state, or the state of its playback.
     */
    public enum CacheState {
        /** nothing is known or pending for the item */
        NONE,
        /** the item is ready: its file is downloaded, or it has been deleted and may be again */
        READY,
        /** a download has been requested and waits to start */
        QUEUED,
        /** the file is being downloaded */
        DOWNLOADING,
        /** the file has been downloaded */
        DOWNLOADED,
        /** the download was cancelled */
        CANCELLED,
        /** the download failed */
        ERROR,
        /** the downloaded file is playing */
        PLAYING,
        /** the item is playing from the network */
        STREAMING,
        /** playback of the item is paused */
        PAUSED,
        /** playback of the item has stopped */
        STOPPED
    }

    /** name of the downloaded file within the cache directory, empty if none */
    public String filename = "";
    /** true if the file has been downloaded to the cache directory */
    public boolean downloaded;
    /** the current state of the item */
    public CacheState state = CacheState.NONE;
    /** the saved progress (playback position) of the item */
    public int progress;

    /**
     * Keeps the field defaults; filename starts as an empty string rather than null.
     */
    public CacheItem() {
    }

    /**
     * Creates a copy of the given item.
     *
     * @param other the item to copy
     */
    public CacheItem(CacheItem other) {
        // Copying each field is enough for an independent copy, since String and the enum are
        // immutable and the others are primitives; a field added to the class must also be copied
        // here.
        filename = other.filename;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    /**
     * @return a new item with no file, not downloaded, in the NONE state
     */
    public static CacheItem empty() {
        // Same as the no-argument constructor, and returns a new instance on every call, so a
        // caller may change it without affecting other items.
        return new CacheItem();
    }

}
