/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio294073$19 implements Runnable {
	final Audio294073 audio;
	
	Audio294073$19(Audio294073 audio){
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
