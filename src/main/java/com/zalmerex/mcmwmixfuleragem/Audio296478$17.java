/*
 * Once track info for an item arrives, this fills the activity's track-info fields and shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from trackInfo, or become empty strings when it is null. The shoutcast field is
 * always cleared. clearTrackInfo runs before the fields are assigned and refreshTrackInfoViews
 * after, so the views show only the new values.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Audio296478 audio;

    final AudioItem item;

    TrackInfoResultCallback(final Audio296478 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio296478.clearTrackInfo(this.audio);
		this.audio.trackInfoTitle = this.item.title;
        if(trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio296478.refreshTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio296478.resetTrackInfoState(this.audio);
        this.audio.showDialog(2);
    }
}
