/*
 * Starts a screen the way a launcher would and renders it as plain text. launch looks up the
 * package's launcher activities, starts the one whose class name ends with the given name, and
 * pumps its startup work. describe then writes the title, the visible text of every laid-out row,
 * the player texts and the visible control buttons. The test method reads the screen name and an
 * optional station file from system properties, and serves that file on port 8000 while the screen
 * starts.
 */
package com.dj.walker.hits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The README's start command: starts one screen under Robolectric from the manifest's launcher
 * entry, as a launcher would, and prints what it shows. Run with
 * {@code mvn -q test -Dtest=StartScreen -Dscreen=Audio546557}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /** Starts the launcher entry whose class name ends with {@code screen}. */
    static ActivityController<? extends Activity> launch(String screen) throws Exception {
        AppHost host = new AppHost();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        for (ResolveInfo entry : entries) {
            // Requiring the leading dot means only whole class names match, so "Audio546557" never
            // matches a longer name that merely ends with it.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                // The intent keeps the launcher's action and category and adds the explicit class
                // and NEW_TASK, as a launcher start would.
                Intent intent = new Intent(launcher).setClassName(context, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
                // setup runs the activity through create, start and resume before the pump.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                host.pump();
                return controller;
            }
        }
        // The count of entries found helps tell an unknown name apart from a manifest with no
        // launcher entries.
        throw new IllegalArgumentException("no launcher entry for " + screen + " in " + entries.size());
    }

    /** The texts of a view tree's visible TextViews, in layout order. */
    static void collectTexts(View view, StringBuilder out, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews are left out, and the indent is the same at every depth, so the output
        // is one flat list of lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(indent).append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), out, indent);
        }
    }

    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        // The cast assumes an AppCompatActivity, whose support action bar holds the title. If
        // there is no support bar, the activity's own title is used.
        AppCompatActivity screen = (AppCompatActivity) activity;
        out.append("Title: ").append(screen.getSupportActionBar() != null
                ? screen.getSupportActionBar().getTitle() : screen.getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        out.append("Rows:\n");
        // Only the RecyclerView's attached children are walked, so rows outside the visible area
        // are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++)
            collectTexts(recycler.getChildAt(i), out, "  ");
        out.append("Player:\n");
        collectTexts(activity.findViewById(R.id.track_title), out, "  ");
        collectTexts(activity.findViewById(R.id.time_current), out, "  ");
        collectTexts(activity.findViewById(R.id.time_total), out, "  ");
        // The two arrays are parallel, and each name is printed when its button exists and is
        // VISIBLE, in this order.
        int[] buttons = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat};
        String[] names = {"shuffle", "prev", "play", "pause", "stop", "next", "repeat"};
        out.append("  buttons:");
        for (int i = 0; i < buttons.length; i++) {
            View button = activity.findViewById(buttons[i]);
            if (button != null && button.getVisibility() == View.VISIBLE)
                out.append(' ').append(names[i]);
        }
        return out.append('\n').toString();
    }

    @Test
    public void start() throws Exception {
        // Defaults to Audio546557 when no screen property is given.
        String screen = System.getProperty("screen", "Audio546557");
        String stations = System.getProperty("stations");
        if (stations == null) {
            System.out.print(describe(launch(screen).get()));
            return;
        }
        // The file at the "stations" path is served as the remote list in M3U form for the length
        // of the launch.
        try (LocalServer server = new LocalServer(8000).serve("/stations.m3u", "audio/x-mpegurl",
                Files.readAllBytes(Paths.get(stations)))) {
            System.out.print(describe(launch(screen).get()));
        }
    }
}
