/*
 * Drives AudioCacheService through started intents and through its bound methods, against an
 * HttpServer on a local port. The server returns a fixed song, a 404 for /missing paths and an
 * HTML type for .html paths. /slow paths stall until the test counts down release. Each test
 * records the Accept header of every request in accepts, and the cache and downloader broadcasts
 * in events. A test then checks item states, cache files and foreground state after AppHost.pump
 * has run every queued job.
 */
package com.dj.walker.hits;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache's jobs, driven by starting and binding AudioCacheService, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the app's actions and extras. The receiver strips it so events read as
     * "FileDownloader.PROGRESS".
     */
    private static final String P = "com.dj.walker.hits.";
    /**
     * Filled with a non-zero byte, so a file of zeros or a truncated file never equals SONG.
     */
    private static final byte[] SONG = new byte[40000];

    static {
        Arrays.fill(SONG, (byte) 7);
    }

    /**
     * The server handler runs on the server's own threads while the test reads this list, hence
     * the synchronized wrapper.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Touched only from receivers run on the main looper and from the test thread, which is also
     * that looper's thread under Robolectric.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * requested opens once /slow has sent its first 100 bytes. release lets the stalled handler
     * send the rest.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new AppHost();
        // deleted files are gone before the listener runs on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the path is checked, so requests that get a 404 are counted too.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full song, including for .html paths. Those are
            // rejected by their content type, not by their size.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (path.startsWith("/slow")) {
                    // a running download: the rest comes once the test lets it
                    out.write(SONG, 0, 100);
                    out.flush();
                    requested.countDown();
                    // Waits at most ten seconds, so a test that never releases still lets the
                    // server stop.
                    release.await(10, TimeUnit.SECONDS);
                    sent = 100;
                }
                out.write(SONG, sent, SONG.length - sent);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds all of its categories. Adding the default
        // category also lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().replace(P, "").replace("broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a handler still stalled on /slow before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        // Explicit intents only, since AppHost looks services up by component. The url travels in
        // the FROM_URI extra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private AudioCacheService started() {
        // The instance AppHost holds, which is the same one that received the started intents and
        // that bind() returns.
        return host.service(new Intent(app, AudioCacheService.class));
    }

    /** Binds the service as the screens' connections do. */
    private AudioCacheService bind() {
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Reaches the service through the LocalBinder's serviceReference, as the screens
                // do.
                bound[0] = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the queued onServiceConnected, which fills bound[0].
        shadowOf(getMainLooper()).idle();
        // Robolectric also lists the bind intent as started, but Android starts nothing on a bind
        shadowOf(app).getNextStartedService();
        return bound[0];
    }

    /** Hands the started intents to their services without waiting for the downloads. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // No looper is idled here, so the service records the job but nothing on its worker
            // runs until pump().
            host.service(intent).onStartCommand(intent, 0, 100);
        }
    }

    private static AudioCacheMap oldCache(String uri) {
        // One item, already downloaded as old.mp3, for the merge tests to bring in.
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFilename(uri, "old.mp3");
        map.setDownloaded(uri, true);
        map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    @Test
    public void downloadFetchesTheFileAndPlaysItAndASecondRequestFindsItCached() throws Exception {
        String url = url("/song.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.pump();
        AudioCacheService cache = started();
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.DOWNLOADED",
                "AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), events.stream().distinct().collect(Collectors.toList()));
        // The AUTOPLAY_INTENT was sent once the download finished.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        app.startService(cacheIntent("DOWNLOAD", url));
        host.pump();
        assertEquals(Arrays.asList("AudioCache.ALREADY_IN_CACHE"), events);
        // The cached file is reused: no second request reaches the server.
        assertEquals(1, accepts.size());
        // nothing is downloading, so the service is not left in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsFetched() {
        // Leaves no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD", url));
        host.pump();
        assertTrue(accepts.isEmpty());
        // Passes both when the url has no item and when its item is not downloaded.
        assertFalse(started().containsKey(url) && started().getItem(url).downloaded);
        // The service never went into the foreground.
        assertNull(shadowOf(started()).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsARunningAndAQueuedDownload() throws Exception {
        AudioCacheService cache = bind();
        String running = url("/slow.mp3");
        String queued = url("/song.mp3");
        cache.download(running);
        cache.download(queued);
        deliver();
        // Waits until the slow download is mid-transfer, so the first cancel hits a running job
        // and the second a queued one.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        deliver();
        // Lets the stalled response finish, so the cancelled worker is not left blocked on its
        // read.
        release.countDown();
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(running).state);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(queued).state);
        // The partial file of the running download was removed.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        // The queued download never sent its request.
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD", url));
        host.pump();
        File file = new File(started().getPath(url));
        assertTrue(file.exists());
        events.clear();
        app.startService(cacheIntent("DELETE", url));
        host.pump();
        assertFalse(file.exists());
        // After deletion the item remains, but as READY and not downloaded.
        assertEquals(CacheItem.CacheState.READY, started().getItem(url).state);
        assertFalse(started().getItem(url).downloaded);
        assertEquals(Arrays.asList("AudioCache.DELETED"), events);
    }

    @Test
    public void saveCacheAndLoadCacheWriteTheMapAndReadItBack() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("save.dat");
        String url = url("/song.mp3");
        cache.download(url);
        host.pump();
        cache.setProgress(url, 42);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.pump();
        // The saved file holds the value at the time of the SAVE_CACHE.
        assertEquals(42, AudioCacheLoader.read(app, "save.dat").getItem(url).progress);
        cache.setProgress(url, 7);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        host.pump();
        // LOAD_CACHE replaces the in-memory 7 with the 42 from the file.
        assertEquals(42, cache.getItem(url).progress);
        assertTrue(cache.getItem(url).downloaded);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveIfChanged() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("save.dat");
        String url = url("/song.mp3");
        cache.download(url);
        host.pump();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        deliver();
        // the saver has written the file; its SAVED broadcast waits on the main looper
        AudioCacheSaver saver = host.service(new Intent(app, AudioCacheSaver.class));
        // Runs only the saver's worker, so the file is written while the SAVED broadcast stays
        // queued on the main looper.
        shadowOf(ReflectionHelpers.<Looper>getField(saver, "mServiceLooper")).idle();
        // Moves the clock a second past the save, so the change below is not made in the same
        // instant as it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setStatus(url, CacheItem.CacheState.ERROR);
        host.pump();
        app.startService(save.putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.pump();
        // The ONLY_IF_CHANGED save still wrote, because the change came after the previous save.
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.read(app, "save.dat").getStatus(url));
    }

    @Test
    public void theScreensConnectionMergesTheirOldCacheIntoTheSharedOneAndDeletesIt() throws Exception {
        String url = url("/song.mp3");
        AudioCacheSaver.write(app, "Audio546557_cache.dat", oldCache(url));
        AudioCacheService cache = bind();
        cache.selectCache("audio_cache.dat");
        // Merges the old map into the selected cache, then deletes the old file.
        cache.mergeAndDeleteCache("Audio546557_cache.dat");
        host.pump();
        assertTrue(cache.getItem(url).downloaded);
        assertEquals("old.mp3", cache.getItem(url).filename);
        // The old cache file is deleted once merged.
        assertFalse(app.getFileStreamPath("Audio546557_cache.dat").exists());
    }

    @Test
    public void aDownloadFinishedAfterAnotherCacheWasSelectedIsRecordedInItsOwnCacheFile() throws Exception {
        AudioCacheService cache = bind();
        cache.selectCache("first.dat");
        String url = url("/song.mp3");
        cache.download(url);
        // Switches caches before the queued download runs.
        cache.selectCache("second.dat");
        host.pump();
        // The newly selected cache does not get the item.
        assertFalse(cache.containsKey(url));
        AudioCacheMap first = AudioCacheLoader.read(app, "first.dat");
        assertTrue(first.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(url));
        // The downloaded file is recorded in the first cache's map and exists on disk.
        assertTrue(new File(first.getPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aPendingDownloadIsNotStartedAgain() {
        AudioCacheService cache = bind();
        String url = url("/song.mp3");
        assertTrue(cache.download(url));
        // Both calls accept the request, but only one download is made.
        assertTrue(cache.download(url));
        host.pump();
        assertEquals(1, accepts.size());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void pagesAndMissingFilesEndInAnErrorWithoutAFile() {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        app.startService(cacheIntent("DOWNLOAD", page));
        app.startService(cacheIntent("DOWNLOAD", missing));
        host.pump();
        AudioCacheService cache = started();
        // The page fails by its text/html type, the missing file by its 404.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(missing).state);
        assertFalse(cache.isDownloaded(page) || cache.isDownloaded(missing));
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        // One ERROR broadcast per failed url.
        assertEquals(2, Collections.frequency(events, "AudioCache.ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletingAFileThatIsAlreadyGoneResetsTheItemWithoutADeletedBroadcast() {
        String url = url("/song.mp3");
        app.startService(cacheIntent("DOWNLOAD", url));
        host.pump();
        // Removes the file behind the cache's back.
        assertTrue(new File(started().getPath(url)).delete());
        app.startService(cacheIntent("DELETE", url));
        host.pump();
        assertEquals(CacheItem.CacheState.READY, started().getItem(url).state);
        assertFalse(started().isDownloaded(url));
        // No DELETED broadcast is sent, since no file was removed.
        assertFalse(events.contains("AudioCache.DELETED"));
    }

    @Test
    public void aCacheFileFoundMissingOnceIsNotMergedLater() throws Exception {
        AudioCacheService cache = bind();
        // The first merge finds no file.
        cache.mergeAndDeleteCache("gone.dat");
        host.pump();
        String url = url("/song.mp3");
        // Writes the file only after the first merge found it missing.
        AudioCacheSaver.write(app, "gone.dat", oldCache(url));
        cache.mergeAndDeleteCache("gone.dat");
        host.pump();
        // The later merge brings nothing in and leaves the file in place.
        assertFalse(cache.containsKey(url));
        assertTrue(app.getFileStreamPath("gone.dat").exists());
    }
}
