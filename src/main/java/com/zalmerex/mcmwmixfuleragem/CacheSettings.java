package com.zalmerex.mcmwmixfuleragem;

import android.os.Environment;

/**
 * The cache settings: the cache lives on external storage, keeps downloaded files, and downloads
 * only on request.
 */
public final class CacheSettings {
	private CacheSettings() {}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage leaves the cache unavailable.
	 */
	public static boolean isCacheAvailable() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

	public static boolean isCacheEnabled() { return true; }

	public static boolean isAutoDownload() { return false; }
}
