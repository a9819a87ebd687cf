package com.dj.walker.hits;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * A stand-in for the ad service, which is not part of this build. It loads no ads: the screens
 * call it where ads would be shown, and their ad layouts stay empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a banner ad into the layout; the stand-in leaves the layout empty.
     *
     * @param activity the screen showing the ad
     * @param adLayout the layout that would hold the ad
     */
    public static void loadBanner(Activity activity, ViewGroup adLayout) {
        // No ad service: nothing to load.
    }

    /**
     * Would let the next banner load show a fresh ad; the stand-in has none to refresh.
     */
    public static void refresh() {
        // No ad service: nothing to refresh.
    }
}
