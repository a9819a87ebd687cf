package com.dj.walker.hits;

/**
 * The status of a playlist manager's last request. The managers store the constant's name in
 * their shared preferences and send it in their broadcasts, so the screens read it back with
 * {@code valueOf}: renaming a constant makes names already stored unreadable.
 */
public enum PlaylistStatus {
    /** Nothing has been requested yet, or no status is stored. */
    UNKNOWN,

    /** A LOAD request is reading the saved playlist file. */
    LOADING,
    /** The saved playlist was read and is recent enough to use. */
    FRESH,
    /** The saved playlist was read but is older than the requested max age. */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    /** The saved playlist file could not be read, or no file name was given. */
    ERROR_LOADING,
    /** A CANCEL arrived while loading; the loaded playlist, if any, was discarded. */
    CANCELLED_LOADING,

    /** An EXPAND request is building the playlist from the track arrays. */
    EXPANDING,
    /** The playlist was built from the track arrays. */
    EXPANDED,
    /** The playlist could not be built, e.g. a remote playlist entry could not be fetched. */
    ERROR_EXPANDING,
    /** A CANCEL arrived while expanding; no playlist was built. */
    CANCELLED_EXPANDING,

    /** A SAVE request (or a save after expanding) is writing the playlist file. */
    SAVING,
    /** The playlist file was written. */
    SAVED,
    /** The playlist file could not be written, or there was no playlist or file name. */
    ERROR_SAVING
}
