package com.dj.walker.hits;

/**
 * Receives the tags read by a FileInfoTask or an AssetInfoTask, on the main thread.
 */
interface TrackInfoCallback {

    /**
     * Called once the tags are read, unless the task was cancelled.
     *
     * @param trackInfo the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
