package com.zalmerex.mcmwmixfuleragem;

/**
 * The largest bitmap a hardware canvas draws, as MaxTextureSizeLinearLayout records it; 2048 until then.
 */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
