/*
 * Shows dialog 2 for an item without any lookup result. Only title and description are filled and
 * the other fields are blanked, following the same order of steps as Audio294075$17.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294075$18 implements Runnable {

    final Audio294075 activity;
    final AudioItem item;


    Audio294075$18(Audio294075 audio294075, AudioItem audioitem) {
        activity = audio294075;
        item = audioitem;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
