/*
 * Each screen built on this class goes through a fixed order of steps. onCreate asks the subclass
 * for its layout, shows or hides the action bar, turns on Up for detail screens or screens with a
 * reachable parent, and stores the toolbar theme. onPostCreate runs after the subclass's own
 * onCreate: it colours the status bar, hands the toolbar colour and tint to the subclass, and
 * schedules the delayed load. Up presses resolve the parent again through the shared ParentHelper.
 * The toolbarTheme field, set in onCreate, decides whether the later steps tint anything, and
 * onDestroy cancels the delayed load if it is still pending.
 */
package com.dj.walker.hits;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens. It shows the theme's action bar as the screen's toolbar, sets
 * the screen's layout through {@link #setContentView()}, offers Up navigation when the screen has
 * a parent, hands the toolbar colours to the screen once it is built, and calls
 * {@link #onDelayedAdLoad()} a moment after the screen was created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";

    /** Navigation style given to {@link ParentHelper} to find this screen's parent. */
    private static final String NAVIGATION_STYLE = "material";

    /** Time from the end of onCreate to {@link #onDelayedAdLoad()}, in milliseconds. */
    private static final long DELAYED_AD_LOAD_MS = 1000;

    /** Finds the parent used by Up navigation; all screens share one. */
    private static final ParentHelper upHelper = new ParentHelper();

    /**
     * Looks up the parent screen of an activity among the class names the activity lists in
     * {@link AndromoActivity#getParentClassNamesArray()}.
     */
    public static class ParentHelper {

        /**
         * @param activity the screen looking for its parent
         * @param navigationStyle the app's navigation style; in "material" navigation a screen
         *                        that is itself listed is a top-level screen and has no parent
         * @return true if a parent screen exists that Up navigation can go to
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return getParentIntent(activity, navigationStyle) != null;
        }

        /**
         * @param activity the screen looking for its parent
         * @param navigationStyle as in {@link #isReachable(AndromoActivity, String)}
         * @return an intent for the first listed activity of this app other than the screen
         *         itself, or null if there is none
         */
        public Intent getParentIntent(AndromoActivity activity, String navigationStyle) {
            // A screen that lists no class names has no parent.
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null)
                return null;

            String ownName = activity.getClass().getName();
            // In material style, a screen that lists its own class is top level and gets null even
            // when other names are listed. For example, a screen listing itself and one other
            // screen has no parent.
            if ("material".equals(navigationStyle) && Arrays.asList(classNames).contains(ownName))
                return null;

            PackageManager packageManager = activity.getPackageManager();
            // Names are tried in list order. Null entries and the screen's own name are skipped
            // rather than ending the search, and the first name that resolves wins.
            for (String className : classNames) {
                if (className == null || className.equals(ownName))
                    continue;

                Intent intent = new Intent().setClassName(activity, className);
                // resolveActivity gives null when no activity with that class name is declared in
                // the app, so unknown names fall through to the next one.
                if (intent.resolveActivity(packageManager) != null)
                    return intent;
            }
            return null;
        }
    }

    /**
     * The Handler is bound to the looper of the thread that creates the activity, normally the
     * main thread, so the delayed load runs there.
     */
    private final Handler delayedAdHandler = new Handler();

    /**
     * There is one Runnable instance, so removeCallbacks cancels exactly the call that postDelayed
     * scheduled.
     */
    private final Runnable delayedAdLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * The theme's toolbar theme (attribute toolbar_theme), which gives the toolbar's icon and text
     * colour; 0 if the theme has none.
     */
    private int toolbarTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme provides none; Up and hiding are then both
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen shows Up even without a parent; onOptionsItemSelected then just
                // finishes it.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Read here, before onPostCreate and onCreateOptionsMenu use it. A value of 0 makes both
        // of them skip tinting.
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    }

    /**
     * Runs after the screen's onCreate, so the screen's views exist when it gets the toolbar
     * colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = ThemeUtils.resolveThemeAttr(this, R.attr.colorPrimary);
        // A status bar colour can only be set from API 21 (Lollipop) on; older versions keep the
        // theme's colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveThemeAttr(this, R.attr.colorPrimaryDark));
        // Without a toolbar theme the tint passed is -1, so the screen keeps the theme's own
        // colours.
        onToolbarSwatchReady(toolbarColor, (toolbarTheme != 0) ? getToolbarTint() : -1);

        // Scheduled once per create, after the screen's views exist. The one-second wait counts
        // from here, not from the start of onCreate.
        delayedAdHandler.postDelayed(delayedAdLoader, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics is not part of the app; screen views are only logged.
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before super, so a pending delayed load does not run on a destroyed screen.
        delayedAdHandler.removeCallbacks(delayedAdLoader);
        super.onDestroy();
    }

    /**
     * Up goes to the parent screen when there is one; a detail screen without one just closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again on each press instead of relying on the
            // isParentReachable answer from onCreate.
            Intent parentIntent = upHelper.getParentIntent(this, NAVIGATION_STYLE);
            if (parentIntent != null) {
                // CLEAR_TOP brings back an existing parent instance by closing the screens above
                // it; this screen also finishes itself.
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parentIntent);
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        // Other items, and Up on a screen that is neither a detail screen nor has a parent, fall
        // through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the options menu the screen has inflated.
     *
     * @param inflater the screen's menu inflater
     * @param menu the menu the screen has filled
     * @param keepIconColors false to tint the items' icons with the toolbar's icon colour
     * @return true to show the menu
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // The tint comes from the toolbar theme, so without one the icons keep their own colours.
        if (!keepIconColors && toolbarTheme != 0) {
            int toolbarTint = getToolbarTint();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives this icon its own drawable state, so the colour filter does not
                    // change other users of the same drawable resource.
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape and paints it fully in the tint colour.
                    icon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @return the colour of the toolbar's icons and text; needs a toolbar theme
     */
    private int getToolbarTint() {
        // Builds a context themed with toolbarTheme and reads its control colour there. With
        // toolbarTheme 0 there is no such theme, which is why both callers check it first.
        return ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    }

    /**
     * Sets the title shown in the toolbar.
     *
     * @param titleId string resource of the title
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called a moment after the screen was created, to load content that can wait, such as ads.
     * Screens that override it call this first.
     */
    public void onDelayedAdLoad() {
        // A direct call counts as the delayed one, so the scheduled call is dropped.
        delayedAdHandler.removeCallbacks(delayedAdLoader);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Hands the screen the toolbar colours once its views exist.
     *
     * @param color the toolbar's background colour
     * @param tint the colour of the toolbar's icons and text, or -1 for the toolbar theme's own
     */
    protected abstract void onToolbarSwatchReady(int color, int tint);

    /**
     * @return the screen's kind, for screen view reports
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * @return the screen's title, for screen view reports
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return true if the screen colours the window's status bar itself; otherwise the base gives
     *         it the theme's dark toolbar colour
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the class names of the screens among which this screen's parent is looked up
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true if the screen shows one item of a list and Up closes it
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return true if the screen has a parent screen that Up navigation can go to
     */
    protected abstract boolean isParentReachable();

    /**
     * @return true to show the toolbar
     */
    protected abstract boolean isToolbarEnabled();
}
