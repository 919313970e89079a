/*
 * Runs on the IntentService worker thread, one request at a time. The intent names the track, its
 * asset folder and the sound type, all keyed under PREFIX. copyToMediaStore writes the bytes
 * either through the media store (Android 10 and later) or to a file in the public sounds
 * directory (earlier). The new row's Uri then becomes the default for the type, and any failure
 * along the way ends in the ERROR broadcast.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset, a file
 * or a URL) to the shared sounds folder of that type, adds it to the media store and makes it the
 * default with RingtoneManager, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Namespaces both the extras and the result actions, so the broadcast action is PREFIX
     * followed by RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.";

    public SetRingtoneService()
    {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the copy and setting the default succeed.
        String result = "ERROR";
        try
        {
            Uri sound = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            // Runtime exceptions are caught too, such as a SecurityException when the app may not
            // write system settings, so the caller still gets an ERROR broadcast instead of a
            // crashed service.
            e.printStackTrace();
        }
        // Limited to this app's package, so only its own receivers hear the result.
        sendBroadcast(new Intent(PREFIX + result).setPackage(getPackageName()));
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        // Used as both the file name and the display name, e.g. audio294068/bloom.ogg gives
        // bloom.ogg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        // Any type other than notification or alarm goes to the ringtones directory.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        // The extension lookup gives null for an unknown extension, and then audio/mpeg is
        // recorded.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // the track is opened first, so one that can't be read leaves nothing in the media store
        try (InputStream in = open(item, folder))
        {
            ContentResolver resolver = getContentResolver();
            Uri sound;
            File file = null;
            // From Android 10 the store places the file under the relative directory and the bytes
            // go through its output stream, so file stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                // Before Android 10 the row records the absolute path and the bytes are written
                // straight to that file.
                file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // insert gives null when the store won't create the row, and the copy is abandoned.
            if (sound == null)
            {
                throw new IOException("The media store did not take " + name);
            }
            // file is set only on the pre-Android 10 branch, so it chooses where the bytes go.
            try (OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(sound))
            {
                // Copies in 8 KB chunks until read returns -1 at the end of the source.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            return sound;
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // The folder is put in front of the uri only when it is neither null nor empty;
            // otherwise the uri is the asset path as it stands.
            return getAssets().open(((folder != null) && (!"".equals(folder))) ? folder + "/" + item.uri : item.uri);
        }
        // a URL, or the path of a downloaded file
        return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
