/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio296478$19 implements Runnable {
    final Audio296478 audio;

    Audio296478$19(final Audio296478 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
