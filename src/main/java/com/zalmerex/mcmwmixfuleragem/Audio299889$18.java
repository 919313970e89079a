/*
 * Shows dialog 2 in place of dialog 3 without any lookup result: the title and description come
 * from the item, every other track info field is emptied, and the pending task and item are
 * cleared.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio299889$18 implements Runnable
{
  final Audio299889 owner;
  final AudioItem item;

  Audio299889$18(Audio299889 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
