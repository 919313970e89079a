/*
 * Completes a track load with no track info: it sets the item's name and description and blanks
 * the other fields. Unlike the track-info callback, it calls shouldLoadMetaData before setting the
 * fields and before postAudioLoad.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294074$18 implements Runnable {

    Audio294074$18(final Audio294074 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.removeViews();

        this.audio.shouldLoadMetaData();

        this.audio.trackName = this.item.name;
        this.audio.trackTitle = "";

        this.audio.trackArtist = "";

        this.audio.trackAlbum = "";

        this.audio.trackComment = "";

        this.audio.trackDescription = this.item.description;

        this.audio.postAudioLoad();

        this.audio.trackInfoLoaded = true;

        this.audio.showDialog(2);
    }

    final Audio294074 audio;
    final AudioItem item;
}
