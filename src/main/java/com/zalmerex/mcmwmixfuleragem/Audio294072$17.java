/*
 * Track-info callback that copies a lookup result into the owner's trackInfo fields, taking title
 * and description from the item, then shows dialog 2 in place of dialog 3.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294072$17 implements TrackInfoCallback {
    final Audio294072 owner;
    final AudioItem item;

    Audio294072$17(Audio294072 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        Audio294072.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // A null track leaves artist, album and year as empty strings rather than null; the
        // Shoutcast field is cleared in both cases.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio294072.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio294072.access$5300(owner);
        owner.showDialog(2);
    }
}
