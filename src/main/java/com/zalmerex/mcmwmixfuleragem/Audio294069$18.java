/*
 * Runnable that shows dialog 2 for the item without fetched details: title and description come
 * from the item, and the other fields are blank; unlike $17, showTrackInfoOnce runs before the
 * fields are filled.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294069$18 implements Runnable {
final Audio294069 owner; final AudioItem item;
Audio294069$18(
final Audio294069 audio294069, final AudioItem audioItem) {
owner = audio294069; item = audioItem;
}
@Override public final void run() {
owner.removeDialog(3);
owner.playEvenIfDucked();
owner.showTrackInfoOnce();
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.setTrackInfoDescriptionByLocale();
owner.showingTrackInfo = true;
owner.showDialog(2);
}
}
