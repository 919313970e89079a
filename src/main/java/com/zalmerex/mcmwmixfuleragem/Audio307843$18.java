/*
 * Runnable for an Audio307843 that shows dialog 2 without track metadata: it removes dialog 3,
 * takes the title and description from the queried AudioItem, and sets every other trackInfo field
 * to an empty string.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio307843$18 implements Runnable {
    final Audio307843 owner;
    final AudioItem query;

    Audio307843$18(Audio307843 owner, AudioItem query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio307843.access$5100(this.owner);
        Audio307843.access$5300(this.owner);
        this.owner.trackInfoTitle = this.query.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.query.description;
        Audio307843.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
