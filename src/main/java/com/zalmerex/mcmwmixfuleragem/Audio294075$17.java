/*
 * When track info arrives, removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Title and description come from the captured item, and artist, album and year come
 * from the result.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294075$17 implements TrackInfoCallback {

    final Audio294075 activity;
    final AudioItem item;


    Audio294075$17(Audio294075 audio294075, AudioItem audioitem) {
        activity = audio294075;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        // Runs before the fields are assigned, so no value from a previous item survives.
        activity.
                resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoDisplay();
        activity.showDialog(2);
    }
}
