/*
 * Checks the shuffle and repeat controls on both screens. Each test opens a real screen through
 * Robolectric, taps an indicator or picks a menu entry, and checks the toast, the saved
 * preference, the indicator tint and the checked menu item. It then lets tracks end one by one to
 * see the order the service plays. setUp makes every track last exactly one second, so each
 * finishTrack call ends exactly one track. Modes persist in the "com.dj.walker.hits.AudioActivity"
 * preferences, which is what lets a destroyed and reopened screen show them again.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shuffle and repeat buttons and menu entries of both screens, and what the player then does. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    private AppHost host;
    private AudioService service;
    private Activity screen;

    @Before
    public void setUp() {
        // every track lasts one second
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // No preparation delay, so a track plays as soon as it is started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new AppHost();
        service = host.service(new Intent(RuntimeEnvironment.getApplication(), AudioService.class));
    }

    /**
     * setup runs create, start and resume; screen is replaced so tap, menu and lit act on the
     * newest screen.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.pump();
        screen = controller.get();
        return controller;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * onPrepareOptionsMenu is called by hand so the checked items reflect the current modes before
     * they are read.
     */
    private Menu menu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Lets the playing track play to its end. */
    private String finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.pump();
        // Idling 1000 ms is one track's length; the result is the next title if something plays,
        // otherwise the state name, such as "Stopped".
        return service.isPlaying() ? service.getCurrentItem().title : service.getPlayerState().name();
    }

    /**
     * Reads the file the screen writes its modes to; gives null when the key was never saved.
     */
    private static String saved(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.dj.walker.hits.AudioActivity",
                Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * An indicator counts as lit when it carries the same colour filter as the play button.
     */
    private boolean lit(int indicatorId) {
        ImageView play = screen.findViewById(R.id.play);
        return ((ImageView) screen.findViewById(indicatorId)).getColorFilter().equals(play.getColorFilter());
    }

    @Test
    public void shuffleButtonPlaysTheSongsInANewOrderUntilTurnedOff() {
        ActivityController<? extends Activity> first = open(Audio546557.class);
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
        assertTrue(lit(R.id.indicator_shuffle));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        Playlist shown = ReflectionHelpers.getField(screen, "playlist");
        // The screen's list and the service's list must share the shuffled order, so rows and
        // playback agree.
        assertTrue(shown.hasSameOrder(service.getPlaylist()));

        // the current song first, then the others in an order other than the list's
        tap(R.id.play);
        assertEquals("Intro", service.getCurrentItem().title);
        // The list order is Intro, Groove, Finale, as the repeat test shows; shuffled, the current
        // song Intro comes first and then Finale and Groove, and with repeat off the run stops
        // after all three.
        assertEquals("Finale", finishTrack());
        assertEquals("Groove", finishTrack());
        assertEquals("Stopped", finishTrack());

        first.pause().stop().destroy();
        // The new screen reads the mode back from preferences, so shuffle is still lit.
        open(Audio546557.class);
        assertTrue(lit(R.id.indicator_shuffle));
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(lit(R.id.indicator_shuffle));
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        // the list order again: the last song played is followed by the next in the list
        tap(R.id.play);
        // With shuffle off, play continues from the last song played, Groove, and the following
        // track is Finale, its successor in list order.
        assertEquals("Groove", service.getCurrentItem().title);
        assertEquals("Finale", finishTrack());
    }

    @Test
    public void repeatButtonCyclesOneTrackAllTracksAndOff() {
        open(Audio546557.class);
        // The first tap moves repeat from off to one track, so the next track to follow Intro is
        // Intro again.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView indicator = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertTrue(lit(R.id.indicator_repeat));
        tap(R.id.play);
        assertEquals("Intro", finishTrack());

        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // Repeating all songs wraps: after Finale comes Intro, where repeat off would stop.
        assertEquals("Groove", finishTrack());
        assertEquals("Finale", finishTrack());
        assertEquals("Intro", finishTrack());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", saved("REPEAT_MODE"));
        assertFalse(lit(R.id.indicator_repeat));
        // Turning repeat off mid-list still lets the remaining tracks play in order, then stops
        // after the last.
        assertEquals("Groove", finishTrack());
        assertEquals("Finale", finishTrack());
        assertEquals("Stopped", finishTrack());
    }

    @Test
    public void oneTrackRepeatsTheSongPlayingWhenTheListWasRefreshed() {
        open(Audio546557.class);
        // Picked from the menu instead of the indicator, which must reach the service the same
        // way.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(R.id.play);
        tap(R.id.next);
        assertEquals("Groove", service.getCurrentItem().title);
        Playlist before = service.getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.pump();
        // Refresh gives the service a different list object, yet the song repeated is still
        // Groove, so the repeat follows the song, not the old list.
        assertNotEquals("a new list", before, service.getPlaylist());
        assertEquals("Groove", finishTrack());
    }

    @Test
    public void radioModesReachTheServiceAndSurviveReopening() throws Exception {
        // The radio screen fetches its station list from port 8000; closing the server at the end
        // frees the port for the next test.
        try (LocalServer server = LocalServer.stationList()) {
            ActivityController<? extends Activity> first = open(Audio546563.class);
            tap(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            tap(R.id.indicator_repeat);
            // Two taps from off: the first sets one track, the second all tracks.
            tap(R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            Playlist shown = ReflectionHelpers.getField(screen, "playlist");
            // Unlike the other screen, this one hands the service its own list object.
            assertSame(shown, service.getPlaylist());
            assertEquals(4, shown.size());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

            first.pause().stop().destroy();
            open(Audio546563.class);
            assertTrue(lit(R.id.indicator_shuffle) && lit(R.id.indicator_repeat));
            Menu menu = menu();
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            // Checked right after the click with no pump, so the menu choice reaches the service
            // at once.
            assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        }
    }
}
