/*
 * Receives track details for one AudioItem, closes dialog 3, refills the activity's track-info
 * fields and opens dialog 2. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo, or are blank when it is null. The Shoutcast field is always
 * cleared.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$17
  implements TrackInfoCallback
{
  final Audio296454 activity;
  final AudioItem item;

  Audio296454$17(Audio296454 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio296454.resetTrackInfo(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio296454.populateTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    Audio296454.updateTrackInfoViews(this.activity);
    this.activity.showDialog(2);
  }
}
