package com.dj.walker.hits;

/**
 * How the player gets the tracks it plays.
 */
public enum PlayerType {
    /** Tracks are played from their source as they load. */
    STREAM
}
