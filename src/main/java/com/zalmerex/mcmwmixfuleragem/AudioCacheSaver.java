/*
 * Overwrites the file with the index's UTF-8 JSON, the same format AudioCacheLoader reads back.
 * Each reply carries the filename back, so a receiver can tell which save it answers.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache index (extra AUDIO_CACHE) to FILENAME in the app's files and answers SAVED, or
 * ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.zalmerex.mcmwmixfuleragem.extra.AUDIO_CACHE");
		String result = "SAVED";
		// FileOutputStream truncates any existing file. A missing cache or filename extra throws
		// NullPointerException here, which is caught and reported as ERROR.
		try (OutputStream out = new FileOutputStream(new File(getFilesDir(), filename))) {
			out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			result = "ERROR";
		}
		// The result word is appended to the broadcast prefix, so the action ends in either SAVED
		// or ERROR.
		Intent reply = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
