package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;

/**
 * The app's name, shared in the "listening to" text when there is no track to name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name (the manifest label). */
    public static int getIndex(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        // getName then falls back to loadLabel.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the given string resource, or the label when it is -1 or 0. */
    public static String getName(Context context, int index) {
        return (index > 0) ? context.getString(index) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
