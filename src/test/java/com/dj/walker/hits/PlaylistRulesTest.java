/*
 * Builds playlists of numbered file tracks and steps through them with advance and previous. The
 * tests check where each repeat mode stops or wraps and what order shuffle plays. Each test starts
 * from an index set with setCurrentIndex, and every assertion depends on the calls made before it
 * on the same playlist.
 */
package com.dj.walker.hits;

import com.dj.walker.hits.Playlist.AdvanceReason;
import com.dj.walker.hits.Playlist.RepeatMode;
import com.dj.walker.hits.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which track follows which, at the ends of the list, for each repeat and shuffle mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist list(int count, RepeatMode repeat) {
        String[] files = new String[count];
        for (int i = 0; i < count; ++i)
            files[i] = "track" + i + ".mp3";
        // With null titles, descriptions and types, only the file names set the tracks.
        Playlist playlist = new Playlist.PlaylistBuilder("test/list", "List").addTracks(files, null, null, null).build();
        playlist.repeatMode = repeat;
        return playlist;
    }

    /** The indexes the list plays from its current track on, until it stops (repeat OFF). */
    private static int[] playThrough(Playlist playlist) {
        int[] played = new int[playlist.size()];
        int n = 0;
        played[n++] = playlist.getCurrentIndex();
        // Playing stops at the first false from advance. A repeating list would never return
        // false, so this helper needs repeat OFF.
        while (playlist.advance(AdvanceReason.TRACK_FINISHED))
            played[n++] = playlist.getCurrentIndex();
        assertEquals("every track once, then the end", playlist.size(), n);
        return played;
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist playlist = list(3, RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceReason.TRACK_FINISHED));
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // An empty list cannot advance even when ALL_TRACKS would otherwise wrap.
        assertFalse(list(0, RepeatMode.ALL_TRACKS).advance(AdvanceReason.MANUAL));
    }

    @Test
    public void repeatOneTrackReplaysAFinishedTrackWhileNextAndPreviousMoveOnAndWrap() {
        Playlist playlist = list(3, RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(2);
        // A finished track stays at index 2, but MANUAL moves on and wraps from the last track to
        // 0.
        assertTrue(playlist.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllTracksWrapsBothWays() {
        Playlist playlist = list(3, RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneInANewOrder() {
        Playlist playlist = list(5, RepeatMode.OFF);
        Playlist sequential = list(5, RepeatMode.OFF);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Setting SHUFFLE alone draws no order. Only shuffle() does, as the next assertion shows.
        assertTrue("no order drawn yet: the list order", playlist.hasSameOrder(sequential));
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));

        int[] first = playThrough(playlist);
        // The shuffled order starts from the current track, here index 3, and sorting it shows
        // that each of the five indexes appears once.
        assertEquals(3, first[0]);
        int[] sorted = first.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, sorted);
        // previous walks the same order back
        for (int i = first.length - 2; i >= 0; --i) {
            assertTrue(playlist.previous());
            assertEquals(first[i], playlist.getCurrentIndex());
        }
        // After walking back to the first entry of the order, previous reports the start of the
        // list.
        assertFalse(playlist.previous());

        playlist.shuffle();
        int[] second = playThrough(playlist);
        // After the backward walk the current index is again first[0], which is 3, so the new
        // order starts from the same track.
        assertEquals(3, second[0]);
        assertFalse(Arrays.equals(first, second));

        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        // Switching to SEQUENTIAL restores the list order right away, so advance from 3 goes to 4.
        assertTrue(playlist.hasSameOrder(sequential));
        playlist.setCurrentIndex(3);
        assertTrue(playlist.advance(AdvanceReason.TRACK_FINISHED));
        assertEquals(4, playlist.getCurrentIndex());
    }
}
