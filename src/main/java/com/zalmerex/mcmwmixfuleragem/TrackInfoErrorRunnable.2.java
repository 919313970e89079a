/*
 * Runnable that removes dialog 3 from audio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio296475 audio;

    TrackInfoErrorRunnable(Audio296475 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
