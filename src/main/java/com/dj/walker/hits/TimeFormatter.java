/*
 * Turns a millisecond time into a minutes-and-seconds label.
 */
package com.dj.walker.hits;

import java.util.Locale;

/**
 * Formats playback times as "m:ss" text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes are not limited to 59, so an hour and five seconds gives "60:05". Negative times
     * count as 0.
     *
     * @param milliseconds a time in milliseconds, as the player reports positions and durations
     * @return the time as minutes and two-digit seconds, for example "3:07"
     */
    public static String format(int milliseconds) {
        // Integer division drops partial seconds: 187999 gives 187 seconds, which is 3 minutes 7
        // seconds, "3:07".
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
