/*
 * Run on the owner to close dialog 3 and show the unable-to-get-track-info toast.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio294076 owner;

	ToastErrorRunnable(Audio294076 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
