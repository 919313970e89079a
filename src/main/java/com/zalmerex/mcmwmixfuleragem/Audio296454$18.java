/*
 * Shows track info for one AudioItem with no fetched details: it closes dialog 3, blanks artist,
 * album, year and Shoutcast, takes title and description from the item, and opens dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$18
  implements Runnable
{
  final Audio296454 activity;
  final AudioItem item;

  Audio296454$18(Audio296454 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio296454.resetTrackInfo(this.activity);
    // Here the views are updated before the new field values are assigned.
    Audio296454.updateTrackInfoViews(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio296454.populateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
