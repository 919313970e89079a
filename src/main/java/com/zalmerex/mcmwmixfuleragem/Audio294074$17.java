/*
 * Once track info arrives, clears dialog 3 and the views, then fills audio's track fields from the
 * info and the item's name and description. It then runs postAudioLoad, marks the info loaded,
 * calls shouldLoadMetaData and shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294074$17 implements TrackInfoCallback {

    Audio294074$17(final Audio294074 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.zalmerex.mcmwmixfuleragem.TrackInfoCallback
    public final void onTrackInfo(final TrackInfo r) {
        this.audio.removeDialog(3);
        this.audio.removeViews();
        this.audio.trackName = this.item.name;
        if (r != null) {
            this.audio.trackTitle = r.title;
            this.audio.trackArtist = r.artist;
            this.audio.trackAlbum = r.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        this.audio.trackComment = "";

        this.audio.trackDescription = this.item.description;

        this.audio.postAudioLoad();

        // The flag is set after postAudioLoad and before shouldLoadMetaData, in that order.
        this.audio.trackInfoLoaded = true;

        this.audio.shouldLoadMetaData();

        this.audio.showDialog(2);
    }

    final Audio294074 audio;
    final AudioItem item;
}
