package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache index from FILENAME in the app's files and answers LOADED with it (extra
 * AUDIO_CACHE), or ERROR when it can't. A file not yet written is an empty index.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
		Intent reply = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.LOADED");
		try {
			// A missing FILENAME extra makes this throw NullPointerException, so the reply is
			// ERROR.
			File file = new File(getFilesDir(), filename);
			AudioCacheMap cache = new AudioCacheMap();
			if(file.exists()) {
				// The whole file is read into one buffer; if it ends early, readFully throws and
				// the reply is ERROR.
				byte[] data = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					in.readFully(data);
				}
				cache = AudioCacheMap.fromJson(new String(data, StandardCharsets.UTF_8));
			}
			reply.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUDIO_CACHE", cache);
		} catch (Exception e) {
			// Any failure, including bad JSON or an unknown state name, changes only the action.
			// No AUDIO_CACHE extra is added, because the put above is never reached.
			reply.setAction("com.zalmerex.mcmwmixfuleragem.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME is echoed on both replies so a receiver can tell which index the answer is for.
		reply.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
