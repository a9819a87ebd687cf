/*
 * Answers two static questions: whether a connected network exists, using the ConnectivityManager
 * saved by init, and whether the cache directory named by AudioCacheMap exists or can be created.
 * Until init runs, the download check returns false.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The NetworkPolicy class tells whether the audio cache may download files over the network and
 * whether it may access its cache files. It is set up with the cache map (see
 * {@link AudioCacheMap#init(Context)}); until then neither is allowed.
 */
public final class NetworkPolicy {

    /**
     * Volatile because init may run on one thread while the checks run on others; it stays null
     * until init.
     */
    private static volatile ConnectivityManager connectivityManager;

    private NetworkPolicy() {
    }

    /**
     * @param context any context of the application
     */
    static void init(Context context) {
        // The application context is taken so that the static field does not keep an activity
        // alive.
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * @return true if files may be downloaded: the device has a connected network
     */
    public static boolean isDownloadAllowed() {
        // The field is read once into a local, so a concurrent init cannot change it between the
        // null check and the call.
        ConnectivityManager manager = connectivityManager;
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * @return true if the files in the cache directory may be accessed: the directory is there,
     * or can be made
     */
    public static boolean isCacheAccessAllowed() {
        String directory = AudioCacheMap.getCacheDirectory();
        // Without a directory name, access is refused before any file system call.
        if (directory.length() == 0)
            return false;
        File dir = new File(directory);
        // mkdirs runs only when the directory is missing; it also creates missing parents and
        // returns false if it cannot create them.
        return dir.isDirectory() || dir.mkdirs();
    }

}
