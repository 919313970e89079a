/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class Audio296476$19
    implements Runnable
{

    final Audio296476 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio296476$19(Audio296476 activity)
    {
        this.activity = activity;
    }
}
