/*
 * Item callback for an Audio307843 that passes each result, together with the queried AudioItem,
 * to the owner through access$3100, and on a failure code of -3 or -1 records the sought file in
 * lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio307843$16 implements Callbacks.ItemCallback {
    final Audio307843 owner;
    final AudioItem query;

    Audio307843$16(Audio307843 owner, AudioItem query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audio307843.access$3100(this.owner, this.query, result);
    }

    @Override
    public final void onFailure(String soughtFile, int alternative) {
        if (alternative == -3 || alternative == -1) {
            this.owner.lastBadHtml = soughtFile;
        }
    }
}
