package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;

/**
 * The app's player settings. The app has one player type, streaming through the AudioService.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        // Always STREAM, whatever the context.
        return PlayerType.STREAM;
    }
}
