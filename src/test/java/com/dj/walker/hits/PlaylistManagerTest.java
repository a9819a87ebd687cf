/*
 * Opens the Audio546563 screen under Robolectric and checks how its playlist manager opens,
 * refreshes, reloads and cancels, both on screen and in the saved file. The static helpers
 * saveList, savedTitles and titles write and read playlist files and are shared with
 * PlaylistLoaderTest. rows reads the list the screen shows through its adapter, and
 * refreshIndicator reads the refresh item's action view. open must run before rows or
 * refreshIndicator because both read the screen field. Tests that fetch a remote list run a
 * LocalServer on port 8000 only while the fetch is being pumped.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Radio screen's playlist jobs: open, refresh, come back, and a cancelled expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String FILE = "Audio546563_playlist.json";
    /**
     * The four rows the screen shows after the remote station list has been expanded into its
     * playlist.
     */
    static final List<String> EXPANDED = asList("Station One", "Station Two", "Jazz Lounge", "Night Talk");

    final Context app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();
    /**
     * Set by open and read by rows, refreshIndicator and the lifecycle calls in
     * comingBackReloadsTheSavedList.
     */
    ActivityController<Audio546563> screen;

    /** Writes a playlist file of streams with these titles, saved ageMillis ago. */
    static void saveList(Context context, String file, long ageMillis, String... titles) throws Exception {
        String[] urls = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            urls[i] = "http://localhost:8000/saved" + i;
            types[i] = "stream";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio546563/playlist_1", "Radio");
        new Playlist.PlaylistLoader(builder.addTracks(urls, titles, null, types).build()).save(context, file);
        File path = new File(context.getFilesDir(), file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(path.toPath(), json.toString().getBytes("UTF-8"));
    }

    /** The titles in a playlist file, as the managers' loader reads it. */
    static List<String> savedTitles(Context context, String file) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, file);
        // Reads the file with a fresh loader, so the result does not depend on either manager's
        // current playlist.
        return titles(loader.toPlaylist(context));
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        // A null playlist gives an empty list instead of throwing, so a screen or service without
        // a list compares as no titles.
        for (int i = 0; playlist != null && i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    List<String> rows() {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // The adapter's private "playlist" field is read by reflection. This takes all of its
        // items, including rows that are not laid out.
        return titles(ReflectionHelpers.<Playlist>getField(list.getAdapter(), "playlist"));
    }

    Object refreshIndicator() {
        // The action view of the private refreshMenuItem is a ProgressBar while a refresh runs and
        // null once it ends, as the refresh tests assert.
        return MenuItemCompat.getActionView(ReflectionHelpers.<MenuItem>getField(screen.get(), "refreshMenuItem"));
    }

    Activity open() {
        screen = Robolectric.buildActivity(Audio546563.class).setup();
        // Pumping after setup lets the load or expansion that opening starts finish before the
        // test checks anything.
        host.pump();
        return screen.get();
    }

    @Test
    public void openingWithNoSavedListExpandsTheRemoteListAndSavesIt() throws Exception {
        try (LocalServer server = LocalServer.stationList()) {
            // With no saved file, opening falls back to expanding the remote list, so the server
            // must be up during open.
            open();
        }
        assertEquals(EXPANDED, rows());
        assertEquals(EXPANDED, savedTitles(app, FILE));
        // SAVED, rather than just loaded, shows that the expansion was written to the file.
        assertEquals(PlaylistStatus.SAVED, Audio546563_PlaylistManager.getStatus(screen.get()));
    }

    @Test
    public void aPlayRequestWaitingForTheListGetsItExpanded() throws Exception {
        AudioService service = host.service(new Intent(app, AudioService.class));
        service.onStartCommand(new Intent("com.dj.walker.hits.audio.action.PLAY")
                .putExtra("com.dj.walker.hits.extra.PLAYLIST_ID", "Audio546563/playlist_1"), 0, 1);
        Audio546563_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio546563/playlist_1", "Radio").build());
        String extra = "com.dj.walker.hits.PlaylistManager.extra.";
        try (LocalServer server = LocalServer.stationList()) {
            app.startService(new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.EXPAND", null, app,
                    Audio546563_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio546563_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audio546563_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio546563_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio546563_track_types));
            host.pump();
        }
        assertEquals(EXPANDED, titles(service.getPlaylist()));
    }

    @Test
    public void openingLoadsAFreshSavedListWithoutFetching() throws Exception {
        // A one-minute-old file counts as fresh. No server is running, so the rows can only come
        // from the file.
        saveList(app, FILE, 60000L, "Saved One", "Saved Two");
        open();
        assertEquals(asList("Saved One", "Saved Two"), rows());
    }

    @Test
    public void refreshExpandsAgainAndShowsItsIndicatorUntilTheListArrives() throws Exception {
        saveList(app, FILE, 60000L, "Saved One");
        Activity activity = open();
        try (LocalServer server = LocalServer.stationList()) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The indicator is checked before pumping, while the expansion is still pending.
            assertTrue(refreshIndicator() instanceof ProgressBar);
            host.pump();
        }
        assertNull(refreshIndicator());
        assertEquals(EXPANDED, rows());
        assertEquals(EXPANDED, savedTitles(app, FILE));
    }

    @Test
    public void refreshWithAnUnreachableRemoteListEndsItsIndicatorAndKeepsTheList() throws Exception {
        saveList(app, FILE, 60000L, "Saved One");
        Activity activity = open();
        // The server on port 8000 serves no path, so the expansion fails. The assertions that
        // follow show that the shown list and the saved file keep the older list.
        try (LocalServer server = new LocalServer(8000)) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            host.pump();
        }
        assertNull(refreshIndicator());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio546563_PlaylistManager.getStatus(activity));
        assertEquals(asList("Saved One"), rows());
        assertEquals(asList("Saved One"), savedTitles(app, FILE));
    }

    @Test
    public void aPlsRemoteListIsExpandedInItsNumberedOrder() throws Exception {
        // The body is in PLS format with content type audio/x-scpls, served under the .m3u path
        // the screen asks for. Its entries are written in the order 2, 1, 3.
        try (LocalServer server = new LocalServer(8000).serve("/stations.m3u", "audio/x-scpls", "[playlist]\n"
                + "File2=http://localhost:8000/b\nTitle2=Bee\nFile1=http://localhost:8000/a\nTitle1=Ay\n"
                + "File3=http://localhost:8000/c\nNumberOfEntries=3\n")) {
            open();
        }
        // The first two rows come before the remote entries, which are sorted by their numbers.
        // Entry 3 has no Title3, and its asserted row is "More Stations 3".
        assertEquals(asList("Station One", "Station Two", "Ay", "Bee", "More Stations 3"), rows());
    }

    @Test
    public void comingBackReloadsTheSavedList() throws Exception {
        saveList(app, FILE, 60000L, "Saved One");
        open();
        screen.pause().stop();
        host.pump();
        // The newer file is written while the screen is stopped, so only a reload on restart can
        // show "Saved Later".
        saveList(app, FILE, 1000L, "Saved Later");
        screen.restart().start().resume();
        host.pump();
        assertEquals(asList("Saved Later"), rows());
    }

    @Test
    public void cancelStopsARunningExpansionAtOnce() throws Exception {
        saveList(app, FILE, 60000L, "Saved One");
        Activity activity = open();
        CountDownLatch asked = new CountDownLatch(1);
        // takes the request for the remote list and never answers
        try (ServerSocket server = new ServerSocket(8000, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    server.accept();
                    asked.countDown();
                } catch (Exception e) {
                }
            }).start();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The refresh click only queued the EXPAND intent, so the test takes it and runs it on
            // its own manager instance.
            Intent expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Audio546563_PlaylistManager manager = host.service(expand);
            manager.onStartCommand(expand, 0, 1);
            // Cancelling only after the connection has been accepted ensures the fetch is really
            // in progress when CANCEL arrives.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            long start = System.nanoTime();
            manager.onStartCommand(new Intent("com.dj.walker.hits.Audio546563.PlaylistManager.action.CANCEL",
                    null, app, Audio546563_PlaylistManager.class), 0, 2);
            host.pump();
            // well before the fetch's 15-second read timeout
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546563_PlaylistManager.getStatus(activity));
        assertEquals(asList("Saved One"), rows());
        assertEquals(asList("Saved One"), savedTitles(app, FILE));
    }
}
