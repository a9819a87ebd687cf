/*
 * Checks the context menu's Track info flow on Robolectric screens. Each test long-presses a
 * playlist row, picks Track info and first sees the progress dialog, because the background
 * fetches sit in a list instead of running. The test then runs them through fetched() and reads
 * the dialog shown afterwards. The stations come from a LocalServer and the asset tags from the
 * shadow metadata retriever, and both are set up before the screen launches.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's Track info: a progress dialog while the info is fetched, then the info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** The fetches started, held until the test runs them. */
    private final List<Runnable> fetches = new ArrayList<>();

    @Before
    public void holdFetches() {
        // Background task work is only added to the list, so the progress dialog stays up until
        // fetched() runs it; this is set before every test, so each test starts with an empty
        // queue.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
    }

    /** Long-presses a row, chooses Track info and returns the texts of the dialog then shown. */
    private static String trackInfo(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press only posts the menu, so the main looper must run before the latest dialog
        // is the context menu.
        shadowOf(getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is checked to be Track info, so that clickOnItem(0) below is known to choose it.
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        return texts();
    }

    /** Runs the held fetches and returns the texts of the dialog then shown. */
    private String fetched() {
        // This is a while loop and not a for-each, so fetches queued while another one runs are
        // also run, in the order they were started.
        while (!fetches.isEmpty())
            fetches.remove(0).run();
        // The results are delivered on the main looper, so it must idle before the info dialog
        // exists.
        shadowOf(getMainLooper()).idle();
        return texts();
    }

    private static String texts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed or cancelled is still the latest one, so the "(closed)" line
        // tells it apart from a dialog that is showing.
        StringBuilder out = new StringBuilder(dialog.isShowing() ? "" : "(closed)\n");
        StartScreen.collectTexts(dialog.getWindow().getDecorView(), out, "");
        return out.toString();
    }

    /** The stations' server as shipped (localhost:8000): the station list and the status page. */
    private static LocalServer radio(String statusPage) throws IOException {
        return LocalServer.stationList().serve("/7.html", "text/html", statusPage);
    }

    private static AudioItem item(Activity screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The data source the asset task hands the shadow retriever, named by the asset's offset. */
    private static DataSource asset(String name) throws IOException {
        // This sets a global transform that names a descriptor by its offset only, so the test and
        // the app's asset task, which open the same asset, get the same key, and the metadata
        // registered here is the metadata the retriever returns.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void streamShowsItsServersStatusPage() throws Exception {
        // The page's fields, as the expected text shows: 12 listeners, 1 for online, peak 40, max
        // 100, 9 unique, 128 kbps, then the rest of the line as the title, which keeps its comma
        // and has &amp; unescaped to &.
        try (LocalServer server = radio("<HTML><BODY>12,1,40,100,9,128,Song, Part 2 &amp; More</BODY></HTML>")) {
            Activity screen = StartScreen.launch("Audio546563").get();
            assertEquals("Getting track info…\n", trackInfo(screen, 0));
            assertEquals("Track info\nStation One\n\nSong, Part 2 & More\nStream status\nStream is online\n"
                    + "Listeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps\n"
                    + "Description\nHits all day\nOK\n", fetched());
        }
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        DataSource intro = asset("walker_intro.wav");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Walker");
        ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Activity screen = StartScreen.launch("Audio546557").get();
        assertEquals("Getting track info…\n", trackInfo(screen, 0));
        assertEquals("Track info\nIntro\nArtist\nDJ Walker\nYear\n2016\nDescription\nThe opening song\nOK\n", fetched());
    }

    @Test
    public void fileShowsItsTags() throws Exception {
        try (LocalServer server = radio("")) {
            Activity screen = StartScreen.launch("Audio546563").get();
            // No screen ships a file track: the second row becomes one.
            AudioItem file = item(screen, 1);
            // Making the row a remote file makes the app read the tags from its URL, so the
            // metadata below is registered under that same URL.
            file.trackType = AudioItem.TrackType.REMOTE_FILE;
            file.url = "http://localhost:8000/talk.mp3";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
            assertEquals("Getting track info…\n", trackInfo(screen, 1));
            assertEquals("Track info\nStation Two\nAlbum\nTalks\nDescription\nTalk and music\nOK\n", fetched());
        }
    }

    @Test
    public void anUnparsableStatusPageStillOpensTheDialogAndIsNotAskedForAgain() throws Exception {
        try (LocalServer server = radio("<html><body>busy</body></html>")) {
            Activity screen = StartScreen.launch("Audio546563").get();
            String one = "Track info\nStation One\nDescription\nHits all day\nOK\n";
            assertEquals("Getting track info…\n", trackInfo(screen, 0));
            assertEquals(one, fetched());
            // The second request opens the info dialog at once, with no progress dialog, because
            // the result for the unparsable page was kept.
            assertEquals(one, trackInfo(screen, 0));
        }
    }

    @Test
    public void anUnreachableServerStillOpensTheDialogAndIsAskedAgain() throws Exception {
        try (LocalServer server = radio("")) {
            Activity screen = StartScreen.launch("Audio546563").get();
            // Binding port 0 and then closing the server gives a URL where nothing listens, so the
            // fetch fails.
            LocalServer gone = new LocalServer(0);
            gone.close();
            item(screen, 1).url = gone.url("/station2");
            assertEquals("Getting track info…\n", trackInfo(screen, 1));
            assertEquals("Track info\nStation Two\nDescription\nTalk and music\nOK\n", fetched());
            // The progress dialog appears again, because a failed fetch is not kept.
            assertEquals("Getting track info…\n", trackInfo(screen, 1));
        }
    }

    @Test
    public void unreadableTagsOrAMissingAssetShowTitleAndDescription() throws Exception {
        // The retriever throws for this source, so the dialog shows no tags.
        ShadowMediaMetadataRetriever.addException(asset("walker_intro.wav"), new IllegalArgumentException());
        Activity screen = StartScreen.launch("Audio546557").get();
        assertEquals("Getting track info…\n", trackInfo(screen, 0));
        assertEquals("Track info\nIntro\nDescription\nThe opening song\nOK\n", fetched());
        item(screen, 1).url = "missing.wav";
        // A missing asset gives the info dialog straight from the menu, with no progress dialog in
        // between.
        assertEquals("Track info\nGroove\nDescription\nA song to move to\nOK\n", trackInfo(screen, 1));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Activity screen = StartScreen.launch("Audio546557").get();
        assertEquals("Getting track info…\n", trackInfo(screen, 0));
        ShadowDialog.getLatestDialog().cancel();
        // Running the fetches after the cancel opens no info dialog, so the cancelled progress
        // dialog is still the latest.
        assertEquals("(closed)\nGetting track info…\n", fetched());
    }
}
