/*
 * Runs every player job once per screen class, Audio546557 and Audio546563, tapping views as a
 * user would. Before each test the station list is served on port 8000, a new AppHost is made and
 * the screen is opened from its launcher intent. open also registers each row's media with a
 * length of 3000 + 1000 × row ms, so row 0 lasts 3 s, row 1 4 s and row 2 5 s. assertPlaying uses
 * the same formula for the expected seek bar maximum and total time. After each test the server is
 * closed so the next can bind port 8000 again.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player jobs, done on each screen as a user does them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * "{0}" names each run after its screen class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio546557.class}, {Audio546563.class}});
    }

    private final Class<? extends Activity> type;
    private LocalServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private PlaylistAdapter rows;

    public PlaybackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @Before
    public void launch() throws Exception {
        server = LocalServer.stationList();
        host = new AppHost();
        controller = open(type);
    }

    /** Starts a screen from its launcher entry and registers its tracks' media. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type) throws IOException {
        // Built as the launcher would send it, so the screen starts as it does when a user opens
        // it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type,
                launcher.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        host.pump();
        screen = started.get();
        rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++)
            PlaybackTestMedia.register(rows.getItem(i).url, 3000 + 1000 * i);
        return started;
    }

    @After
    public void close() {
        server.close();
    }

    /**
     * Looked up again on each call, so checks always see the service the host holds now.
     */
    private AudioService service() {
        return host.service(new Intent(screen, AudioService.class));
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(View view) {
        view.performClick();
        host.pump();
        // The extra 100 ms of looper time lets work posted right after the tap run before anything
        // is checked.
        idle(100);
    }

    private void tap(int id) {
        tap(screen.findViewById(id));
    }

    private View row(int index) {
        // A child index equals the row position only while the list is unscrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    private void assertStopped() {
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertTrue(shown(screen.findViewById(R.id.play)));
    }

    /** The service plays the track and the player shows it; only its row shows a state. */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(rows.getItem(index).title, text(R.id.track_title));
        assertTrue(shown(screen.findViewById(R.id.pause)));
        assertFalse(shown(screen.findViewById(R.id.play)));
        assertEquals(3000 + 1000 * index, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // Total times are single-digit seconds here, so "0:0" plus 3 + index fits: index 2 gives
        // "0:05".
        assertEquals("0:0" + (3 + index), text(R.id.time_total));
        // Only rows 0 and 1 are checked, so this holds for any list with at least two rows.
        for (int i = 0; i < 2; i++)
            assertEquals(i == index, shown(row(i).findViewById(R.id.row_state)));
    }

    @Test
    public void tapOnARowPlaysItsTrack() {
        tap(row(1));
        assertPlaying(1);
        assertEquals("0:00", text(R.id.time_current));
        idle(1500);
        // 1500 ms into the track the position shows 0:01; whole seconds are shown rounded down.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void playPauseAndStop() {
        tap(R.id.play);
        assertPlaying(0);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        assertTrue(shown(screen.findViewById(R.id.play)));
        tap(R.id.play);
        assertPlaying(0);
        tap(R.id.stop);
        assertStopped();
        tap(row(1));
        // The stop menu entry must handle the click itself, which clickMenuItem reports as true.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.pump();
        assertStopped();
    }

    /** The other screen plays; here next moves the cursor only, then play and prev go to the service. */
    @Test
    public void previousAndNextMoveTheServiceOnlyWhileItHoldsThisList() throws Exception {
        tap(row(0));
        controller.pause().stop();
        AudioItem playing = service().getCurrentItem();
        // Opens the other screen class while the first screen's track still plays.
        open(type == Audio546557.class ? Audio546563.class : Audio546557.class);
        tap(R.id.next);
        assertEquals(playing, service().getCurrentItem());
        assertEquals("No track selected", text(R.id.track_title));
        tap(R.id.play);
        assertPlaying(1);
        // Once play has made the service hold this screen's list, next and prev go to the service
        // and change the playing track.
        tap(R.id.next);
        assertPlaying(2);
        tap(R.id.prev);
        assertPlaying(1);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(row(1));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        // The middle of the track area, inside the padding; on row 1's 4000 ms track that seeks to
        // about 2000 ms, shown as 0:02.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        host.pump();
        assertEquals("0:02", TimeFormatter.format(service().getCurrentPosition()));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheNext() {
        tap(row(0));
        // Row 0 lasts 3000 ms; 3100 ms gets past its end, so the service has moved on to row 1.
        idle(3100);
        assertPlaying(1);
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() throws IOException {
        // Marks only row 1's media to fail; the row is still tapped as usual.
        PlaybackTestMedia.fail(rows.getItem(1).url);
        tap(row(1));
        assertStopped();
        assertEquals("Unable to play " + rows.getItem(1).title, text(R.id.track_title));
    }

    /** The service moves on to the next track while the screen is away. */
    @Test
    public void comingBackShowsWhatTheServicePlays() {
        tap(row(0));
        controller.pause().stop();
        // The track ends while the screen is stopped; on return the screen must show row 1, which
        // the service moved to, not the row it last showed.
        idle(3100);
        controller.restart().start().resume();
        host.pump();
        assertPlaying(1);
    }

    /** The service went away while the screen showed: leaving lets the binding go, coming back binds again. */
    @Test
    public void comingBackAfterTheServiceWentAwayBindsAgain() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ServiceConnection connection = app.getBoundServiceConnections().get(0);
        // Simulates the service going away while the screen is bound.
        connection.onServiceDisconnected(new ComponentName(screen, AudioService.class));
        controller.pause().stop();
        // Stopping the screen must still unbind, although the connection was already reported
        // lost.
        assertTrue(app.getUnboundServiceConnections().contains(connection));
        controller.restart().start().resume();
        host.pump();
        // The same connection object is bound again when the screen returns.
        assertTrue(app.getBoundServiceConnections().contains(connection));
    }
}
