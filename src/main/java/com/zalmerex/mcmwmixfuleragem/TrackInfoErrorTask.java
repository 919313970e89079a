/*
 * Runnable that removes dialog 3 from the given activity and shows the unable_to_get_track_info
 * string as a toast; 1 is Toast.LENGTH_LONG.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    TrackInfoErrorTask(Audio295612 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio295612 activity;
}
