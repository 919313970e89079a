/*
 * Fills the owner's track-info fields from a lookup result plus the item's own title and
 * description, then replaces dialog 3 with dialog 2. The shoutcast field is always blank.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	private final Audio294071 owner;
	private final AudioItem track;
	
	TrackInfoDialogCallback( Audio294071 owner, AudioItem track ) {
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo( TrackInfo trackInfo ) {
		// fill in the track info and display the dialog
		owner.removeDialog( 3 );
		owner.resetTrackInfo();

		owner.trackInfoTitle = track.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings
		// rather than left from an earlier track.
		if( trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;

		owner.refreshTrackInfo();

		owner.showingTrackInfo = true;
		owner.hideTrackInfo();
		owner.showDialog( 2 );
	}
}
