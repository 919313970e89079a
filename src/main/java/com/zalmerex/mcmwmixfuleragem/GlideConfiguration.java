package com.zalmerex.mcmwmixfuleragem;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applied by Glide when it builds its instance; only the decode format is changed here.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images keep full 8888 color and alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
