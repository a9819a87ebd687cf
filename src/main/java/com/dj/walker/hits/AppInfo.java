/*
 * Gets the app's display name, either from its label string resource or, when there is no resource
 * id, from the label the package manager reports.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @param context any context of the app
     * @return the string resource id of the app's name (its label), or 0 if the label is not a
     *         resource
     */
    public static int getAppId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * @param context any context of the app
     * @param appId a string resource id from {@link #getAppId(Context)}; 0 or -1 reads the label
     *              from the package manager instead
     * @return the app's name
     */
    public static String getAppName(Context context, int appId) {
        // Only positive ids are read as resources, so 0 and -1 both fall back to loadLabel.
        if (appId > 0)
            return context.getString(appId);

        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
