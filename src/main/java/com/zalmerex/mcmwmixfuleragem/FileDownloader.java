/*
 * Requests queue on the IntentService worker thread and are handled one at a time in
 * onHandleIntent. Cancels are caught on the main thread in onStartCommand and recorded in the
 * shared synchronized cancelled set. The copy loop checks that set after each buffer, so a cancel
 * takes effect at the next chunk. Outcomes are reported through broadcast, which copies the
 * request's uri, path and autoplay extras so receivers can match a result to its request.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, asking with ACCEPT_HEADER and
 * refusing a response of an UNACCEPTABLE_MIME_TYPES type. It broadcasts DOWNLOADING when the body
 * starts, then DOWNLOADED, CANCELLED (action.CANCEL for that uri) or ERROR (with ERROR_MESSAGE); a
 * cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
	/**
	 * Uris with a pending cancel, written from the main thread and read from the worker thread,
	 * which is why the set is synchronized.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() { super("FileDownloader"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must reach the download in progress, so it isn't queued behind it.
		if((intent != null) && "com.zalmerex.mcmwmixfuleragem.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"));
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The action is the fixed prefix plus the result name, for example ending in broadcast.ERROR;
	 * AUTOPLAY falls back to false when the request lacks it.
	 */
	private void broadcast(Intent request, String result, String errorMessage) {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", request.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI"));
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH", request.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH"));
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", request.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false));
		if(errorMessage != null) {
			intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.TO_PATH"));
		// Clears any cancel recorded before this download began, so only a cancel that arrives
		// during the copy stops it; a cancel sent while the request was still queued is dropped.
		cancelled.remove(uri);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				broadcast(intent, "ERROR", getString(R.string.download_failed, uri, code + " " + connection.getResponseMessage()));
				return;
			}
			String type = connection.getContentType();
			// Keeps only the media type, lower-cased, so it can match the refused list:
			// "Text/HTML; charset=UTF-8" becomes "text/html", and a missing header becomes "".
			type = (type == null) ? "" : type.split(";")[0].trim().toLowerCase();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.zalmerex.mcmwmixfuleragem.extra.UNACCEPTABLE_MIME_TYPES");
			if((refused != null) && refused.contains(type)) {
				broadcast(intent, "ERROR", getString(R.string.download_failed, uri, type));
				return;
			}
			broadcast(intent, "DOWNLOADING", null);
			boolean cancel = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Stops after the chunk in which a cancel is seen; remove also consumes the
				// cancel, so it can't affect a later request for the same uri.
				for(int n; !cancel && ((n = in.read(buffer)) != -1); ) {
					out.write(buffer, 0, n);
					cancel = cancelled.remove(uri);
				}
			}
			// The file is deleted only after try-with-resources has closed the output stream.
			if(cancel) {
				file.delete();
			}
			broadcast(intent, cancel ? "CANCELLED" : "DOWNLOADED", null);
		} catch (Exception e) {
			// Runs for a failure at any step, so the file at the path is removed even when the
			// body never started.
			file.delete();
			broadcast(intent, "ERROR", getString(R.string.download_failed, uri, e.toString()));
		} finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}
}
