/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Audio294071 owner;
	
	TrackInfoErrorRunnable( Audio294071 owner ) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );

		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
