package com.dj.walker.hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The share item of the options menu and of a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareTest.ShadowAssetFd.class)
public class ShareTest {

    private final AppHost host = new AppHost();

    /**
     * Closing an asset's descriptor under Robolectric needs java.io opened to it, which Java 17
     * refuses: this closes it directly.
     */
    @Implements(AssetFileDescriptor.class)
    public static class ShadowAssetFd {
        @RealObject
        private AssetFileDescriptor real;

        @Implementation
        protected void close() throws IOException {
            new FileInputStream(real.getFileDescriptor()).close();
        }
    }

    /** Port 8000, where Audio546563 fetches its station list, serving it or (null) nothing. */
    static LocalServer stationServer(byte[] stations) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                LocalServer server = new LocalServer(8000);
                return (stations != null) ? server.serve("/stations.m3u", "audio/x-mpegurl", stations) : server;
            } catch (BindException e) {
                if (attempt == 300)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> type) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        host.pump();
        return screen;
    }

    private void tapRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.pump();
    }

    private static String sent(Activity screen) {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Taps the options menu's share item in the toolbar. */
    private static String share(Activity screen) {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.share, 0);
        return sent(screen);
    }

    /** Long-presses the row and picks Share in its context menu. */
    private static String shareRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if ("Share".equals(items.getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
        }
        return sent(screen);
    }

    @Test
    public void theServicesTrackIsSharedWithItsUrlWhereItHasOne() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (LocalServer server = stationServer(ScreenStartTest.stations())) {
            ActivityController<? extends Activity> radio = launch(Audio546563.class);
            tapRow(radio.get(), 1);
            radio.pause().stop();
            ActivityController<? extends Activity> hits = launch(Audio546557.class);
            assertEquals("Listening to Station Two http://localhost:8000/station2", share(hits.get()));

            tapRow(hits.get(), 2);
            hits.pause().stop();
            radio.restart().resume();
            host.pump();
            assertEquals("Listening to Finale", share(radio.get()));
        }
    }

    @Test
    public void aRowIsSharedFromItsContextMenu() throws Exception {
        assertEquals("Listening to Groove", shareRow(launch(Audio546557.class).get(), 1));
        try (LocalServer server = stationServer(ScreenStartTest.stations())) {
            assertEquals("Listening to Station Two http://localhost:8000/station2",
                    shareRow(launch(Audio546563.class).get(), 1));
        }
    }

    @Test
    public void withNothingPlayingTheListsItemOrElseTheAppIsShared() throws Exception {
        assertEquals("Listening to Intro", share(launch(Audio546557.class).get()));
        // No station list: the list stays empty.
        try (LocalServer server = stationServer(null)) {
            assertEquals("Listening to Walker Hits", share(launch(Audio546563.class).get()));
        }
    }
}
