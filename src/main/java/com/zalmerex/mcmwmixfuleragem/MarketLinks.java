package com.zalmerex.mcmwmixfuleragem;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, the app id in a sublink such as "details?id=...", and
 * opening a link with a fallback when no app takes it.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The value of the sublink's id parameter, or "" when it has none. */
    public static String extractId(String sublink) {
        // The scheme makes the sublink parse with a query: "details?id=a.b" gives "a.b".
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    /** The Samsung store link for the sublink's id, or "" when it has none. */
    public static String resolveLink(Context c, String sublink) {
        String id = extractId(sublink);
        return (id.length() > 0) ? "samsungapps://ProductDetail/" + id : "";
    }

    /** Views the link, or the fallback when no app takes the link. */
    public static void openLink(Context c, String link, String fallback) {
        try {
            c.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            c.startActivity(viewIntent(fallback));
        }
    }

    private static Intent viewIntent(String link) {
        // NEW_TASK lets a Context that is not an Activity start the view.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
