package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio299889$19 implements Runnable
{
  final Audio299889 owner;

  Audio299889$19(Audio299889 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.audio_track_info_could_not_retrieve_info, 1).show();
  }
}
