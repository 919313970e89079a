package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$18
  implements Runnable
{
  final Audio296454 this$0;
  final AudioItem val$item;

  Audio296454$18(Audio296454 paramAudio296454, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio296454;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio296454.resetTrackInfo(this.this$0);
    // Views are refreshed here before the fields are filled, unlike the TrackInfoCallback path,
    // which refreshes after populating.
    Audio296454.updateTrackInfoViews(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio296454.populateTrackInfo(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
