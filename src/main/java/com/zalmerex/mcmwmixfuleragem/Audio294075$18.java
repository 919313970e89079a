package com.zalmerex.mcmwmixfuleragem;

/**
 * Shows the track info dialog with only the item's title and description, every other field left
 * blank.
 */
final class Audio294075$18 implements Runnable {

    final Audio294075 this$0;
    final AudioItem val$item;


    Audio294075$18(Audio294075 audio294075, AudioItem audioitem) {
        this$0 = audio294075;
        val$item = audioitem;

    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // Unlike the callback path, the display is updated before the fields are set, so it does
        // not show the new values.
        this$0.updateTrackInfoDisplay();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
