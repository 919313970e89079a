package com.zalmerex.mcmwmixfuleragem;

/**
 * Shows dialog 2 for item ap with only its title and description, after closing dialog 3 and the
 * progress state.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	
	final Audio296477 nextStep;
	final AudioItem ap;
	
	EmptyTrackInfoRunnable(Audio296477 parent, AudioItem item) {
		nextStep = parent;
		ap = item;
	}
	
	@Override
	public final void run() {
		nextStep.removeDialog(3);
		nextStep.dismissProgressState();
		// Here the dialog is prepared before the fields are filled and bound.
		nextStep.prepareTrackInfoDialog();
		
		nextStep.trackInfoTitle = ap.title;
		nextStep.trackInfoArtist = "";
		nextStep.trackInfoAlbum = "";
		nextStep.trackInfoYear = "";
		nextStep.trackInfoShoutcast = "";
		nextStep.trackInfoDescription = ap.description;
		nextStep.bindTrackInfo();
		nextStep.showingTrackInfo = true;

		nextStep.showDialog(2);
	}
	
}
