/*
 * Track-info callback: removes dialog 3, calls playEvenIfDucked, fills the owner's track-info
 * fields from the item and TrackInfo, then shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294069$17 implements TrackInfoCallback {
final Audio294069 owner; final AudioItem item;
Audio294069$17(
final Audio294069 audio294069, final AudioItem audioItem) {
owner = audio294069; item = audioItem;
}
@Override public final void onTrackInfo(final TrackInfo trackInfo) {
owner.removeDialog(3);
owner.playEvenIfDucked();
owner.trackInfoTitle = item.title;
// A null TrackInfo still shows the dialog, with blank artist, album and year.
if (trackInfo != null) {
owner.trackInfoArtist = trackInfo.artist;
owner.trackInfoAlbum = trackInfo.album;
owner.trackInfoYear = trackInfo.year;
}
else {
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
}
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.setTrackInfoDescriptionByLocale();
owner.showingTrackInfo = true;
owner.showTrackInfoOnce();
owner.showDialog(2);
}
}
