package com.zalmerex.mcmwmixfuleragem;

final class HtmlFetchListener implements HtmlFetchTask.ResultListener {

	final Audio296477 nextStep;
	final AudioItem ap;
	
	HtmlFetchListener(Audio296477 parent, AudioItem item) {
		nextStep = parent;
		ap = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		nextStep.showTrackInfo(ap, result);
	}

	@Override
	public final void onError(String htmlLocalRef, int resultStatus) {
		// Both -3 and -1 are recorded as failures; other statuses are ignored.
		if (resultStatus == -3 || resultStatus == -1) {
			// if shoutcast page couldn't be parsed - even though file was downloaded - then note it as a failure.
			nextStep.failedBrowsePageRef = htmlLocalRef;
		}
	}
	
}
