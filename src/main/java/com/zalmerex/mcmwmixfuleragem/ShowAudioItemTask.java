/*
 * Shows track info for one item without fetched details: it closes dialog 3 and the timeout timer,
 * fills the title and description from the item, blanks the other fields, rebuilds the memo and
 * opens dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class ShowAudioItemTask
implements Runnable
{
  final Audio294070 audio;
  final AudioItem item;
  ShowAudioItemTask( Audio294070 audio, AudioItem item )
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void run()
  {
    audio.removeDialog( 3 ); 
    audio.teardownTrackInfoTimeoutTimer();
    audio.policeDispatchTrackInfo();

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.buildTrackInfoMemo();
    audio.showingTrackInfo = true;

    audio.showDialog( 2 );      
  }
}
