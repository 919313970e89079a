/*
 * Stand-in for the ad service: takes the calls and shows nothing.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
