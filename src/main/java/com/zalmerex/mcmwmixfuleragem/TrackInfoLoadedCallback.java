/*
 * Receives fetched track info for an item and opens dialog 2 with the item's title and description
 * plus the fetched artist, album and year, after closing dialog 3 and refreshing the cover.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio294076 owner;

	TrackInfoLoadedCallback(Audio294076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.populateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result blanks the three fields, so values left from an earlier track are not
		// kept.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoCoverBitmap();
		owner.showingTrackInfo = true;
		owner.setCoverDrawable();
		owner.showDialog(2);
	}
}
