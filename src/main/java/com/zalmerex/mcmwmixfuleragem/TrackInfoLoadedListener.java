/*
 * Callback that clears the pending track-info request, copies title and description from the item
 * and artist, album and year from the result into the owner, applies them and shows dialog 2 in
 * place of dialog 3.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	private final Audio297244 owner;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio297244 audio297244, AudioItem audioitem) {
		owner = audio297244;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previous track are not
		// shown; the shoutcast field is emptied either way.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
