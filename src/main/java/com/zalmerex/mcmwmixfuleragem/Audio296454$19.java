/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio296454$19
  implements Runnable
{
  final Audio296454 activity;

  Audio296454$19(Audio296454 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
