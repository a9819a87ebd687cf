/*
 * Defines the contract for working with the current audio cache map, where every item is keyed by
 * its URI. Clients queue, cancel and delete downloads, read items and file paths, and write an
 * item's status, downloaded flag and progress. They can also switch the current map to another
 * saved map, or fold a saved map into it, by its filename. Status changes are reported through
 * StatusListener, which is the only notification this interface defines.
 */
package com.dj.walker.hits;

import android.app.PendingIntent;

/**
 * The AudioCache service interface: a map of audio URIs to cache items, whose files are
 * downloaded to the cache directory on request.
 * @see AudioCacheService
 */
public interface AudioCacheApi {

    /**
     * Listener told of the status changes of the items in an audio cache map.
     */
    interface StatusListener {
        /**
         * Called when the status of an item changes.
         *
         * @param key the key in the cache map for the item that changed status
         * @param status the new status of the item
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    /**
     * Downloads the given URI to the cache.
     *
     * @param uri the URI to download to cache
     * @param force if true, downloads the item again even if it was downloaded
     * @param autoplay if true, the autoplayIntent is sent once the download completes
     * @param autoplayIntent the pending intent that plays the audio after the download
     * @return true if the URI is already pending or downloaded, or if the download has been
     * started; otherwise, false
     */
    boolean download(String uri, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Downloads the given URI to the cache, unless it is already downloaded.
     *
     * @param uri the URI to download to cache
     * @return true if the URI is already pending or downloaded, or if the download has been
     * started; otherwise, false
     */
    boolean download(String uri);

    /**
     * Cancels the download of the given URI if it is queued or downloading.
     *
     * @param uri the URI whose download is cancelled
     */
    void cancelDownload(String uri);

    /**
     * Deletes the downloaded file of the given URI.
     *
     * @param uri the URI whose file is deleted
     * @return true if the item was downloaded and deleting has been handled
     */
    boolean deleteDownload(String uri);

    /**
     * @param uri the URI to look up
     * @return true if the cache holds an item for the URI
     */
    boolean containsKey(String uri);

    /**
     * @param uri the URI to look up
     * @return a copy of the cache item of the URI, or an empty item if there is none
     */
    CacheItem getItem(String uri);

    /**
     * @param uri the URI to look up
     * @return the path of the downloaded file of the URI, or an empty string if it has none
     */
    String getPath(String uri);

    /**
     * Sets the cache state recorded for the URI's item; a change of state is what StatusListener
     * reports.
     */
    void setStatus(String uri, CacheItem.CacheState status);

    /**
     * Marks whether the file of the URI's item has been downloaded.
     */
    void setDownloaded(String uri, boolean downloaded);

    /**
     * Sets the download progress recorded for the URI's item.
     */
    void setProgress(String uri, int progress);

    /**
     * Makes the cache with the given filename the current cache.
     *
     * @param filename the filename of the cache
     */
    void selectCache(String filename);

    /**
     * Merges the cache with the given filename into the current cache and deletes its file.
     *
     * @param filename the filename of the cache to merge
     */
    void mergeAndDeleteCache(String filename);

}
