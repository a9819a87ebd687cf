package com.dj.walker.hits;

/**
 * The NetworkPolicy class tells whether the audio cache may download files over the network and
 * whether it may access its cache files. The app sets no limits on either: both are allowed, and
 * a download without a network connection fails in FileDownloader.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * @return true if files may be downloaded
     */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * @return true if the files in the cache directory may be accessed
     */
    public static boolean isCacheAccessAllowed() {
        return true;
    }

}
