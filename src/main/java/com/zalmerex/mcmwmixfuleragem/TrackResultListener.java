/*
 * Passes a fetched result and its item to the owner's handleTrackResult; on an error, the text is
 * kept in lastBadHtml only for reason codes -3 and -1, and any other code is ignored.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackResultListener implements HtmlFetchTask.ResultListener {
	private final Audio297244 owner;
	private final AudioItem item;

	TrackResultListener(Audio297244 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.handleTrackResult(item, result);
	}

	@Override
	public final void onError(String text, int reason) {
		if (reason == -3 || reason == -1) {
			owner.lastBadHtml = text;
		} else {
			return;
		}
	}
}
