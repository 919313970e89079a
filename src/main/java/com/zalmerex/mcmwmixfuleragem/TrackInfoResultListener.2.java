/*
 * Listener for HtmlFetchTask results: a successful fetch passes the item and its Shoutcast info to
 * showTrackInfo, and a failure may record the error text on audio.
 */
package com.zalmerex.mcmwmixfuleragem;

import com.zalmerex.mcmwmixfuleragem.HtmlFetchTask.ResultListener;

final class TrackInfoResultListener implements ResultListener {
    final Audio296475 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio296475 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int status) {
        // Only these error codes keep the error text
        switch (status) {
            // Only these two status values store the text in lastErrorHtml; any other status
            // leaves the previous value in place.
            case -3:
            case -1:
                audio.lastErrorHtml = error;
                break;
        }
    }
}
