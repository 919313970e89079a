/*
 * Once track info arrives, closes dialog 3, fills the audio object's track-info fields from the
 * item and the result, and shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294073$17
	implements TrackInfoCallback {
	final Audio294073 audio;
	final AudioItem item;
	
	Audio294073$17(Audio294073 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.initTrackInfoStrings();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, and the Shoutcast field is cleared in
		// both cases.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// Runs after every field is set, so the strings it builds read the new values.
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.updateRemainingTime();
		audio.showDialog(2);
	}
}
