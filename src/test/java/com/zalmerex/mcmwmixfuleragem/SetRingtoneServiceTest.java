/*
 * Robolectric tests of SetRingtoneService, fed the extras a screen sends and run by calling
 * onHandleIntent directly. Each test reads the action of the latest broadcast and the default
 * ringtone RingtoneManager reports. A readable asset must become the default ringtone with
 * identical bytes and type audio/ogg; a missing one gives the ERROR broadcast and leaves no
 * default set.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Setting a track as a sound, with the intent a screen sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private String setRingtone(String file)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // The ASSET track type makes the file name an asset path, such as audio294072/dawn.ogg.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", new AudioItem(file, "Bell", "", AudioItem.TrackType.ASSET));
        // The cast picks the String overload of putExtra for the null folder.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", (String)null);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Calling onHandleIntent directly runs the request synchronously, so its broadcast is
        // already recorded below.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops when read returns -1 at end of stream; each pass appends only the n bytes
        // actually read.
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        // The stream is closed here, so callers pass a stream they will not reuse.
        in.close();
        return out.toByteArray();
    }

    @Test
    public void theDefaultRingtoneIsTheCopiedTrack() throws IOException
    {
        assertEquals("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET", setRingtone("audio294072/dawn.ogg"));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("audio/ogg", app.getContentResolver().getType(ringtone));
        // The asset and the ringtone's content are compared byte for byte.
        assertArrayEquals(read(app.getAssets().open("audio294072/dawn.ogg")), read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError()
    {
        assertEquals("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR", setRingtone("missing.ogg"));
        // The failed request must leave the ringtone default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
