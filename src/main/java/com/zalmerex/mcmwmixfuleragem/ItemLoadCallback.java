/*
 * Forwards an item loader's result to the owner's track-info display; on error codes -3 or -1 it
 * stores the message in owner.lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ItemLoadCallback implements ItemLoader.ResultListener {
	final Audio294071 owner;
	private final AudioItem track;
	
	ItemLoadCallback( Audio294071 owner, AudioItem track ) {
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onResult( PlaylistResult result ) {
		owner.showTrackInfo( track, result );
	}
	
	@Override
	public final void onError( String message, int errorCode ) {
		// keep the message only for error codes -3 and -1
		switch( errorCode ) {
		// Any other error code is dropped and leaves the owner unchanged.
		case -3:
		case -1:
			owner.lastBadHtml = message;
			break;
		}
	}
}
