/*
 * Shows the track-info dialog using only the item's own title and description, with the artist,
 * album, year and shoutcast text left blank.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio294076 owner;

	TrackInfoFallbackRunnable(Audio294076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.populateTrackInfoDialog();
		owner.setCoverDrawable();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoCoverBitmap();
		owner.showingTrackInfo = true;
		// Dialog 2 opens only after every track-info field and the cover are set.
		owner.showDialog(2);
	}
}
