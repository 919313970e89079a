package com.zalmerex.mcmwmixfuleragem;

/**
 * Receives the outcome of a playlist search started for a track.
 */
final class Audio295615$16 implements HtmlFetchTask.ResultListener {
	
	Audio295615$16(Audio295615 $this, AudioItem trackOnly) {
		outer = $this;
		item = trackOnly;
	}
    final AudioItem item;
    final Audio295615 outer;

    /**
	 * Hands the search result for the track to the activity.
	 */
	@Override
	public final void onResult(ShoutcastInfo result) {
        // Both the track and the result go to the activity, which decides what to play.
        outer.playSearchResult(item, result);
	}

	/**
	 * Keeps the message of error codes -3 and -1 on the activity; all other errors are ignored.
	 */
	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 keep their message; any other code leaves lastBadHtml as it was.
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		outer.lastBadHtml = message;
	}
}
