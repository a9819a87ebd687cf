/*
 * Reads colours, resource ids and themed contexts from the attributes of a Context's theme, so
 * views can be tinted to match their theme. resolveThemeAttr is the shared colour reader that
 * getControlColor builds on. getInactiveColor scales an active colour's alpha by the theme's
 * disabledAlpha. getThemedContext gives the context the other methods read from when the views use
 * an overlay theme.
 */
package com.dj.walker.hits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    /** Alpha factor for inactive controls when the theme gives none. */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * @param context the context whose theme is read
     * @param attr a colour attribute, such as R.attr.colorPrimary
     * @return the colour the theme gives the attribute (the default colour of a colour state
     *         list), or 0 if the theme does not set it
     */
    public static int resolveThemeAttr(Context context, int attr) {
        // The attribute array has one entry, so the value is always at index 0. The TypedArray is
        // recycled in finally because Android pools these arrays and expects each one back, even
        // when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * @param context the context whose theme is read
     * @param attr a reference attribute, such as R.attr.toolbar_theme
     * @return the resource id the theme gives the attribute, or 0 if it gives none
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute gives
        // the final resource. The call returns false when the theme does not define the attribute
        // at all.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * @param context the context whose theme is the base
     * @param themeResId a theme or theme overlay applied on top of the base theme
     * @return a context with that theme
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @param themedContext a context with the theme of the views to colour, such as the toolbar's
     * @return the theme's colour for controls in their normal state (colorControlNormal)
     */
    public static int getControlColor(Context themedContext) {
        return resolveThemeAttr(themedContext, R.attr.colorControlNormal);
    }

    /**
     * @param themedContext a context with the theme of the views to colour
     * @param activeColor the colour of an active control
     * @return the active colour with its alpha scaled by the theme's disabled alpha
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        // Read through the themed context, so an overlay such as the toolbar's theme can supply
        // its own disabledAlpha.
        TypedArray values = themedContext.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float disabledAlpha;
        try {
            disabledAlpha = values.getFloat(0, DEFAULT_DISABLED_ALPHA);
        } finally {
            values.recycle();
        }
        // Only the alpha changes. For an opaque colour (alpha 255) with the default 0.5,
        // Math.round(127.5) gives 128, and red, green and blue stay the same.
        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
        return Color.argb(alpha, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
