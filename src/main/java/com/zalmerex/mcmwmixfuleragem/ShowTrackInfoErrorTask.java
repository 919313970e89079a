/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class ShowTrackInfoErrorTask
implements Runnable
{
  final Audio294070 audio;
  ShowTrackInfoErrorTask( Audio294070 audio )
  {
    this.audio = audio;
  }
  @Override
  public final void run()
  {
    audio.removeDialog( 3 ); 
    Toast.makeText( 
      audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
