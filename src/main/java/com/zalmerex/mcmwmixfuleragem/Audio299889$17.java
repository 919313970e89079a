/*
 * Callback for a track info lookup on one item: it removes dialog 3, clears the owner's pending
 * task and item, fills the owner's track info fields from the item and the result, then shows
 * dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio299889$17 implements TrackInfoCallback
{
  final Audio299889 owner;
  final AudioItem item;

  Audio299889$17(Audio299889 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
