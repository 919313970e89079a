/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	private final Audio297244 owner;

	TrackInfoFailedRunnable(Audio297244 audio297244) {
		owner = audio297244;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
