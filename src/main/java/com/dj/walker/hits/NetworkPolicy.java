package com.dj.walker.hits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The NetworkPolicy class tells whether the audio cache may download files over the network and
 * whether it may access its cache files.
 *
 * Its checks need the application context: the context of the running application is looked
 * up, and the cache services also hand theirs over through init when they are created.
 */
public final class NetworkPolicy {

    /** the application context given to init, null until known */
    private static volatile Context appContext;

    private NetworkPolicy() {
    }

    /**
     * Makes the application context of the given context known to the policy, for when the
     * running application cannot be looked up.
     *
     * @param context any context of the application
     */
    static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /**
     * @return the context of the running application, else the one given to init, or null if
     * neither is known
     */
    static Context getContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return (Context) app;
            }
        } catch (Exception | LinkageError e) {
            // not running in an Android application
        }
        return appContext;
    }

    /**
     * Downloads are allowed while a network connection is available. When the connectivity
     * cannot be determined, downloads are allowed and fail in the downloader if there is no
     * connection.
     *
     * @return true if files may be downloaded
     */
    public static boolean isDownloadAllowed() {
        Context context = getContext();
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // without the network state permission the connectivity is unknown
            return true;
        }
    }

    /**
     * Cache files may be accessed when the cache directory exists or can be created.
     *
     * @return true if the files in the cache directory may be accessed
     */
    public static boolean isCacheAccessAllowed() {
        String directory = AudioCacheMap.getCacheDirectory();
        if (directory.length() == 0) {
            return false;
        }
        File dir = new File(directory);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

}
