package com.dj.walker.hits;

import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * The tracks' data sources for the shadow MediaPlayer: a URL as it is, an asset by its place in
 * the app's package.
 */
final class PlaybackTestMedia {

    private PlaybackTestMedia() {
    }

    /**
     * Serves the README's station list on port 8000, where Audio546563 looks for it; waits while
     * another test run holds the port.
     */
    static LocalServer stationServer() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new LocalServer(8000).serve("/stations.m3u", "audio/x-mpegurl", ScreenStartTest.stations());
            } catch (java.net.BindException e) {
                if (attempt == 300)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * LocalBroadcastManager is one per process and outlives a test: the receivers of screens that
     * earlier tests left started would still hear (and redraw on) this test's broadcasts.
     */
    static void dropEarlierReceivers() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static DataSource source(String track) throws IOException {
        if (track.contains("://"))
            return DataSource.toDataSource(track);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(track)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    static void register(String track, int duration) throws IOException {
        ShadowMediaPlayer.addMediaInfo(source(track), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    static void fail(String track) throws IOException {
        ShadowMediaPlayer.addException(source(track), new IOException("unreadable"));
    }

    /**
     * Closing a ParcelFileDescriptor under Robolectric needs java.io opened to it, which Java 17
     * refuses without --add-opens java.base/java.io=ALL-UNNAMED: this closes the asset's file
     * descriptor directly.
     */
    @Implements(AssetFileDescriptor.class)
    public static class ShadowAssetFd {
        @RealObject
        private AssetFileDescriptor real;

        @Implementation
        protected void close() throws IOException {
            new java.io.FileInputStream(real.getFileDescriptor()).close();
        }
    }
}
