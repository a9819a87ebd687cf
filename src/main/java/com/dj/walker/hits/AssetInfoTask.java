/*
 * Reads the tags of a bundled audio asset off the caller's thread and returns them through a
 * callback. doInBackground points a MediaMetadataRetriever at the asset's slice of the package
 * file and builds a TrackInfo. On success and on failure alike, it releases the retriever and
 * closes the descriptor. onPostExecute passes the result, which may be null, to the callback given
 * at construction.
 */
package com.dj.walker.hits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an audio asset in the background and hands them to a TrackInfoCallback. The
 * task closes the asset's file descriptor when done.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private static final String TAG = "AssetInfoTask";

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * @param descriptors the asset's descriptor, as AssetManager.openFd gives it; only the first
     *                    is read
     * @return the tags, or null when the asset could not be read
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // At least one descriptor must be passed; any after the first are ignored and not closed.
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the offset and length pick it out.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of the asset", e);
            return null;
        } finally {
            // The release and the close both run whichever way the try ends, so neither the
            // retriever nor the descriptor outlives the task.
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The callback also gets null for an unreadable asset and must handle that case.
        callback.onTrackInfo(trackInfo);
    }
}
