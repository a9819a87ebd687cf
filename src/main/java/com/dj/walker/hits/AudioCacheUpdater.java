/*
 * Records one finished download in a cache map file on a foreground worker thread, reusing
 * AudioCacheSaver's notification setup and its write method. The map comes from AudioCacheService
 * when one is registered under the filename; otherwise it comes from AudioCacheLoader, or it is a
 * new empty map. It is changed for a single key and then written back under WRITE_LOCK, so it
 * never interleaves with a saver writing a file.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The AudioCacheUpdater service records a download that finished for an audio cache file other
 * than the current one in that file.
 *
 * Started as a foreground service with the SET_DOWNLOADED action and the AUDIO_CACHE_FILENAME,
 * KEY and PATH extras. The map registered with AudioCacheService under the filename is updated,
 * or else the map read from the file (a new one if there is no file), and then written to the
 * file. It broadcasts SAVED or ERROR locally, with the extras of the request, so that AUTOPLAY and
 * AUTOPLAY_INTENT come back to the caller.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once for each service instance, before any queued intent reaches onHandleIntent,
        // where an AudioCacheMap may be read or built.
        AudioCacheMap.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService: each start must be answered by startForeground
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_update_notification, getString(R.string.audio_cache_updating));
        // The base class queues the intent for the worker thread only after the foreground
        // notification is up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.dj.walker.hits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dj.walker.hits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dj.walker.hits.extra.KEY");
        String path = intent.getStringExtra("com.dj.walker.hits.extra.PATH");

        String result = "com.dj.walker.hits.AudioCacheUpdater.broadcast.ERROR";
        // All three extras must be non-empty; otherwise nothing is read or written, and ERROR is
        // sent back.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A registered map is preferred over the file, so changes held only in memory are
                // part of what gets written.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a new map with the default cache size is started, so
                        // the first recorded download creates the file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // the downloaded file is in the cache directory shared by all cache maps
                map.setFilename(key, new File(path).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Any IOException or JSONException from the read, the write or the rename ends in
                // ERROR, with the map left as changed in memory.
                AudioCacheSaver.write(this, filename, map);
                result = "com.dj.walker.hits.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }

        Intent bIntent = new Intent(result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the whole extras bundle echoes every extra the caller set, not only the three
        // read above; getExtras is null only when the request carried none.
        if (intent.getExtras() != null) {
            bIntent.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
