/*
 * Shows track info for an item without fetched metadata: it removes dialog 3, clears and resets
 * the stored state, and takes the title and description from the item, leaving every other field
 * empty. It then refreshes the views and shows dialog 2. Unlike the result callback, the reset
 * runs before the fields are assigned.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ShowTrackInfoTask implements Runnable {
    final Audio296478 audio;

    final AudioItem item;

    ShowTrackInfoTask(final Audio296478 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio296478.clearTrackInfo(this.audio);
        Audio296478.resetTrackInfoState(this.audio);
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        Audio296478.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
