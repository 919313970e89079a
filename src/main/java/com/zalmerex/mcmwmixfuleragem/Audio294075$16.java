/*
 * Item callback bound to one activity and item: a result shows that item's track info, and an
 * error with code -3 or -1 keeps its message in lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294075$16 implements Callbacks.ItemCallback {

    final Audio294075 activity;
    final AudioItem item;


    Audio294075$16(Audio294075 audio294075, AudioItem audioitem) {
        activity = audio294075;
        item = audioitem;

    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {
        activity.showTrackInfo(item, playlistresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
