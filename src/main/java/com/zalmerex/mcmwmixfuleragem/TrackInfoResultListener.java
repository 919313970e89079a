/*
 * Passes a successful shoutcast fetch for the item to showTrackInfoDialog; an error opens no
 * dialog.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoResultListener implements ShoutcastInfoFetcher.ResultListener {
	final Audio294076 owner;
	final AudioItem item;

	TrackInfoResultListener(Audio294076 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfoDialog(item, result);
	}
	
	@Override
	public final void onError(String response, int responseCode) {
		// Only response codes -3 and -1 keep the response body in lastBadHtml; any other code is
		// ignored.
		switch (responseCode) {
			case -3:
			case -1:
				owner.lastBadHtml = response;
				break;
		}
	}
}
