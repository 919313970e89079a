/*
 * Callback that shows track info fetched for an item. It combines the item's title and description
 * with the artist, album and year from info, refreshes the views and shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio296475 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio296475 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with the artist, album and year left empty.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Unlike ShowItemTrackInfoRunnable, the dialog is prepared after the fields are set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
