/*
 * Reads one url's tags with a MediaMetadataRetriever on the AsyncTask worker thread and hands the
 * resulting TrackInfo, or null when reading fails, to the callback on the main thread. The
 * retriever is released in a finally block through release, which AssetInfoTask also calls.
 */
package com.dj.walker.hits;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given its url (a local path or an http(s) address), in the
 * background and hands them to a TrackInfoCallback.
 */
class FileInfoTask extends InfoTask<String, TrackInfo> {

    private static final String TAG = "FileInfoTask";

    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @param urls the file's url; only the first is read
     * @return the tags, or null when the file could not be read
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first argument is read, so callers must pass at least one url.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Remote urls go through the overload that takes request headers, here an empty map,
            // and local paths go through the plain path overload.
            if (AudioItem.hasRemoteScheme(url)) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot open or read.
            Log.w(TAG, "Unable to read the tags of " + url, e);
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask runs this on the main thread and skips it for a cancelled task, so a cancelled
        // fetch never reaches the callback; trackInfo may be null.
        callback.onTrackInfo(trackInfo);
    }

    /**
     * Frees the retriever's native resources. Shared with AssetInfoTask.
     */
    static void release(MediaMetadataRetriever retriever) {
        // Errors while releasing are logged and swallowed, so they never replace the result or the
        // exception of doInBackground.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to release the metadata retriever", e);
        }
    }
}
