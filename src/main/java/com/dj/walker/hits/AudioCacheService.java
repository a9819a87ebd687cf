package com.dj.walker.hits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheService class corresponds to the AudioCache service interface.
 * @see AudioCacheApi
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // STATIC FIELDS

    /** static "namespace" for shared preferences */
    private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
    /** prefix for the key used to store "not found" markers in prefs */
    private static final String PREF_KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Custom notification id for notifications from this class, specifically regarding
     * downloads.
     */
    private static final int AUDIO_CACHE_DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Default size of a newly created audio cache map.
     */
    private static final int DEFAULT_AUDIO_CACHE_SIZE = 1024;

    /**
     * In memory registry of audio cache maps, keyed by filename. A cache map can be
     * removed from this registry via putCacheMap with null value.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // STATIC METHODS

    /**
     * @return the default audio cache size
     */
    static int getDefaultCacheSize() {
        return DEFAULT_AUDIO_CACHE_SIZE;
    }

    /**
     * Adds an audio cache map to the registry with the given filename
     * to be associated with it. Replaces any existing audio cache map with
     * the same filename. Removes the map with the same filename
     * if passed a null value.
     *
     * @param filename the filename associated with the audio cache map
     * @param map reference to the audio cache map to be associated with filename
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                // The registry is static, so it outlives any single service instance within the
                // process.
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    // ConcurrentHashMap rejects null keys and values. The checks above turn a null
                    // map into a removal and ignore null or empty filenames.
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Gets the audio cache map associated with the given filename in the service registry.
     * Returns null if no map is present in the registry matching the filename.
     * @param filename
     * @return the audio cache map associated with the given filename, or null if none found
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null before the first putCacheMap call, and for null or empty filenames.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Marks the cache with the given filename, so that no further attempts to merge
     * and delete it shall be made, as it has previously been merged and deleted
     * or was absent.
     *
     * @param context the context to use
     * @param filename the name of the file to mark as "not found"
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The marker key is the prefix followed by the filename. For example, "a.cache" is
            // stored as "notfound_a.cache".
            SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_KEY_NOT_FOUND_PREFIX + filename, true);
                    // apply writes to disk asynchronously, but the in-memory preferences change at
                    // once, so isMarkedNotFound sees the mark immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Determine if the given filename has been registered as "not found" via
     * markNotFound, which indicates that the file has been merged and deleted
     * once or was never present in the first place.
     *
     * @param context the context to use
     * @param filename the file name to check against the "not found" registry
     * @return true if the filename previously marked as "not found" via
     * markNotFound; false, if not
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
            if (prefs != null) {
                // Files that were never marked count as found.
                return prefs.getBoolean(PREF_KEY_NOT_FOUND_PREFIX + filename, false);
            }
        }
        return false;
    }

    // BROADCAST RECEIVERS

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles events from the FileDownloader service comprising downloading,
         * progress, download completion, cancelled and error broadcasts.
         *
         * Events are handled when they belong to the current cache file or when the
         * current cache map contains the downloaded URI. The item's status is updated
         * and the client is notified via broadcasts. When a download of the current
         * cache or a pending download ends, the number of active downloads is
         * decremented, and when none remain, changes are saved and the foreground
         * state is left.
         *
         * A completed download belonging to another cache file is handed to the
         * AudioCacheUpdater service so that the other cache file is updated.
         *
         * @param context  The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dj.walker.hits.extra.AUDIO_CACHE_FILENAME");
            // An event is handled when it is tagged with the current cache filename. Without the
            // tag, it is handled only if the current map already holds the key.
            boolean filenameMatches = (filename != null && filename.equals(currentFileName));
            if ("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
                // currentCacheMap is dereferenced without a null check. onDestroy unregisters this
                // receiver before it sets the map to null, so no event reaches a null map.
                if (key != null && key.length() > 0 && (filenameMatches || currentCacheMap.containsKey(key))) {
                    String path = intent.getStringExtra("com.dj.walker.hits.extra.TO_PATH");
                    // Update current download state in cache
                    currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                    // Add download to pending downloads
                    addPendingDownload(key);

                    // Broadcast that any registered receiver may receive the event
                    Intent dIntent = new Intent();
                    dIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.DOWNLOADING");
                    dIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    dIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", key);
                    dIntent.putExtra("com.dj.walker.hits.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(dIntent);
                }
            }
            if ("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatches || currentCacheMap.containsKey(key)) {
                        String path = intent.getStringExtra("com.dj.walker.hits.extra.TO_PATH");
                        // Update current download state in cache
                        currentCacheMap.setDownloaded(key, true);
                        currentCacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dj.walker.hits.extra.AUTOPLAY", false)) {
                            // Send autoplay intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Events for the current cache always end one counted download. Events for
                        // other caches count only if their key was pending.
                        boolean finished = filenameMatches;
                        if (!finished) {
                            // If matches any pending download, another type of work is finished
                            finished = isPending(key);
                        }
                        // The pending entry is removed whether or not the download counted as
                        // finished. The set is dropped back to null when empty, so null means "no
                        // pending downloads".
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (finished) {
                            activeDownloads--;
                            // The count is clamped at 0 so that stray end events cannot drive it
                            // negative. The map is saved, and the foreground notification removed,
                            // only when the last download ends.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // this should only be done when no more downloads
                                stopForeground(true);
                            }
                        }
                    }
                    // This is not an else branch. A download tagged with another cache file can
                    // update the current map above and also be forwarded here, so that the cache
                    // it was started for records it too.
                    if (!filenameMatches) {
                        // Download belongs to another cache file, so have that cache updated
                        String path = intent.getStringExtra("com.dj.walker.hits.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the other cache is not
                        // updated.
                        if (filename != null && key != null && path != null && filename.length() > 0 && key.length() > 0 && path.length() > 0) {
                            Intent uIntent = new Intent("com.dj.walker.hits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy extras supplied by caller
                            if (intent != null) {
                                // The caller's extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT when present. The three putExtra calls that
                                // follow then override any same-named values.
                                uIntent.putExtras(intent.getExtras());
                            }
                            // make sure this information is set for the update
                            uIntent.putExtra("com.dj.walker.hits.extra.AUDIO_CACHE_FILENAME", filename);
                            uIntent.putExtra("com.dj.walker.hits.extra.KEY", key);
                            uIntent.putExtra("com.dj.walker.hits.extra.PATH", path);
                            // On Android 8 and later, a service started this way must call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, uIntent);
                        }
                    }
                }
            }
            else if ("com.dj.walker.hits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Provide a progress bar in status bar notification (include current key)
                String key = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatches || currentCacheMap.containsKey(key))) {
                    // Both extras default to 0 when absent. They are passed to setProgress as int,
                    // so they stay exact only up to 2,147,483,647 bytes.
                    long bytes = intent.getLongExtra("com.dj.walker.hits.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dj.walker.hits.extra.TOTAL_BYTES", 0L);
                    String downloadPath = intent.getStringExtra("com.dj.walker.hits.extra.TO_PATH");

                    String showFilename = "";
                    if (downloadPath != null) {
                        showFilename = downloadPath;
                        // only show filename, not the path, in the notification
                        int idx = downloadPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = downloadPath.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            showFilename = downloadPath.substring(idx + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(showFilename)
                            .setProgress((int) totalBytes, (int) bytes, false)
                            .build();
                    // This uses the same id as the foreground notification, so the progress bar
                    // replaces the ongoing foreground notification.
                    notificationManager.notify(AUDIO_CACHE_DOWNLOAD_NOTIFICATION_ID, notification);
                }
            }
            else if ("com.dj.walker.hits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatches || currentCacheMap.containsKey(key))) {
                    // Update current download state in cache
                    currentCacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                    // Unlike DOWNLOADED, a cancelled or failed key is removed from the pending set
                    // only when it counted as finished.
                    boolean finished = filenameMatches;
                    if (!finished) {
                        // If matches any pending download, another type of work is finished
                        finished = isPending(key);
                    }
                    if (finished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // this should only be done when no more downloads
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dj.walker.hits.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
                if (key != null && key.length() > 0 && (filenameMatches || currentCacheMap.containsKey(key))) {
                    // Update current download state in cache
                    currentCacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                    // A non-empty message from FileDownloader is forwarded in the FILE extra.
                    // Otherwise a generic error is sent.
                    String errorMessage = intent.getStringExtra("com.dj.walker.hits.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent eIntent = new Intent();
                        eIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.ERROR");
                        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eIntent.putExtra("com.dj.walker.hits.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(eIntent);
                    } else {
                        broadcastGenericError();
                    }
                    boolean finished = filenameMatches;
                    if (!finished) {
                        // If matches any pending download, another type of work is finished
                        finished = isPending(key);
                    }
                    if (finished) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // this should only be done when no more downloads
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Tracks the end of a save started by startSaving. When the save ends in any way, a load
     * deferred in nextFileName may run.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Handles events from the AudioCacheSaver service comprising saved,
         * cancelled and error broadcasts.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.walker.hits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // notify client of completion of saving audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                // Only the save currently in progress is handled. Results for any other filename
                // are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime advances only on success, to the time the save started, so a
                    // change made while it ran is saved next time. After a cancel or an error,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = savingStartTime;
                    Intent nIntent = new Intent();
                    nIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.SAVED");
                    nIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(nIntent);
                    // savingFileName is cleared before the deferred load, and this also lets
                    // startSaving accept the same filename again.
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.dj.walker.hits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // notify client of cancellation of saving audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            else if ("com.dj.walker.hits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // notify client of error saving audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastGenericError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadCache(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles both normal loads of the current cache and merge-and-delete loads started by
     * mergeAndDeleteCache. The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles events from the AudioCacheLoader service comprising loaded,
         * file not found, cancelled and error broadcasts.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.walker.hits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // notify client of completion of loading audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", false)) {
                        // load, merge, and delete cache map
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            String otherFilename = filename;
                            // The loaded map is looked up in the registry by filename. If no map
                            // is registered, the event is ignored and the file is not marked.
                            AudioCacheMap otherCacheMap = getCacheMap(otherFilename);
                            if (otherCacheMap != null) {
                                if (otherCacheMap != null) {
                                    // The loaded map gets this service's listeners before it
                                    // becomes current, so its status changes are broadcast and its
                                    // file deletions reported.
                                    otherCacheMap.mapListener = mapListener;
                                    otherCacheMap.statusListener = itemListener;
                                    if (otherCacheMap != currentCacheMap && currentCacheMap != null) {
                                        // add current cache map items not in other cache map
                                        otherCacheMap.merge(currentCacheMap);
                                    }
                                    // The loaded map takes over as the current map and is
                                    // registered under the current filename, so the next save
                                    // writes the merged content to the current cache file.
                                    currentCacheMap = otherCacheMap;
                                    // register merged cache map
                                    putCacheMap(currentFileName, currentCacheMap);
                                }

                                // delete the file for the cache
                                String absFilename = getFileStreamPath(otherFilename).getAbsolutePath();
                                File f = new File(absFilename);
                                if (f != null && f.exists()) {
                                    // Deletion runs asynchronously and its result is ignored. The
                                    // marking and unregistering below happen whether or not the
                                    // file is really deleted.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // do nothing
                                        }
                                    });
                                    task.execute(absFilename);
                                }
                                // mark the merged cache so that it is not loaded, merged
                                // and deleted again
                                markNotFound(AudioCacheService.this, filename);
                                // remove from registry
                                putCacheMap(filename, null);
                                // Bumping the change time makes hasUnsavedChanges true, so the
                                // merged map is persisted at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // update in memory copy of cache map
                        switchCache(filename, true);
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // This is cleared only after switchCache. If the registry has no map and
                        // switchCache calls loadCache, the guard there blocks a second load of the
                        // same file.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dj.walker.hits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // notify client of cancellation loading audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.dj.walker.hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // mark file as not found to suppress repeat loading attempts
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                // A missing file during merge-and-delete is marked, so later calls skip it. This
                // does nothing when filename is null or empty.
                if (intent.getBooleanExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
            else if ("com.dj.walker.hits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // notify client of problem during loading of audio cache map
                String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
                // Merge errors are neither reported nor marked, so a later mergeAndDeleteCache
                // call retries the file.
                if (!intent.getBooleanExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging and deleting are not reported
                    if (filename != null && filename.equals(loadingFileName)) {
                        // broadcast a generic error message
                        broadcastGenericError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Handles events from the AudioCacheUpdater service comprising saved,
         * cancelled and error broadcasts.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dj.walker.hits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // notify client of completion of updating audio cache map
                String key = intent.getStringExtra("com.dj.walker.hits.extra.KEY");
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.dj.walker.hits.extra.PATH");
                    if (intent.getBooleanExtra("com.dj.walker.hits.extra.AUTOPLAY", false)) {
                        // Send autoplay intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Only a pending key ends a counted download. Otherwise the client is just
                    // told that the file is downloaded.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // The client is notified before the count drops, in the same order as the
                        // FileDownloader handler.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // this should only be done when no more downloads
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }

                }
            }
            else if ("com.dj.walker.hits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // finish the pending download when updating was cancelled
                String key = intent.getStringExtra("com.dj.walker.hits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // this should only be done when no more downloads
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dj.walker.hits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // finish the pending download when updating failed
                String key = intent.getStringExtra("com.dj.walker.hits.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // this should only be done when no more downloads
                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }

    // FIELDS

    /** filename associated with current in memory cache */
    private String currentFileName = "";
    /**
     * filename associated with currently saving cache, empty string if no save
     * in progress
     */
    private String savingFileName;
    /** filename associated with currently loading cache,
     * empty string if no cache loading in progress */
    private String loadingFileName;
    /** filename of cache that should be loaded once the current save has ended */
    private String nextFileName = "";

    /**
     * relays the results of deleting cached files as broadcasts
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        /**
         * Called by an audio cache map after it tried to delete the file of an item.
         *
         * @param key the key in the cache map for the item whose file was deleted
         * @param filename the filename of the key in the cache
         * @param success true, if the file was deleted, false, if it could not be deleted
         */
        @Override
        public void onFileDeleteResult(final String key, final String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            }
            else {
                // The failure message is formatted from a string resource with the item's
                // filename.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /** in memory cache of audio file */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(DEFAULT_AUDIO_CACHE_SIZE, mapListener);

    /**
     * records the time of any item status change, broadcasts it and relays it
     * to the externally set listener
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        /**
         * Called by an audio item when its status changes.
         *
         * @param key the key in the cache map for the item that changed status
         * @param status the new status of the item
         */
        @Override
        public void onStatusChanged(final String key, CacheItem.CacheState status) {
            // Any status change marks the current map as changed, so hasUnsavedChanges becomes
            // true and the next saveIfChanged saves it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dj.walker.hits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, not as the enum value itself.
            intent.putExtra("com.dj.walker.hits.extra.STATUS", status.name());
            intent.putExtra("com.dj.walker.hits.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            // The external listener is optional and is called after the local broadcast.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Time in milliseconds when the last change to the current audio cache map occurred.
     */
    private long lastChangeTime;
    /** Time in ms when cache map was last saved to disk */
    private long lastSaveTime;
    /** Time in ms when the save in progress was started */
    private long savingStartTime;

    /**
     * listener that is told of status changes within the current audio cache
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * The URIs of downloads that have been started and have not yet finished.
     */
    private Set<String> pendingDownloads;

    /**
     * Foreground service notification manager
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared. Values set on it, such as progress, stay
     * until a later caller overrides them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /** The number of downloads that keep the service in the foreground */
    private int activeDownloads;

    /**
     * A null receiver means it is not registered. onCreate registers only null receivers, and
     * onDestroy sets them back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * Notifies the client that a cache map has been loaded.
     *
     * @param filename the filename of the cache map loaded
     */
    final void broadcastLoaded(String filename) {
        Intent nIntent = new Intent();
        nIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.LOADED");
        nIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(nIntent);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastGenericError() {
        Intent nIntent = new Intent();
        nIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.ERROR");
        nIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nIntent.putExtra("com.dj.walker.hits.extra.FILE", "");

        broadcastManager.sendBroadcast(nIntent);
    }

    /**
     * Broadcasts an error with a message.
     *
     * @param key the audio cache map key the error relates to
     * @param message a detailed error message to display to user
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent nIntent = new Intent();
        nIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.ERROR");
        nIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nIntent.putExtra("com.dj.walker.hits.extra.ERROR_MESSAGE", message);
        nIntent.putExtra("com.dj.walker.hits.extra.FILE", key);

        broadcastManager.sendBroadcast(nIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent nIntent = new Intent();
        nIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.CANCELLED");
        nIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(nIntent);
    }

    /**
     * Send a message to the client that the requested audio file has been downloaded successfully.
     *
     * @param key the requested audio cache map key which has been downloaded successfully
     * @param path the path of the downloaded file
     */
    final void broadcastDownloaded(String key, String path) {
        Intent dIntent = new Intent();
        dIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.DOWNLOADED");
        dIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", key);
        dIntent.putExtra("com.dj.walker.hits.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(dIntent);
    }

    /**
     * Send a message to the client that the requested audio file has already been downloaded.
     *
     * @param key the requested audio cache map key which has been downloaded
     * @param path the path of the downloaded file
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent dIntent = new Intent();
        dIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.ALREADY_IN_CACHE");
        dIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", key);
        dIntent.putExtra("com.dj.walker.hits.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(dIntent);
    }

    /**
     * Send a message to the client that the requested audio file has been deleted successfully.
     *
     * @param key the audio cache map key whose file has been deleted
     * @param path the path of the deleted file
     */
    final void broadcastDeleted(String key, String path) {
        Intent dIntent = new Intent();
        dIntent.setAction("com.dj.walker.hits.AudioCache.broadcast.DELETED");
        dIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", key);
        dIntent.putExtra("com.dj.walker.hits.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(dIntent);
    }

    /**
     * Gets the notification builder used by this service so it can
     * be shared among methods.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate on Android 8 and later.
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Makes the cache with the given filename the current cache in memory.
     *
     * @param filename the filename of the cache
     * @param merge if true and if another cache is currently in memory, merge it
     *              into the registered map
     */
    private void switchCache(String filename, boolean merge) {
        // Without a registered map, an empty one is created and registered before the load starts,
        // so the filename has a map in the registry while its file loads.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            currentCacheMap.statusListener = itemListener;
            // register the new map for the filename
            AudioCacheService.putCacheMap(filename, currentCacheMap);
            // load the cache file
            loadCache(filename);
        }
        else {
            // set listener again: it is transient
            map.mapListener = mapListener;
            map.statusListener = itemListener;
            // Without the merge flag, the registered map simply replaces the one in memory, and
            // the items of the old map are not carried over.
            if (merge) {
                // if merging and a different map is in memory, merge difference in keys
                if (currentCacheMap != null && map != currentCacheMap) {
                    map.merge(currentCacheMap);
                }
            }
            currentCacheMap = map;
        }
        // The current filename is set in both branches, even while the file is still loading.
        currentFileName = filename;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCacheMap);
        }
    }

    /**
     * @return true if last change time is greater than last save time, implying there
     * are unsaved changes
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void startSaving(String filename, AudioCacheMap map) {
        // A save is not started for the file that is already being saved. That request is dropped,
        // not queued.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            // Start a Service to save the cache
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register this map so the saver can find it
            putCacheMap(filename, map);
            intent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
            // This is set before the saver starts, so its SAVED, CANCELLED or ERROR broadcast can
            // be matched.
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Loads an audio cache map from the given file.
     *
     * If the filename is different from the one that is currently being
     * loaded, AudioCacheLoader is started, loading the audio cache map from file.
     *
     * @param filename the filename of the cache file to load
     */
    final void loadCache(String filename) {
        // A request for the file that is already loading is ignored. An empty or null filename
        // starts nothing.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent lIntent = new Intent(this, AudioCacheLoader.class);
            lIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(lIntent);
            // A deferred load of this same file is now satisfied, so it is cleared.
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load the given cache so that it is merged into the
     * current cache and its file deleted, unless the cache was marked as not found
     * or is the current cache.
     *
     * @param filename the filename of the cache to load and merge
     */
    public final void mergeAndDeleteCache(String filename) {
        // filename must not be null, since length() is called on it directly.
        if (filename.length() > 0) {
            // The "not found" marker is checked first, so merged, deleted or absent files cost no
            // further loader start.
            boolean notfound = isMarkedNotFound(this, filename);
            if (!notfound) {
                if (!filename.equals(currentFileName)) {
                    if (!notfound) {
                        Intent lIntent = new Intent(this, AudioCacheLoader.class);
                        lIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
                        lIntent.putExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", true);
                        startService(lIntent);
                    }
                }
            }
        }
    }

    // OVERRIDDEN SERVICE METHODS

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set before any receiver is registered or any broadcast is sent, since all
        // of them go through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // the cache maps download to a directory within this application's files directory
        AudioCacheMap.init(this);

        // Get an instance of the Notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Android 8 and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);

            // The channel is hidden on the lock screen and shows no badge, lights or vibration,
            // since it only carries download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // attach the status listener to the current cache map
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.emptyMap) {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        currentCacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dj.walker.hits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dj.walker.hits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dj.walker.hits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.walker.hits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register receiver for events coming from the FileDownloader service
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.walker.hits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver for events coming from the AudioCacheSaver service
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFileName has no field initializer and is null until here. The equals
                // checks accept both null and "".
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.walker.hits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFileName is likewise null until set here.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.walker.hits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.walker.hits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before currentCacheMap is set to null below, so no late event
        // finds a null map.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save in case persist was not called but needed
        saveIfChanged();
        if (currentCacheMap != null) {
            // detach the listeners from the cache map
            currentCacheMap.statusListener = null;
            currentCacheMap.mapListener = null;
        }
        // The map is set to null only after the save, since startSaving needs it.
        currentCacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers must set an action, since the result of getAction is dereferenced directly.
        String action = intent.getAction();
        if (action.equals("com.dj.walker.hits.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.dj.walker.hits.AudioCache.action.SAVE_CACHE")) {
            // persist the in memory copy
            String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // default to current filename in memory
                if (currentFileName != null && currentFileName.length() > 0) {
                    // If neither the extra nor the current filename is set, filename stays null or
                    // empty, and startSaving ignores it.
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dj.walker.hits.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is set, the save is skipped unless a change happened after the
            // last successful save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.dj.walker.hits.AudioCache.action.LOAD_CACHE")) {
            // set in memory copy of cache to that of the one on disk
            String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // default to current filename in memory
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        }
        else if (action.equals("com.dj.walker.hits.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dj.walker.hits.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.dj.walker.hits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dj.walker.hits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT");
            download(uri, force, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dj.walker.hits.AudioCache.action.DELETE")) {
            // delete the downloaded file for the given URI
            String uri = intent.getStringExtra("com.dj.walker.hits.extra.FROM_URI");
            deleteDownload(uri);
        }

        // The system does not recreate the service after it is killed unless start requests are
        // pending.
        return START_NOT_STICKY;
    }

    // AUDIO CACHE PUBLIC INTERFACE

    /**
     * Gets the directory used to cache audio or video files for downloading URLs
     *
     * @return the directory used to cache audio or video files for downloading URLs or
     * an empty string, if there is no current cache map.
     */
    public final String getCacheDirectory() {
        String cacheDirectory = "";
        if (currentCacheMap != null) {
            cacheDirectory = currentCacheMap.getDirectory();
        }

        return cacheDirectory;
    }

    /**
     * Downloads the given URI to the file indicated within the cache, provided the
     * download is permitted by the current network policy.
     *
     * If a download of the URI is already pending, does nothing. If the item is already
     * downloaded and its file exists, and force is not set, the item is set to the ready
     * state and the client is told that it is already in the cache.
     *
     * Else the item to download is set to the queued state, and
     * the FileDownloader service is started to download the file.
     *
     * @param uri the URI to download to cache
     * @param force if true, downloads the item again even if it was downloaded
     * @param autoplay if true, audio should automatically play after the download completes
     *                 using the given autoplayIntent
     * @param autoplayIntent on completion of the download, the pending intent should be
     *                       used to autoplay the audio
     *
     * @return true if the URI is already pending or downloaded, or if the download has
     * been started; otherwise, false.
     */
    public final boolean download(final String uri, boolean force, final boolean autoplay, final PendingIntent autoplayIntent) {
        boolean status = false;

        // This check comes before the notification is shown, so a second request for a URI that is
        // still pending neither raises activeDownloads nor starts FileDownloader a second time.
        if (isPending(uri)) {
            // download has already been scheduled to execute
            status = true;
        }
        else {
            if (currentCacheMap != null && uri != null && uri.length() > 0) {
                if (!force && currentCacheMap.isDownloaded(uri)) {
                    String path = currentCacheMap.getPath(uri);
                    File file = new File(path);
                    // the file may have been deleted before the status was updated
                    if (file.exists()) {
                        status = true;

                        currentCacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                    }
                }
                // An item that is marked as downloaded but whose file is missing falls through to
                // here, so it is downloaded again when the network policy allows.
                if (!status && NetworkPolicy.isDownloadAllowed()) {
                    status = true;

                    // show foreground notification on download start, the filename is shown on progress
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    showForegroundNotification(notification);

                    currentCacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                    // Create the audio cache map directory, if it does not exist.
                    File cacheDir = new File(currentCacheMap.getDirectory());
                    cacheDir.mkdirs();

                    // The filename must be stored in the item before getPath is called below, so
                    // that TO_PATH points at the newly generated name.
                    String filename = currentCacheMap.generateFilename(uri);
                    currentCacheMap.setFilename(uri, filename);

                    Intent dIntent = new Intent(this, FileDownloader.class);
                    dIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", uri);
                    dIntent.putExtra("com.dj.walker.hits.extra.TO_PATH", currentCacheMap.getPath(uri));
                    dIntent.putExtra("com.dj.walker.hits.extra.ACCEPT_HEADER", "audio/*");
                    dIntent.putExtra("com.dj.walker.hits.extra.AUTOPLAY", autoplay);
                    // FileDownloader events carry this filename back. If another cache has become
                    // current by the time they arrive, filenameMatches is false, and a completed
                    // download is handed to AudioCacheUpdater for this file.
                    dIntent.putExtra("com.dj.walker.hits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    dIntent.putExtra("com.dj.walker.hits.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        dIntent.putExtra("com.dj.walker.hits.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    dIntent.putExtra("com.dj.walker.hits.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    dIntent.putStringArrayListExtra("com.dj.walker.hits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(dIntent);
                    // add to list of pending downloads
                    addPendingDownload(uri);
                }
            }
        }
        return status;
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    public final void setProgress(final String uri, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgressAndStatus(final String uri, int progress, CacheItem.CacheState status) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setStatus(final String uri, CacheItem.CacheState status) {
        if (currentCacheMap != null) {
            currentCacheMap.setStatus(uri, status);
        }
    }

    public final void setDownloaded(final String uri, boolean downloaded) {
        if (currentCacheMap != null) {
            currentCacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Makes the cache with the given filename the current cache. The first cache
     * chosen is merged with the map in memory; otherwise the current cache is
     * registered and saved before switching.
     *
     * @param filename the filename of the cache
     */
    public final void selectCache(String filename) {
        // filename must not be null, since length() is called on it directly.
        if (filename.length() > 0) {
            if (currentCacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // For the first selection, the map filled before any cache was chosen is merged
                // into the selected cache, since it has no file to be saved to.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before the switch.
                saveCurrentCache();
            }
            // This is also reached when currentCacheMap is null, and then it switches without
            // merging.
            switchCache(filename, false);
        }
    }

    /**
     * Cancels the download of the given URI if it is queued or downloading.
     */
    public final void cancelDownload(String uri) {
        if (currentCacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentCacheMap.getStatus(uri);
            // Only queued or running downloads are cancelled. The counted download ends when
            // FileDownloader broadcasts CANCELLED.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cIntent = new Intent("com.dj.walker.hits.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cIntent.putExtra("com.dj.walker.hits.extra.FROM_URI", uri);
                cIntent.putExtra("com.dj.walker.hits.extra.TIMESTAMP", System.currentTimeMillis());
                // The cancel request is tagged with the current cache filename, the same way
                // download() tags its request.
                cIntent.putExtra("com.dj.walker.hits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cIntent);
            }
        }
    }

    /**
     * Deletes the downloaded file of the given URI and resets the item to the ready state.
     *
     * @return true if the item was downloaded and deleting has been handled
     */
    public final boolean deleteDownload(final String uri) {
        // Deletion is gated by the same network policy check as downloading.
        if (currentCacheMap != null && uri != null && uri.length() > 0 && NetworkPolicy.isDownloadAllowed()
                && currentCacheMap.isDownloaded(uri)) {
            final String path = currentCacheMap.getPath(uri);
            final AudioCacheMap map = currentCacheMap;
            if (path != null && path.length() > 0) {
                // A file that is already missing is reset synchronously, with no DELETED
                // broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // This runs when the asynchronous delete finishes and resets
                                // the item in the map it was deleted from.
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    currentCacheMap.setDownloaded(uri, false);
                    currentCacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getItem(uri);
        }
        // Callers get CacheItem.empty() rather than null when there is no current map.
        return CacheItem.empty();
    }

    public final boolean containsKey(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.containsKey(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFilename(String uri) {
        if (currentCacheMap != null) {
            return currentCacheMap.getFilename(uri);
        }
        return "";
    }

    // INTERNAL METHODS

    final boolean isPending(String uri) {
        // This is null-safe for both the URI and the set, which is null whenever no downloads are
        // pending.
        return pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri);
    }

    /**
     * Adds a download to the list of pending downloads
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on first use, and the finishing branches set it back to null when
            // it becomes empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every call raises activeDownloads by one, and each one must be matched by exactly one
     * decrement in a finishing branch of the receivers. The service leaves the foreground only
     * when the count gets back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        // count the download and keep the service in the foreground while it runs
        activeDownloads++;

        // Calling startForeground again with the same id replaces the shown notification, so
        // repeated downloads share a single status bar entry.
        startForeground(AUDIO_CACHE_DOWNLOAD_NOTIFICATION_ID, notification);
    }

    private void saveCurrentCache() {
        // register the current map and save it
        putCacheMap(currentFileName, currentCacheMap);
        // The map is registered before saving, so it is found under currentFileName.
        saveCache(currentFileName);
    }

    /**
     * Starts an AudioCacheSaver to persist the current audio cache to the given file.
     *
     * @param filename the name of the file to persist with data from the cache
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCacheMap);
    }

}
