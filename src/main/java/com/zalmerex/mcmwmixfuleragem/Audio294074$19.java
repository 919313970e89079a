/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the audio
 * context.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio294074$19 implements Runnable {

    Audio294074$19(final Audio294074 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio294074 audio;
}
