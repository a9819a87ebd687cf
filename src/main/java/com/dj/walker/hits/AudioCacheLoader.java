/*
 * A background service that loads one saved audio cache map per request and reports the outcome by
 * local broadcast. read collects the whole file into memory, parses it as UTF-8 JSON and builds a
 * map limited to the service's default size. onHandleIntent registers that map with
 * AudioCacheService under its filename and sends LOADED, FILE_NOT_FOUND or ERROR. onCreate sets up
 * AudioCacheMap beforehand, because maps need the cache directory to build paths and delete files.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The AudioCacheLoader service reads an audio cache map from its file in the application's
 * files directory and registers it with AudioCacheService under the filename.
 *
 * Started with the FILENAME extra, and MERGE_AND_DELETE when the map is to be merged into the
 * current one. It broadcasts LOADED, FILE_NOT_FOUND or ERROR locally, each with the FILENAME and
 * MERGE_AND_DELETE extras of the request.
 * @see AudioCacheService#loadCache(String)
 * @see AudioCacheService#mergeAndDeleteCache(String)
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads an audio cache map from its file in the application's files directory.
     *
     * @param context the context whose files directory holds the file
     * @param filename the name of the file
     * @return the map, without listeners and not registered
     * @throws FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read
     * @throws JSONException if the file does not hold a map
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = context.getFileStreamPath(filename);
        // Checked up front, so a missing file raises FileNotFoundException, which onHandleIntent
        // reports as FILE_NOT_FOUND rather than ERROR.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            // Reads in 8 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // Closed in finally, so a failed read does not leave the stream open.
            in.close();
        }
        // The whole file is decoded as UTF-8 before parsing; a truncated or non-JSON file throws
        // JSONException.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The default size is used here, so a saved map holding more items than that is trimmed
        // while loading.
        return AudioCacheMap.fromJson(json, AudioCacheService.getDefaultCacheSize());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the cache directory and the network policy before any intent is handled.
        AudioCacheMap.init(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, and then there is nothing to load.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", false);

        String result;
        // A missing or empty filename is reported as ERROR, and that filename value is echoed back
        // in the broadcast.
        if (filename == null || filename.length() == 0) {
            result = "com.dj.walker.hits.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                AudioCacheMap map = read(this, filename);
                // register the map so that AudioCacheService finds it under the filename
                AudioCacheService.putCacheMap(filename, map);
                result = "com.dj.walker.hits.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for the two cases to be told apart.
                result = "com.dj.walker.hits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "com.dj.walker.hits.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent bIntent = new Intent(result);
        // With the DEFAULT category added, only receivers whose filter also lists that category
        // match the broadcast.
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
        // Both request extras are echoed back, so the receiver can tell which load and which mode
        // this result answers.
        bIntent.putExtra("com.dj.walker.hits.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
