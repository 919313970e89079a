/*
 * Handles a track-info lookup for item ap: it closes dialog 3 and the progress state, fills the
 * parent's track-info fields, binds them and shows dialog 2, with title and description from the
 * item.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoLoadListener implements TrackInfoCallback {
	
	final Audio296477 nextStep;
	final AudioItem ap;
	
	TrackInfoLoadListener(Audio296477 parent, AudioItem item) {
		nextStep = parent;
		ap = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		nextStep.removeDialog(3);
		nextStep.dismissProgressState();
		nextStep.trackInfoTitle = ap.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			nextStep.trackInfoArtist = trackInfo.artist;
			nextStep.trackInfoAlbum = trackInfo.album;
			nextStep.trackInfoYear = trackInfo.year;
		}
		else {
			nextStep.trackInfoArtist = "";
			nextStep.trackInfoAlbum = "";
			nextStep.trackInfoYear = "";
		}
		nextStep.trackInfoShoutcast = "";
		nextStep.trackInfoDescription = ap.description;
		nextStep.bindTrackInfo();
		nextStep.showingTrackInfo = true;
		
		nextStep.prepareTrackInfoDialog();
		nextStep.showDialog(2);
	}
	
}
