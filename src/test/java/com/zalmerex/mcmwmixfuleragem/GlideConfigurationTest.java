package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glide's part, as far as the stand-in goes: the modules named in the manifest, applied to a builder. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void theManifestsModuleMakesGlideDecodeInFullColour() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        GlideBuilder builder = new GlideBuilder();
        int modules = 0;
        for (String key : metaData.keySet()) {
            if ("GlideModule".equals(metaData.getString(key))) {
                ((com.bumptech.glide.d.a) Class.forName(key).getDeclaredConstructor().newInstance()).a(builder);
                modules++;
            }
        }
        assertEquals(1, modules);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.decodeFormat);
    }
}
