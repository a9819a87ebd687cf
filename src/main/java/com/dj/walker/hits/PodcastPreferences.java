/*
 * Reads the saved player type from the app's private shared preferences and turns the stored
 * constant name back into a PlayerType. A missing or unknown name falls back to STREAM instead of
 * failing.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings saved for the app.
 */
public final class PodcastPreferences {

    /** Name of the shared preferences file. */
    private static final String PREFS_NAME = "com.dj.walker.hits.PodcastPreferences";
    /** Key of the saved player type, stored as its constant name. */
    private static final String KEY_PLAYER_TYPE = "PlayerType";

    private PodcastPreferences() {
    }

    /**
     * @param context any context of the app
     * @return the saved player type, or STREAM if none or an unknown one is saved
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            // Matching by name() instead of calling valueOf means a stale or renamed name gives
            // STREAM rather than an IllegalArgumentException.
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name))
                    return type;
            }
        }
        return PlayerType.STREAM;
    }
}
