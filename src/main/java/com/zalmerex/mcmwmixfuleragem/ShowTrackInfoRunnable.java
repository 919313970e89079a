/*
 * Shows track info built from the item alone: it removes dialog 3, clears and hides the old info,
 * and fills in the title and description. Artist, album, year and shoutcast fields are left empty,
 * then the view is refreshed and dialog 2 is shown.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio294071 owner;
	private final AudioItem track;
	
	ShowTrackInfoRunnable( Audio294071 owner, AudioItem track ) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog( 3 );
		owner.resetTrackInfo();
		owner.hideTrackInfo();

		owner.trackInfoTitle = track.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;

		owner.refreshTrackInfo();

		// The flag is set before showDialog, so anything the dialog triggers already sees track
		// info as showing.
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
