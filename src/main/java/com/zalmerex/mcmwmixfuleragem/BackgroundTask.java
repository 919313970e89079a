/*
 * Declares the queries and updates of a download cache index keyed by track uri, holding for each
 * uri a CacheState, a progress value, a downloaded flag and a file path, with a single
 * StatusListener slot for state changes.
 */
package com.zalmerex.mcmwmixfuleragem;

import com.zalmerex.mcmwmixfuleragem.CacheItem.CacheState;

/**
 * The download cache index, by track uri: AudioCacheMap holds it, AudioCacheService hands on to it.
 */
public interface BackgroundTask {
	interface StatusListener {
		void onStatusChanged(String uri, CacheState status);
	}

	CacheItem getItem(String uri);
	String getCacheDirectory();
	void setListener(StatusListener l);
	void setProgress(String uri, int progress);
	void updateProgressStatus(String uri, int progress, CacheState status);
	void setStatus(String uri, CacheState status);
	void setFilePath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean isTracked(String uri);
	boolean hasFile(String uri);
	CacheState getStatus(String uri);
	String getFilePath(String uri);
	String getFileName(String uri);
	String createFilePath(String uri);
}
