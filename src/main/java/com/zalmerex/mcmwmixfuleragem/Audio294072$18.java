/*
 * Runnable that fills the owner's trackInfo fields from the item alone, with artist, album, year
 * and Shoutcast left blank, then swaps dialog 3 for dialog 2; unlike the TrackInfo callback, it
 * calls access$5300 before setting the fields.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294072$18 implements Runnable {
    final Audio294072 owner;
    final AudioItem item;

    Audio294072$18(Audio294072 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio294072.access$5100(owner);
        Audio294072.access$5300(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio294072.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
