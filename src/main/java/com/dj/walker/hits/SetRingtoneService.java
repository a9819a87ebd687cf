/*
 * Handles each request on the IntentService's worker thread, one at a time. onHandleIntent checks
 * the sound type and the item, opens the audio with openAudio, and writes it with saveToMediaStore
 * from Android 10 on or with saveToPublicDirectory before that. It then makes the returned uri the
 * default for the type. Both ways of saving take their columns from soundValues and their bytes
 * through copy. copy closes the output, while onHandleIntent closes the input. IOExceptions and
 * runtime failures are caught and reported through sendError, so they do not stop the service.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Sets an audio item as the default ringtone, notification sound or alarm sound. The item's audio
 * (an asset, or a file on a web server) is copied into the shared storage folder for that kind of
 * sound, added to the media store and made the default of its kind. The outcome goes out as a
 * local RINGTONE_SET or ERROR broadcast.
 * <p>
 * Setting the default needs the WRITE_SETTINGS access, and before Android 10 also
 * WRITE_EXTERNAL_STORAGE; the screens ask for both before they start the service.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /** the AudioItem to set */
    private static final String EXTRA_AUDIO_ITEM = "com.dj.walker.hits.SetRingtoneService.AUDIO_ITEM";
    /** the playlist's folder, which an asset's url is relative to; may be null or empty */
    private static final String EXTRA_AUDIO_FOLDER = "com.dj.walker.hits.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM */
    private static final String EXTRA_RINGTONE_TYPE = "com.dj.walker.hits.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "com.dj.walker.hits.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.dj.walker.hits.SetRingtoneService.ERROR";
    /** the reason of an ERROR broadcast, as text */
    private static final String EXTRA_ERROR_MESSAGE = "com.dj.walker.hits.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Used for both the connect and each read of a download from a web server; 30000 ms is 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final String DEFAULT_MIME_TYPE = "audio/mpeg";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives -1, which directoryFor maps to null, so the request ends with an
        // error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        // The type is checked first, so a bad type is reported even when the item is missing too.
        String directory = directoryFor(type);
        if (directory == null) {
            sendError("Unknown sound type " + type);
            return;
        }
        if (item == null || item.url == null || item.url.length() == 0) {
            sendError("No audio item to set");
            return;
        }

        try {
            // Taken before the audio is opened, so a url with no file name fails with
            // IllegalArgumentException before any connection or file is made.
            String fileName = fileNameOf(item.url);
            Uri uri;
            InputStream in = openAudio(item, folder);
            // The inner try closes the input even when saving throws; the outer catch then reports
            // the failure.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = saveToMediaStore(in, item, fileName, directory, type);
                } else {
                    uri = saveToPublicDirectory(in, item, fileName, directory, type);
                }
            } finally {
                in.close();
            }

            // Reached only after the file is fully written and, from Android 10 on, no longer
            // pending.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));

        } catch (IOException | RuntimeException e) {
            // RuntimeException covers the SecurityException thrown without WRITE_SETTINGS access
            // and the media store's refusals.
            Log.e(TAG, "Unable to set " + item.url + " as sound type " + type, e);
            // The exception's class and message become the error text sent to the screens.
            sendError(e.toString());
        }
    }

    /**
     * @return the shared storage folder for the sound type, or null for an unknown type
     */
    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;

        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;

        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;

        default:
            return null;
        }
    }

    /**
     * Opens the item's audio: an asset is looked up in the playlist's folder when one is set
     * (folder "audio" and url "a.mp3" open "audio/a.mp3"); any other item is read from its url.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            // An empty folder is treated like null, so the url itself is the asset path.
            String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        // Every url that is not an asset goes through URLConnection, so its scheme decides how it
        // is fetched; the caller closes the stream.
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Before Android 10: copies the audio into the public folder for the sound type and adds the
     * file to the media store.
     *
     * @return the file's media store uri
     */
    private Uri saveToPublicDirectory(InputStream in, AudioItem item, String fileName, String directory, int type)
            throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);

        File file = new File(dir, fileName);
        // copy closes the FileOutputStream; an existing file of the same name is overwritten.
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        ContentValues values = soundValues(item, fileName, type);
        values.put(MediaStore.MediaColumns.DATA, path);

        ContentResolver resolver = getContentResolver();
        // Chooses the internal or external audio collection from the file's path.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // Setting the same file again replaces its row, so the store keeps one row per file.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(collection, values);
        if (uri == null)
            throw new IOException("The media store did not add " + path);
        return uri;
    }

    /**
     * From Android 10 on: adds the audio to the media store, in the shared folder for the sound
     * type, and writes it through the store.
     *
     * @return the new media store uri
     */
    private Uri saveToMediaStore(InputStream in, AudioItem item, String fileName, String directory, int type)
            throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        // An earlier copy of the same file from this app is replaced rather than kept beside a
        // renamed new one. Copies owned by others are out of reach and stay.
        try {
            // The store keeps RELATIVE_PATH with a trailing slash, so the match uses the folder
            // plus "/", e.g. "Ringtones/".
            resolver.delete(collection,
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[] { fileName, directory + "/" });
        } catch (SecurityException e) {
            // Only logged: saving goes on even when the earlier copy stays.
            Log.w(TAG, "Unable to remove the earlier copy of " + fileName, e);
        }

        ContentValues values = soundValues(item, fileName, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // Pending until written, so no other app sees a partial file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null)
            throw new IOException("The media store did not add " + fileName);

        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null)
                throw new IOException("Unable to write " + uri);
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            // Removes the half-written pending row, so a failed copy leaves no entry behind, then
            // rethrows to onHandleIntent's catch.
            resolver.delete(uri, null, null);
            throw e;
        }

        // The update carries only IS_PENDING; setting it to 0 makes the written file visible to
        // other apps.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * @return the media store columns shared by both ways of saving: title, name, type and the
     * flag of the sound type
     */
    private static ContentValues soundValues(AudioItem item, String fileName, int type) {
        ContentValues values = new ContentValues();
        // Falls back to the file name, e.g. "a.mp3", when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : fileName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        // Exactly one of the three flags is true, because directoryFor has already rejected any
        // other type; IS_MUSIC stays false so the file is not marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * @return the last segment of the url's path, e.g. "a.mp3" for "audio/a.mp3" or for
     * "http://host/a.mp3?x=1"
     */
    private static String fileNameOf(String url) {
        // getLastPathSegment ignores the query and the fragment; a url with no path segment gives
        // null, which is rejected below.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("No file name in " + url);
        return name;
    }

    /**
     * @return the MIME type for the file name's extension, or audio/mpeg when it is unknown
     */
    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The extension is lower-cased with Locale.US, so "A.MP3" maps like "a.mp3" whatever the
        // device language; a name without a dot gives audio/mpeg.
        String mimeType = (dot >= 0)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US))
                : null;
        return (mimeType != null) ? mimeType : DEFAULT_MIME_TYPE;
    }

    /**
     * Copies in to out and closes out; in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read may return fewer bytes than the buffer holds and returns -1 at the end, so only
            // count bytes are written each time.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // out is closed even on failure, and an IOException thrown while closing also fails
            // the copy.
            out.close();
        }
    }

    /**
     * Carries the text in EXTRA_ERROR_MESSAGE and, like RINGTONE_SET, is delivered only within the
     * app.
     */
    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
