/*
 * Routes an HTML fetch for one audio item back to the activity. Success passes the item and the
 * fetched Shoutcast info to showSongInfo, and an error records its text in lastBadHtml, subject to
 * the code filter below.
 */
package com.zalmerex.mcmwmixfuleragem;

final class AudioItemListener
implements HtmlFetchTask.ResultListener
{
  final Audio294070 audio;
  final AudioItem item;
  AudioItemListener( Audio294070 audio, AudioItem item )
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onResult( ShoutcastInfo item )
  {
    // this.item is the AudioItem; the parameter named item is the ShoutcastInfo and shadows it.
    audio.showSongInfo( this.item, item );
  }
  @Override
  public final void onError( String error, int eventId )
  {
    // only error codes -3 and -1 keep the error text
    if ( (eventId != -3) &&
         (eventId != -1) )
    {
      return;
    }
    audio.lastBadHtml = error;
  }
}
