package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio296476$19
    implements Runnable
{

    final Audio296476 this$0;

    @Override
    public final void run()
    {
        // The pending dialog 3 is removed before the failure toast, so it does not stay on screen.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio296476$19(Audio296476 audio296476)
    {
        this$0 = audio296476;
    }
}
