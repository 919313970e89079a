package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colors and themes read from theme attributes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The color the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource (such as a style) the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays unresolved, so data is the resource id the
        // attribute points at, not that resource's value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context with the given theme over the context's own. */
    public static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text color. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text color, or the fallback when it gives none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // Read against the context's theme; the finally block recycles the array even when
        // getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // A color state list gives its default color.
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
