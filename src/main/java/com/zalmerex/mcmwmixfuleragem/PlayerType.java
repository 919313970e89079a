package com.zalmerex.mcmwmixfuleragem;

/**
 * How the screens' tracks are played.
 */
public enum PlayerType
{
    /**
     * The only value, so every screen plays its tracks the same way.
     */
    STREAM
}
