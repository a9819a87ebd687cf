/*
 * Drives AudioService only through start intents, the way the screens do, and checks what it
 * broadcasts and where it ends up. setUp gets the service from AppHost and gives it a three-track
 * list titled A, B and C. It also gives each track's media a 3000 ms length and a 500 ms
 * preparation delay in ShadowMediaPlayer, and records every state or error broadcast in events, in
 * arrival order. Each test then alternates send, which delivers a command and pumps the host, with
 * play, which moves the main looper's clock so preparation and playback advance.
 */
package com.dj.walker.hits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's rules, driven by the start commands the screens send. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Index i here is the track titled by the same index in setUp, so index 1 is "B".
     */
    private static final String[] URLS = {"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3",
            "http://localhost:8000/c.mp3"};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; assertions compare the whole sequence, so one
     * extra or missing broadcast fails a test.
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(new Intent(app, AudioService.class));
        service.setPlaylist(new Playlist.PlaylistBuilder("test", "Test").addTracks(URLS,
                new String[] {"A", "B", "C"}, null, new String[] {"remote", "remote", "remote"}).build());
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(PlaybackTestMedia.source(url), new MediaInfo(3000, 500));
        IntentFilter filter = new IntentFilter("com.dj.walker.hits.broadcast.STATE_CHANGED");
        filter.addAction("com.dj.walker.hits.broadcast.ERROR");
        // An intent filter must list every category the intent carries, so this lets broadcasts
        // that carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.dj.walker.hits.extra.STATE");
                // An error broadcast carries no state extra, so its message is recorded in the
                // same list, keeping the order of errors against states.
                events.add(state != null ? state : intent.getStringExtra("com.dj.walker.hits.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /**
     * NEXT and PREV are sent with index -1 because they act on the current position, not on a
     * chosen row.
     */
    private void send(String action, int index) {
        app.startService(new Intent("com.dj.walker.hits.audio.action." + action, null, app, AudioService.class)
                .putExtra("com.dj.walker.hits.extra.TRACK_INDEX", index));
        host.pump();
    }

    private void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void commandsChangeTheStateAndPlayTheChosenTrackOnce() {
        // PLAY 1 arrives while A is still preparing, so both commands report Preparing; after
        // play(600) only B has reached Playing, and A never did.
        send("PLAY", 0);
        send("PLAY", 1);
        play(600);
        assertEquals("B", service.getCurrentItem().title);
        play(1000);
        // Repeating PLAY for the track already playing adds no event, and the PLAY after PAUSE
        // resumes rather than restarts: at about 1100 ms in, the position formats as 0:01.
        send("PLAY", 1);
        send("PAUSE", 1);
        send("PLAY", 1);
        assertEquals("0:01", TimeFormatter.format(service.getCurrentPosition()));
        send("STOP", 1);
        assertEquals(Arrays.asList("Preparing", "Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
        assertFalse(service.isTrackLoaded());
    }

    @Test
    public void theEndsOfTheListWithRepeatOff() {
        send("PLAY", 2);
        // 500 ms to prepare plus 3000 ms of track leaves C finished; with repeat off the service
        // stops and keeps C as current instead of wrapping.
        play(3600);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        send("PLAY", 2);
        play(600);
        send("NEXT", -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        send("PLAY", 0);
        play(1600);
        // About 1100 ms into the first track, PREV has no earlier track, so it restarts A from
        // 0:00 and keeps playing.
        send("PREV", -1);
        assertEquals("A", service.getCurrentItem().title);
        assertEquals("0:00", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    @Test
    public void anErrorWhilePlayingStopsAndIsReportedAfterTheStop() throws Exception {
        // Zero preparation delay, with an error 1000 ms into B; the Stopped broadcast must come
        // before the error text, and the list index stays on B instead of moving on.
        MediaInfo broken = new MediaInfo(3000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(PlaybackTestMedia.source(URLS[1]), broken);
        send("PLAY", 1);
        play(5000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Unable to play B"), events);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
