package com.zalmerex.mcmwmixfuleragem;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio294075$17 implements TrackInfoCallback {

    final Audio294075 this$0;
    final AudioItem val$item;


    Audio294075$17(Audio294075 audio294075, AudioItem audioitem) {
        this$0 = audio294075;
        val$item = audioitem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.
                resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // With no track info the fields become empty strings, never null. Title and description
        // come from the item either way.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
