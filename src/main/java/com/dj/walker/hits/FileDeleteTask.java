/*
 * Runs file deletions on an AsyncTask worker and reports a single pass-or-fail flag to an optional
 * listener on the main thread; doInBackground computes the flag and onPostExecute delivers it.
 */
package com.dj.walker.hits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener on the main thread whether all of
 * them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Listener told of the result of a FileDeleteTask.
     */
    public interface FileDeleteListener {
        /**
         * Called on the main thread once the files have been deleted or could not be.
         *
         * @param deleted true, if every file was deleted; false, if one could not be deleted
         */
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    /**
     * @param listener the listener told of the result, may be null
     */
    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes the files with the given paths.
     *
     * @param paths the paths of the files to delete
     * @return true if every file was deleted or was already absent
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so a null or empty path list, or one holding only blank entries, reports
        // success; one failed delete clears it, but the loop still tries the remaining paths.
        boolean deleted = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    continue;
                }
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    deleted = false;
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            // A null result, which doInBackground never returns, is reported as false.
            listener.onDeleteResult(deleted != null && deleted);
        }
    }

}
