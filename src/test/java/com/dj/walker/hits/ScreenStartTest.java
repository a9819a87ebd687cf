/*
 * Launches each screen through StartScreen.launch and reads it back through StartScreen.describe's
 * text. Each test checks the title, the idle player and the rows in order. Because describe lists
 * only rows that are laid out, the Radio screen's row beyond the visible area is checked through
 * its adapter.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each screen opens from its launcher entry and shows its tracks, in order, and idle controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {

    private static void assertIdle(Activity screen, String expectedTitle) {
        String shown = StartScreen.describe(screen);
        // Passing the whole description as the message makes a failure show everything the screen
        // displayed.
        assertTrue(shown, shown.startsWith("Title: " + expectedTitle + "\n"));
        // describe puts the player's texts after "Player:", so this checks the track title shown
        // when nothing has been picked.
        assertTrue(shown, shown.contains("Player:\n  No track selected\n"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void audio546557ListsItsSongs() throws Exception {
        Activity screen = StartScreen.launch("Audio546557").get();
        assertIdle(screen, "Hits");
        String shown = StartScreen.describe(screen);
        assertTrue(shown, shown.contains("Rows:\n  Intro\n  The opening song\n  Groove\n  A song to move to\n"
                + "  Finale\n  The closing song\nPlayer:"));
    }

    @Test
    public void audio546563ListsItsStationsWithTheRemoteListExpanded() throws Exception {
        try (LocalServer server = LocalServer.stationList()) {
            Activity screen = StartScreen.launch("Audio546563").get();
            assertIdle(screen, "Radio");
            String shown = StartScreen.describe(screen);
            // The expected text ends at "Jazz Lounge" with no description line after it, because
            // describe collects only laid-out rows.
            assertTrue(shown, shown.contains("Rows:\n  Station One\n  Hits all day\n  Station Two\n  Talk and music\n"
                    + "  Jazz Lounge\n"));
            // The last row lies below the visible part of the list.
            PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            assertEquals(4, rows.getItemCount());
            assertEquals("Night Talk", rows.getItem(3).title);
        }
    }
}
