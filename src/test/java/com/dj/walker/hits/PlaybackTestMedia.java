/*
 * Builds the shadow MediaPlayer's DataSource key for a track, then registers either a duration or
 * a failure under that key. A track containing "://" is keyed by its own string, and any other
 * track is opened as an app asset and keyed by descriptor, offset and length. register and fail
 * must get the same track string the player later uses, or the player's source won't match.
 */
package com.dj.walker.hits;

import android.content.res.AssetFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The tracks' data sources for the shadow MediaPlayer: a URL as it is, an asset by its place in
 * the app's package.
 */
final class PlaybackTestMedia {

    private PlaybackTestMedia() {
    }

    static DataSource source(String track) throws IOException {
        if (track.contains("://"))
            return DataSource.toDataSource(track);
        // The transform keys the descriptor by its start offset alone, so the descriptor of this
        // short-lived open and the player's later open give equal keys.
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
}
