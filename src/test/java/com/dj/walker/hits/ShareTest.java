/*
 * Checks the text each screen hands to the share chooser, from the options menu and from a row's
 * context menu. A share is sent as a started activity whose EXTRA_TEXT is read back by sent.
 * launch and tapRow pump after acting, so the selection or load has finished before a share. The
 * first test plays a track from one screen and shares from the other, showing that the options
 * share uses the playing track, not the visible screen's list.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The share item of the options menu and of a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final AppHost host = new AppHost();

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
        // The share item is triggered through the support toolbar's menu, which holds the options
        // menu in these screens.
        bar.getMenu().performIdentifierAction(R.id.share, 0);
        return sent(screen);
    }

    /** Long-presses the row and picks Share in its context menu. */
    private static String shareRow(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The context menu is an AlertDialog list, and its item is found by its "Share" text
            // rather than by position.
            if ("Share".equals(items.getItem(i).toString()))
                shadowOf(menu).clickOnItem(i);
        }
        return sent(screen);
    }

    @Test
    public void theServicesTrackIsSharedWithItsUrlWhereItHasOne() throws Exception {
        // Every source gets a one-minute duration, so a stream or an asset can be prepared without
        // a real file. The descriptor transform keys assets by their offset, as PlaybackTestMedia
        // does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (LocalServer server = LocalServer.stationList()) {
            ActivityController<? extends Activity> radio = launch(Audio546563.class);
            tapRow(radio.get(), 1);
            radio.pause().stop();
            ActivityController<? extends Activity> hits = launch(Audio546557.class);
            // The Hits screen shares the station playing from Radio, with that station's URL.
            assertEquals("Listening to Station Two http://localhost:8000/station2", share(hits.get()));

            tapRow(hits.get(), 2);
            hits.pause().stop();
            radio.restart().resume();
            host.pump();
            // Once Finale plays from Hits, Radio shares it by title alone, since an asset track
            // has no URL.
            assertEquals("Listening to Finale", share(radio.get()));
        }
    }

    @Test
    public void aRowIsSharedFromItsContextMenu() throws Exception {
        assertEquals("Listening to Groove", shareRow(launch(Audio546557.class).get(), 1));
        try (LocalServer server = LocalServer.stationList()) {
            assertEquals("Listening to Station Two http://localhost:8000/station2",
                    shareRow(launch(Audio546563.class).get(), 1));
        }
    }

    @Test
    public void withNothingPlayingTheListsItemOrElseTheAppIsShared() throws Exception {
        // With nothing playing, Hits shares its first item.
        assertEquals("Listening to Intro", share(launch(Audio546557.class).get()));
        // No station list: the list stays empty.
        try (LocalServer server = new LocalServer(8000)) {
            // With an empty list, the share names the app instead.
            assertEquals("Listening to Walker Hits", share(launch(Audio546563.class).get()));
        }
    }
}
