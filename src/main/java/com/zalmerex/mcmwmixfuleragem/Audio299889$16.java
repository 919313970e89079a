/*
 * Listener for one HtmlFetchTask about one AudioItem: a successful fetch passes the result and the
 * item to the owner's showTrackInfo, and on some errors the error text is kept in the owner's
 * lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio299889$16 implements HtmlFetchTask.ResultListener {

    final Audio299889 owner;
    final AudioItem item;
    
    Audio299889$16(Audio299889 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String error, int errCode) {
        // Only error codes -3 and -1 keep the returned text
        switch (errCode) {
            case -3:
            case -1: {
                owner.lastBadHtml = error;
                break;
            }
            default: {
                break;
            }
        }
    }
}
