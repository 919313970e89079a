/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3, leaving the
 * artist, album, year and Shoutcast fields empty.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294073$18
	implements Runnable {
	final Audio294073 audio;
	final AudioItem item;
	
	Audio294073$18(Audio294073 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.initTrackInfoStrings();
		audio.updateRemainingTime();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoStrings();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
