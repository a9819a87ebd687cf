/*
 * Saves an audio cache map, held in memory by AudioCacheService under a file name, to a file of
 * that name in the app's files directory, as a foreground IntentService. onStartCommand puts the
 * service in the foreground before the base class queues the intent. onHandleIntent then looks up
 * the map, calls write and reports the outcome in a local broadcast. write and enterForeground are
 * shared with AudioCacheUpdater, and the static WRITE_LOCK makes the two services' file
 * replacements happen one at a time, even though each runs on its own worker thread.
 */
package com.dj.walker.hits;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The AudioCacheSaver service writes the audio cache map registered with AudioCacheService under
 * a filename to that file in the application's files directory.
 *
 * Started as a foreground service with the FILENAME extra. It broadcasts SAVED or ERROR locally,
 * with the FILENAME extra.
 * @see AudioCacheService#putCacheMap(String, AudioCacheMap)
 */
public class AudioCacheSaver extends IntentService {

    /** id of the notification channel shared with AudioCacheService */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /** serializes the writing of cache files by the savers and updaters */
    private static final Object WRITE_LOCK = new Object();

    public AudioCacheSaver() {
        // The name is given to the IntentService worker thread, which handles the queued intents
        // one at a time in the order they arrive.
        super("AudioCacheSaver");
    }

    /**
     * Writes an audio cache map to a file in the application's files directory. The map is
     * written to a temporary file first, which then replaces the file.
     *
     * @param context the context whose files directory holds the file
     * @param filename the name of the file
     * @param map the map to write
     * @throws IOException if the file cannot be written
     * @throws JSONException if the map cannot be put in JSON form
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The map is turned into bytes before the lock is taken, so one writer's JSON work does
        // not hold up the other's file writing; a JSONException thrown here leaves the file
        // untouched.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        // Only the file steps are serialized, and the lock is shared with AudioCacheUpdater's
        // calls, so two writers never use the same .tmp file at once.
        synchronized (WRITE_LOCK) {
            File file = context.getFileStreamPath(filename);
            // The temporary file sits in the same directory as the target, so the rename below
            // stays within one directory; for "a.json" it is "a.json.tmp".
            File tmp = context.getFileStreamPath(filename + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(bytes);
                out.flush();
                // sync forces the bytes to storage before the rename, so the file is not replaced
                // by a temporary file whose contents are not yet written out.
                out.getFD().sync();
            } finally {
                // Closed even when writing fails; the exception then propagates before any rename,
                // so the old file keeps its contents.
                out.close();
            }
            // renameTo reports failure by returning false rather than by throwing, so its result
            // has to be checked.
            if (!tmp.renameTo(file)) {
                // some file systems do not replace on rename
                if (!file.delete() || !tmp.renameTo(file)) {
                    // The temporary file is removed before the failure is reported, so no .tmp
                    // file stays behind on this path.
                    tmp.delete();
                    throw new IOException("Unable to write " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Puts a service started as a foreground service in the foreground with a notification on
     * the audio cache channel.
     *
     * @param service the service
     * @param id the id of the notification
     * @param title the title of the notification
     */
    static void enterForeground(Service service, int id, CharSequence title) {
        // Notification channels exist only from API 26 (O) on; on older versions
        // NotificationCompat builds the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so whichever of the two services
            // starts first creates it and later calls reuse it; with no NotificationManager this
            // step is skipped.
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // Low importance, no badge, no lights, no vibration and no lock-screen content
                // keep the notification quiet; it is only there to satisfy the foreground
                // requirement.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        // setOngoing and setOnlyAlertOnce keep the notification in place without alerting again
        // each time a later start command posts it.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // Each service always passes the same id, so repeated starts update one notification
        // instead of adding more.
        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService: each start must be answered by startForeground
        enterForeground(this, R.id.audio_cache_save_notification, getString(R.string.audio_cache_saving));
        // The base class then queues the intent for onHandleIntent on the worker thread, and stops
        // the service after the last queued intent has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.dj.walker.hits.extra.FILENAME");

        // ERROR is the default and is replaced only after write returns. A missing or empty
        // filename, a name with no registered map, or a failed write all end in ERROR.
        String result = "com.dj.walker.hits.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            // Only a map registered in memory is saved; unlike AudioCacheUpdater, this service
            // never reads the file or creates a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map != null) {
                try {
                    write(this, filename, map);
                    result = "com.dj.walker.hits.AudioCacheSaver.broadcast.SAVED";
                } catch (IOException | JSONException e) {
                    // reported as ERROR
                }
            }
        }

        // The filename extra is sent even when it is null, so receivers can match the reply to
        // their request by name.
        Intent bIntent = new Intent(result);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.dj.walker.hits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bIntent);
    }

}
