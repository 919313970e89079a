package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$16
  implements HtmlFetchTask.ResultListener
{
  final Audio296454 this$0;
  final AudioItem val$item;

  Audio296454$16(Audio296454 paramAudio296454, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio296454;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -1 and -3 record the HTML that failed; every other code is ignored.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    // Runs the item's track display with whatever Shoutcast info the fetch returned.
    Audio296454.showTrackInfo(this.this$0, this.val$item, paramShoutcastInfo);
  }
}
