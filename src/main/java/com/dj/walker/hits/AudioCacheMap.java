/*
 * Holds a bounded map from audio URI to CacheItem, ordered by access and guarded by the instance
 * lock. The setters go through obtain, which creates a missing item and calls trim. trim evicts
 * the least recently used items that are not queued or downloading and deletes their files in the
 * background with FileDeleteTask. Status changes are worked out under the lock but reported to
 * statusListener only after the lock is released. The static cache directory stays empty until
 * init runs, and paths, filename clash checks and file deletion all depend on it.
 */
package com.dj.walker.hits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheMap class maps audio URIs to their cache items. The downloaded files of all maps
 * are kept in one cache directory, each under the filename stored in its item.
 *
 * A map holds at most the number of items it was created with. When a new item would exceed
 * that size, the least recently used items that are not queued or downloading are removed, and
 * their downloaded files deleted; the map listener is told of each deletion.
 *
 * The methods may be called from any thread. Status listeners are called on the calling thread.
 */
public class AudioCacheMap {

    /**
     * Listener told of the deletion of the files of items removed from the map.
     */
    public interface CacheMapListener {
        /**
         * Called by an audio cache map after it tried to delete the file of an item.
         *
         * @param key the key in the cache map for the item whose file was deleted
         * @param filename the path of the file of the item
         * @param success true, if the file was deleted, false, if it could not be deleted
         */
        void onFileDeleteResult(String key, String filename, boolean success);
    }

    /**
     * A map that holds no item: its size is 0, so anything put into it is removed at once.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /** version of the JSON form written by toJson */
    private static final int JSON_VERSION = 1;

    /** name of the cache directory within the application's files directory */
    private static final String CACHE_DIRECTORY_NAME = "audio_cache";

    /** longest filename generated for a download */
    private static final int MAX_FILENAME_LENGTH = 100;

    /** absolute path of the cache directory, set by init */
    private static volatile String cacheDirectory = "";

    /** told of the results of deleting the files of removed items; transient */
    volatile CacheMapListener mapListener;
    /** told of the status changes of the items; transient */
    volatile AudioCacheApi.StatusListener statusListener;

    /** the most items the map holds */
    private final int size;
    /** the items in order of their last use, least recently used first */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Creates an empty map.
     *
     * @param size the most items the map holds
     * @param listener the listener told of the deletion of the files of removed items, or null
     */
    public AudioCacheMap(int size, CacheMapListener listener) {
        this.size = size;
        this.mapListener = listener;
    }

    /**
     * Sets the directory the audio files are downloaded to: the cache directory within the
     * application's files directory; and sets up the {@link NetworkPolicy} with the context.
     *
     * @param context any context of the application
     */
    static void init(Context context) {
        // NetworkPolicy is set up even when getFilesDir returns null; in that case the directory
        // keeps its previous value.
        NetworkPolicy.init(context);
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            cacheDirectory = new File(filesDir, CACHE_DIRECTORY_NAME).getAbsolutePath();
        }
    }

    /**
     * @return the absolute path of the directory the audio files are downloaded to, or an empty
     * string until init is called
     */
    static String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * @return the absolute path of the directory the files of this map are downloaded to, or an
     * empty string if it is not known
     */
    public String getDirectory() {
        return getCacheDirectory();
    }

    public synchronized boolean containsKey(String key) {
        // Unlike get, containsKey does not count as a use, so it leaves the eviction order
        // unchanged.
        return key != null && items.containsKey(key);
    }

    /**
     * @param key the key to look up
     * @return a copy of the item of the key, or an empty item if the map has none
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as a use and moves the key to the most recently used end. Changes made to the
        // returned copy are not written back.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * @param key the key to look up
     * @return the state of the item of the key, NONE if the map has none
     */
    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * @param key the key to look up
     * @return true if the file of the item of the key has been downloaded
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * @param key the key to look up
     * @return the filename of the item of the key within the cache directory, or an empty string
     */
    public synchronized String getFilename(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.filename != null) ? item.filename : "";
    }

    /**
     * @param key the key to look up
     * @return the absolute path of the file of the item of the key, or an empty string if the
     * item has no filename or the cache directory is not known
     */
    public String getPath(String key) {
        String filename = getFilename(key);
        String directory = getDirectory();
        // For example, directory D and filename song.mp3 give D/song.mp3. Before init, or for an
        // item without a filename, the result is an empty string.
        if (filename.length() == 0 || directory.length() == 0) {
            return "";
        }
        return new File(directory, filename).getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // An empty key or a null status is ignored, so no item is created for it.
        if (key == null || key.length() == 0 || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            // obtain may create the item with state NONE and may trim other items, which can
            // delete their files.
            CacheItem item = obtain(key);
            changed = (item.state != status);
            item.state = status;
        }
        // The listener runs outside the lock, so it can call back into the map. Setting the same
        // status twice notifies only once.
        if (changed) {
            notifyStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (key == null || key.length() == 0 || status == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // Progress is always written, but only a change of status is reported.
            item.progress = progress;
            changed = (item.state != status);
            item.state = status;
        }
        if (changed) {
            notifyStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null && key.length() > 0) {
            // Progress changes are never reported to the listener.
            obtain(key).progress = progress;
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null && key.length() > 0) {
            obtain(key).downloaded = downloaded;
        }
    }

    public synchronized void setFilename(String key, String filename) {
        if (key != null && key.length() > 0) {
            // A null filename is stored as empty, which getPath treats as having no file.
            obtain(key).filename = (filename != null) ? filename : "";
        }
    }

    /**
     * Makes up a filename for the download of the given URI from the last segment of its path.
     * The name is used by no other item of the map and by no file in the cache directory;
     * otherwise a number is added to it.
     *
     * @param key the URI to download
     * @return a filename within the cache directory
     */
    public synchronized String generateFilename(String key) {
        String name = (key != null) ? key : "";
        // drop the query and fragment, then keep the last path segment
        int cut = name.indexOf('?');
        // For example, a/b/My Song.mp3?x=1#t first loses ?x=1#t, and then the last segment My
        // Song.mp3 is kept.
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        // lastIndexOf gives -1 when there is no slash, so adding 1 keeps the whole name.
        name = name.substring(name.lastIndexOf('/') + 1);

        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only ASCII letters, digits, dot, dash and underscore are kept; every other char
            // becomes one underscore, so My Song.mp3 becomes My_Song.mp3.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        // no hidden files
        while (sb.length() > 0 && sb.charAt(0) == '.') {
            sb.deleteCharAt(0);
        }
        name = sb.toString();

        String stem = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // The name is split at the last dot: archive.tar.mp3 gives the stem archive.tar and the
        // extension .mp3.
        if (dot > 0) {
            stem = name.substring(0, dot);
            extension = name.substring(dot);
        }
        // An extension longer than 10 chars, counting the dot, is kept as part of the stem.
        if (extension.length() > 10) {
            extension = "";
            stem = name;
        }
        // A key that ends in a slash, or a name made only of dots, gets the stem audio; for
        // example, a/b/ gives audio.
        if (stem.length() == 0) {
            stem = "audio";
        }
        // The stem is cut so that stem plus extension is at most 100 chars; a 120-char stem with
        // .mp3 is cut to 96.
        if (stem.length() + extension.length() > MAX_FILENAME_LENGTH) {
            stem = stem.substring(0, MAX_FILENAME_LENGTH - extension.length());
        }

        String directory = getDirectory();
        String candidate = stem + extension;
        int n = 1;
        // Tries song.mp3, then song-1.mp3, song-2.mp3 and so on. A file on disk counts as a clash
        // even when it is this key's own file. The name is returned but not stored, so the caller
        // must record it with setFilename.
        while (isFilenameTaken(candidate, key, directory)) {
            candidate = stem + "-" + n + extension;
            n++;
        }
        return candidate;
    }

    /**
     * Adds the items of the given map whose keys this map does not hold.
     *
     * @param other the map whose items are added
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // copy the other map first, so that the two maps are never locked together
        Map<String, CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Keys already in this map win, and the other map's item for the same key is
                // dropped.
                if (!items.containsKey(entry.getKey())) {
                    // New keys are appended as the most recently used, so trim evicts this map's
                    // older items first. For example, with size 3, a and b here and c and d merged
                    // in, a is dropped unless it is queued or downloading.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * @return the map in JSON form, as read by fromJson
     * @throws JSONException if an item cannot be put in JSON form
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating entrySet does not count as a use. Items are written least recently used first,
        // and fromJson puts them back in that order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("filename", (item.filename != null) ? item.filename : "");
            json.put("downloaded", item.downloaded);
            // valueOf reads this name back, so a renamed CacheState constant makes saved items of
            // that state load as NONE.
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        JSONObject json = new JSONObject();
        json.put("version", JSON_VERSION);
        json.put("items", array);
        return json;
    }

    /**
     * Creates a map from its JSON form, as written by toJson.
     *
     * @param json the map in JSON form
     * @param size the most items the map holds
     * @return the new map, without listeners
     * @throws JSONException if the JSON form is not that of a map
     */
    static AudioCacheMap fromJson(JSONObject json, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        // A missing items array or key throws JSONException, while the other fields fall back to
        // defaults.
        JSONArray array = json.getJSONArray("items");
        synchronized (map) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.getJSONObject(i);
                String key = itemJson.getString("key");
                // Empty keys are skipped, as the setters also ignore them.
                if (key.length() == 0) {
                    continue;
                }
                CacheItem item = new CacheItem();
                item.filename = itemJson.optString("filename", "");
                item.downloaded = itemJson.optBoolean("downloaded", false);
                item.progress = itemJson.optInt("progress", 0);
                try {
                    item.state = CacheItem.CacheState.valueOf(itemJson.optString("state", CacheItem.CacheState.NONE.name()));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                // A download that was running when the map was saved did not finish in this
                // process: it waits to be started again.
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                // For a duplicate key, the later entry replaces the earlier one and moves to the
                // end.
                map.items.put(key, item);
            }
            // Trimmed to the given size, which may be smaller than the saved map. Results of any
            // deletions started here reach no listener, because the new map has none yet.
            map.trim();
        }
        return map;
    }

    // INTERNAL METHODS

    /**
     * @return copies of the items, in the order of the map
     */
    private synchronized Map<String, CacheItem> copyItems() {
        // A plain insertion-ordered map, so reading the copy in merge does not reorder it, and it
        // keeps the source's least-recently-used-first order.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * Gets the item of the key, adding a new one if the map has none. Must be called while
     * holding the lock of the map.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new item is last, so it is the last candidate for eviction. With size 0, though,
            // trim removes it too, and the caller then writes to an item that is no longer in the
            // map.
            trim();
        }
        return item;
    }

    /**
     * Removes the least recently used items that are not queued or downloading while the map
     * holds more items than its size, and deletes their downloaded files. Must be called while
     * holding the lock of the map.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the least recently used item. For example, with size 2 and items a (QUEUED),
        // b and c, a is skipped and b removed, leaving a and c. If every item is queued or
        // downloading, the map stays over its size.
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING) {
                continue;
            }
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the map during iteration would cause.
            it.remove();
            if (item.downloaded && item.filename != null && item.filename.length() > 0) {
                String directory = getDirectory();
                // Before init the directory is empty, so the item is dropped but its file is not
                // deleted.
                if (directory.length() > 0) {
                    deleteFile(entry.getKey(), new File(directory, item.filename).getAbsolutePath());
                }
            }
        }
    }

    /**
     * Deletes the file of a removed item in the background and tells the map listener.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onDeleteResult(boolean deleted) {
                // mapListener is read when the result arrives, not when the task starts, so a
                // listener set in between still hears about it.
                CacheMapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * @return true if another item of the map uses the filename, or a file with that name is in
     * the directory
     */
    private boolean isFilenameTaken(String filename, String key, String directory) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Called under the map lock from generateFilename. The item of key itself is excluded,
            // and items whose filename is null never match.
            if (!entry.getKey().equals(key) && filename.equals(entry.getValue().filename)) {
                return true;
            }
        }
        // Without a known directory, only the map's own items are checked.
        return directory.length() > 0 && new File(directory, filename).exists();
    }

    private void notifyStatusChanged(String key, CacheItem.CacheState status) {
        // Read once into a local, so the null check and the call see the same listener even if
        // another thread changes the field.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

}
