package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio294075$19 implements Runnable {

    final Audio294075 this$0;


    Audio294075$19(Audio294075 audio294075) {
        this$0 = audio294075;

    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
