/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio294075$19 implements Runnable {

    final Audio294075 activity;


    Audio294075$19(Audio294075 audio294075) {
        activity = audio294075;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
