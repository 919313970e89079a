/*
 * Shows dialog 2 for the item with only its title and description filled in, blanking artist,
 * album, year and shoutcast.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoResetRunnable implements Runnable {
	private final Audio297244 owner;
	private final AudioItem item;

	TrackInfoResetRunnable(Audio297244 audio297244, AudioItem audioitem) {
		owner = audio297244;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		// Unlike the loaded listener, this prepares the dialog before setting the fields and then
		// applies them afterward.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
