package com.zalmerex.mcmwmixfuleragem;

/**
 * One track in the download cache index: its state, whether its file is downloaded, the file's path
 * and the playback position kept for it.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * A new item is NONE, not downloaded, with progress 0.
	 */
	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	/**
	 * Starts empty rather than null.
	 */
	String filePath = "";
	int progress;

	/** A fresh item for a uri the cache doesn't track. */
	public static CacheItem empty() { return new CacheItem(); }
}
