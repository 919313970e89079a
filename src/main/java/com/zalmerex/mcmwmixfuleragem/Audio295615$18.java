package com.zalmerex.mcmwmixfuleragem;

/**
 * Shows the track info dialog with only the track's title and description.
 */
final class Audio295615$18
    implements Runnable {
    final AudioItem item;
    final Audio295615 outer;
	Audio295615$18(Audio295615 audio295615, AudioItem item) {
	    super();
	    outer = audio295615;
        this.item = item;
    }
	public final void run() {
		// Hide the search dialog and show only track title and description,
		// and no album info, in the track info dialog for the searched-for
		// track.
		outer.removeDialog(3);
		outer.clearTrackInfoDialog();
		// Called before the fields are set, unlike the result callback; the refresh uses the
		// cleared values.
		outer.updateTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.putTrackInfoDialog();
	    outer.showingTrackInfo = true;
	    // Shows the same dialog as the result path, without any looked-up artist, album or year.
	    outer.showDialog(2);
	}
}
