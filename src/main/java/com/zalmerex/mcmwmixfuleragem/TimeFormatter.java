package com.zalmerex.mcmwmixfuleragem;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the screens show it, "m:ss".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(long ms)
    {
        // Negative times clamp to zero, and minutes do not wrap into hours; 125000 ms gives
        // "2:05", 3600000 gives "60:00", and -5 gives "0:00".
        long seconds = Math.max(0L, ms) / 1000L;
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
