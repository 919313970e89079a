package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$17
  implements TrackInfoCallback
{
  final Audio296454 this$0;
  final AudioItem val$item;

  Audio296454$17(Audio296454 paramAudio296454, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio296454;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is closed and dialog 2 shown at the end, the same pair the other track info
    // callbacks use.
    this.this$0.removeDialog(3);
    Audio296454.resetTrackInfo(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still opens the dialog, with the title and description from the item and blank
    // artist, album and year.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, since this path has no Shoutcast data.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio296454.populateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio296454.updateTrackInfoViews(this.this$0);
    this.this$0.showDialog(2);
  }
}
