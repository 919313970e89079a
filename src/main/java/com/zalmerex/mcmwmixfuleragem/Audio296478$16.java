/*
 * Receives the outcome of an HTML fetch for one audio item: a result is passed with the activity
 * and item to Audio296478.showTrackInfo. Errors with any other code are ignored.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ItemTrackInfoCallback implements HtmlFetchTask.ResultListener {
    final Audio296478 audio;

    final AudioItem item;

    ItemTrackInfoCallback(final Audio296478 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        Audio296478.showTrackInfo(this.audio, this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // only error codes -3 and -1 keep the returned HTML
        if (errorCode != -3 && errorCode != -1) {
            return;
        }

        this.audio.lastBadHtml = html;
    }
}
