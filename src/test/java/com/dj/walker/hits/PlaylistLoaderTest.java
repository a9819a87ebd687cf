/*
 * Starts Audio546557_PlaylistManager with the same intents that screen builds and records, in
 * order, the local broadcasts it answers with. Each test sets or clears the manager's static
 * current playlist, calls send, and then checks the recorded broadcasts together with the playlist
 * or file left behind. listen runs before every test because heard is filled only by its receiver.
 * request supplies the action and file name, and load adds a max age to it.
 */
package com.dj.walker.hits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio546557's manager, started with the intents that screen builds, and the rules of a load. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * Actions are PREFIX plus "action." or "broadcast.", while extras use the shorter EXTRA prefix
     * that has no screen name in it.
     */
    static final String PREFIX = "com.dj.walker.hits.Audio546557.PlaylistManager.";
    static final String EXTRA = "com.dj.walker.hits.PlaylistManager.extra.";
    static final String FILE = "Audio546557_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used both as a max age and to back-date saved
     * files.
     */
    static final long DAY = 86400000L;

    final Context app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();
    final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The offset skips PREFIX and the 10 characters of "broadcast.", so a NOT_LOADED
                // broadcast whose STATUS extra is STALE is recorded as "PLAYLIST_NOT_LOADED
                // STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    List<String> send(Intent intent) {
        // Clearing first means each assertion sees only the broadcasts caused by this intent. The
        // returned list is the shared field itself, so a later send empties it.
        heard.clear();
        app.startService(intent);
        host.pump();
        return heard;
    }

    Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio546557_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    Intent load(long maxAge) {
        return request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void saveWritesThePlaylistSoThatLoadGivesItBackWhole() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio546557/playlist_0", "Hits");
        builder.addTracks(app, R.array.Audio546557_track_files, R.array.Audio546557_track_titles,
                R.array.Audio546557_track_descriptions, R.array.Audio546557_track_types);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        // Index 2 and a drawn shuffle order are both set before the save, so the reload must carry
        // position and order as well as the tracks.
        saved.setCurrentIndex(2);
        saved.shuffle();
        Audio546557_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(asList("PLAYLIST_SAVED"), send(request("SAVE")));
        // Clearing the current list ensures the playlist read afterwards can only have come from
        // the file.
        Audio546557_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), send(Audio546557_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Audio546557_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(saved) && loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Hits", loaded.title);
        assertEquals("The closing song", loaded.getItem(2).description);
    }

    @Test
    public void expandBuildsThePlaylistFromTheScreensArraysAndSavesIt() throws Exception {
        Audio546557_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio546557/playlist_0", "Hits").build());
        Intent expand = request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546557_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546557_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546557_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546557_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // a play request that waits for this list
        AudioService service = host.service(new Intent(app, AudioService.class));
        // The PLAY request names the playlist id while the current list has no tracks yet. The
        // final assertion shows the expanded list reaches this waiting service.
        service.onStartCommand(new Intent("com.dj.walker.hits.audio.action.PLAY")
                .putExtra("com.dj.walker.hits.extra.PLAYLIST_ID", "Audio546557/playlist_0"), 0, 1);
        // SAVE_AFTER_EXPANDING yields two broadcasts, and the expansion comes before the save.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand));
        List<String> songs = asList("Intro", "Groove", "Finale");
        assertEquals(songs, PlaylistManagerTest.titles(Audio546557_PlaylistManager.getCurrentPlaylist()));
        assertEquals(songs, PlaylistManagerTest.savedTitles(app, FILE));
        assertEquals(songs, PlaylistManagerTest.titles(service.getPlaylist()));
    }

    @Test
    public void aFileOlderThanThePositiveMaxAgeOrFromTheFutureIsStale() throws Exception {
        PlaylistManagerTest.saveList(app, FILE, 2 * DAY, "Old");
        // A file that is two days old exceeds the one-day max age, so it is reported as STALE and
        // not loaded.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(load(DAY)));
        // The same file loads through createLoadIntent, so that intent does not hold it to the
        // one-day limit.
        assertEquals(asList("PLAYLIST_LOADED"), send(Audio546557_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(asList("Old"), PlaylistManagerTest.titles(Audio546557_PlaylistManager.getCurrentPlaylist()));
        // A negative age writes a timestamp half a day ahead of now, and a future file is stale as
        // well.
        PlaylistManagerTest.saveList(app, FILE, -DAY / 2, "Future");
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), send(load(DAY)));
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // No file has been written in this test, so the load reports NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(DAY)));
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        // the manager's status stays LOADING when the file is no saved playlist
        assertEquals(asList("PLAYLIST_NOT_LOADED LOADING"), send(load(DAY)));
    }
}
