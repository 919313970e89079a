package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
final class Audio296477$19 implements Runnable {
	
	final Audio296477 nextStep;
	
	Audio296477$19(Audio296477 parent) {
		nextStep = parent;
	}
	
	@Override
	public final void run() {
		nextStep.removeDialog(3);
		Toast.makeText(nextStep, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
