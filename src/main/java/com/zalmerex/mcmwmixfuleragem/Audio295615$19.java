package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

/**
 * Closes the search dialog and tells the user, in a Toast, that no track info could be fetched.
 */
final class Audio295615$19 implements Runnable {
	
	Audio295615$19(Audio295615 $this) {
		super();
		outer = $this;
	}
	final Audio295615 outer;

	public final void run() {
		// Removes the search dialog before showing the toast so the message is not left behind an
		// open dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
