/*
 * Forwards fetched ShoutcastInfo for the captured item to audio.applyShoutcastInfo. On error it
 * stores the message in audio.fetchMessage only for status -3 or -1 and ignores every other
 * status.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294074$16 implements HtmlFetchTask.ResultListener {

    Audio294074$16(final Audio294074 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.zalmerex.mcmwmixfuleragem.HtmlFetchTask.ResultListener
    public final void onResult(final ShoutcastInfo result) {
        this.audio.applyShoutcastInfo(this.item, result);
    }

    @Override // com.zalmerex.mcmwmixfuleragem.HtmlFetchTask.ResultListener
    public final void onError(String result, final int status) {
        if (status != -3 && status != -1) {
            return;
        }
        this.audio.fetchMessage = result;
    }

    final Audio294074 audio;
    final AudioItem item;
}
