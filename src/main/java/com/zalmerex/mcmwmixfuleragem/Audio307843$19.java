/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio307843$19 implements Runnable {
    final Audio307843 owner;

    Audio307843$19(Audio307843 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
