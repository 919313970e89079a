/*
 * Callback for an HTML fetch made for one audio item: a result goes with the item to
 * audio.fetchTrackInfo, and an error with code -3 or -1 keeps its text in audio.lastBadHtml, while
 * other codes are dropped.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294073$16
	implements HtmlFetchTask.ResultListener
{
	final Audio294073 audio;
	final AudioItem item;
	
	Audio294073$16(Audio294073 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// only error codes -3 and -1 keep the reported text
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = error;
			break;
		}
	}
}
