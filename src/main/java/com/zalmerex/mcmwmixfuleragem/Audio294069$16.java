/*
 * Item-load callback: a result goes to the owner's pushSubPlaylist, and failure codes -3 or -1
 * store the message in lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio294069$16 implements Callbacks.ItemCallback {
final Audio294069 owner; final AudioItem item;
Audio294069$16(
final Audio294069 audio294069, final AudioItem item) {
owner = audio294069; this.item = item;
}
@Override public final void onItemLoaded(PlaylistResult result) {
owner.pushSubPlaylist(item, result);
}
@Override public final void onItemFailed(final String message, final int code) {
if (code != -3 && code != -1) {
return;
}
owner.lastBadHtml = message;
}
}
