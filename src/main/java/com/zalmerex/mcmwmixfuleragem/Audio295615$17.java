package com.zalmerex.mcmwmixfuleragem;

/**
 * Receives the track info found for a track and shows it in the track info dialog.
 */
final class Audio295615$17 implements TrackInfoCallback {
	
	Audio295615$17(Audio295615 $this, AudioItem item) {
		outer = $this;
		this.item = item;
	}
	final AudioItem item;
	final Audio295615 outer;

	/**
	 * Shows the track info dialog for the track.  If no track info was found, the artist, album and year are left
	 * blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Hide the search dialog and show the track info dialog with the
		// track's title and description, plus the found artist, album and year.
		outer.removeDialog(3);
		// Clears earlier values first so fields from a previous track cannot appear in the dialog.
		outer.clearTrackInfoDialog();			    		
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank rather than
		// hidden.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.putTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.updateTrackInfo();
		// Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
		outer.showDialog(2);
	}
}
