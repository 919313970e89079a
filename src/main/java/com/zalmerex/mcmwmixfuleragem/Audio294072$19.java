/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio294072$19 implements Runnable {
    final Audio294072 owner;

    Audio294072$19(Audio294072 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
