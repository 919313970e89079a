/*
 * Track-info callback for an Audio307843 that removes dialog 3, fills the owner's trackInfo fields
 * from the queried AudioItem and the returned TrackInfo, then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio307843$17 implements TrackInfoCallback {
    final Audio307843 owner;
    final AudioItem query;

    Audio307843$17(Audio307843 owner, AudioItem query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final void onTrackInfo(TrackInfo alternative) {
        this.owner.removeDialog(3);
        Audio307843.access$5100(this.owner);
        this.owner.trackInfoTitle = this.query.title;
        TrackInfo trackInfoInPlace = alternative;
        // With no TrackInfo, artist, album and year are set to empty strings, so the dialog still
        // shows the title and description taken from the query.
        if (trackInfoInPlace != null) {
            this.owner.trackInfoArtist = trackInfoInPlace.artist;
            this.owner.trackInfoAlbum = trackInfoInPlace.album;
            this.owner.trackInfoYear = trackInfoInPlace.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.query.description;
        Audio307843.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio307843.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
