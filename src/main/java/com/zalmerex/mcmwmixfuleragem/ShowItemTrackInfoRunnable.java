/*
 * Shows the track-info dialog for an item using only its title and description: run removes dialog
 * 3, resets and prepares the info state, clears the artist, album, year and shoutcast fields,
 * refreshes the views, then shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ShowItemTrackInfoRunnable implements Runnable {
    final Audio296475 audio;
    final AudioItem item;

    ShowItemTrackInfoRunnable(Audio296475 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
