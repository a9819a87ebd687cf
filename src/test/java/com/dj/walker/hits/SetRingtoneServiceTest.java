/*
 * Starts SetRingtoneService with the extras the screens send and captures the single local
 * broadcast it answers with. The first test checks the default sound URI, the bytes written to the
 * shadow content resolver and the inserted media columns. The second test checks that a missing
 * asset sends ERROR and leaves the default unset.
 */
package com.dj.walker.hits;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SetRingtoneService started as the screens' setAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.dj.walker.hits.SetRingtoneService.";

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Starts the service for the asset track, returns the action of the broadcast it sent. */
    private String setAsSound(String asset, int type) {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Intro", "", AudioItem.TrackType.ASSET_FILE));
        // The cast to String picks the putExtra overload that stores a null String.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        host.pump();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0).getAction();
    }

    @Test
    public void anAssetTrackBecomesTheDefaultNotificationSound() throws Exception {
        // The shadow content resolver numbers its inserts from 1.
        Uri stored = Uri.parse("content://media/external_primary/audio/media/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Everything the service writes to that URI lands in written, so the copied bytes can be
        // compared with the asset.
        shadowOf(app.getContentResolver()).registerOutputStream(stored, written);

        assertEquals(PREFIX + "RINGTONE_SET", setAsSound("walker_intro.wav", RingtoneManager.TYPE_NOTIFICATION));

        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Only the requested type changes, and the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (InputStream asset = app.getAssets().open("walker_intro.wav")) {
            assertArrayEquals(asset.readAllBytes(), written.toByteArray());
        }
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The insert puts the file under "Notifications" and flags it IS_NOTIFICATION, matching
        // TYPE_NOTIFICATION.
        assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void aMissingAssetSendsErrorWithTheReasonAndLeavesTheDefault() {
        assertEquals(PREFIX + "ERROR", setAsSound("walker_missing.wav", RingtoneManager.TYPE_ALARM));

        // The error text names the missing asset.
        assertTrue(broadcasts.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE").contains("walker_missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
