/*
 * Checks that the Glide instance built for the app context decodes with PREFER_ARGB_8888, as the
 * module in the manifest sets it.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Glide reads the module named in the manifest and builds its instance with it. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void theManifestsModuleMakesGlideDecodeInFullColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Glide keeps this field private, so it is read through reflection; the field name must
        // match the Glide on the classpath.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
    }
}
