/*
 * Fills the activity's track-info fields for one item from a track-info reply, using the returned
 * artist, album and year or blanks when info is null. It closes dialog 3 and the timeout timer,
 * rebuilds the memo and shows dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class AudioInfoCallback
implements TrackInfoCallback
{
  final Audio294070 audio;
  final AudioItem item;
  AudioInfoCallback( Audio294070 audio, AudioItem item )
  {
    this.audio = audio;
    this.item = item;
  }
  @Override
  public final void onTrackInfo( TrackInfo info )
  {
    audio.removeDialog( 3 ); 

    audio.teardownTrackInfoTimeoutTimer();

    audio.trackInfoTitle = item.title;
    if ( info != null ) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    audio.buildTrackInfoMemo();
    audio.showingTrackInfo = true;

    audio.policeDispatchTrackInfo();
    audio.showDialog( 2 );      
  }
}
