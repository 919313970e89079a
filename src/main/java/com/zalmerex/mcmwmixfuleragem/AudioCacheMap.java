/*
 * Keeps a CacheItem record (state, downloaded flag, file path, progress) for each uri, and turns
 * the whole map into a JSON object keyed by uri and back. That JSON string is also what crosses a
 * Parcel, and what AudioCacheSaver and AudioCacheLoader write and read. Getters fall back to
 * CacheItem.empty() for an unknown uri, so reading never adds an entry; only the setters, through
 * track, do.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalmerex.mcmwmixfuleragem.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The in-memory cache index: a CacheItem per track uri. A setter on an untracked uri starts tracking
 * it; the listener hears each change of state.
 */
public class AudioCacheMap implements BackgroundTask, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * The listener is not part of the JSON, so a map rebuilt by fromJson or from a Parcel has no
	 * listener until setListener is called.
	 */
	private StatusListener listener;

	public AudioCacheMap() {}

	/**
	 * Looks up the entry or inserts a fresh CacheItem, so each setter always works on a record
	 * that stays in the map.
	 */
	private CacheItem track(String uri) {
		CacheItem item = items.get(uri);
		if(item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String uri) { return isTracked(uri) ? items.get(uri) : CacheItem.empty(); }

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalmerex.mcmwmixfuleragem/cache/audio").getPath();
	}

	@Override
	public void setListener(StatusListener l) { listener = l; }

	@Override
	public void setProgress(String uri, int progress) { track(uri).progress = progress; }

	@Override
	public void updateProgressStatus(String uri, int progress, CacheState status) {
		// Progress is set first so that a listener woken by the status change already sees the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		CacheItem item = track(uri);
		// For a new entry this compares against the state a fresh CacheItem starts with, so
		// setting that same state sends no event.
		if(item.state != status) {
			item.state = status;
			if(listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setFilePath(String uri, String path) { track(uri).filePath = path; }

	@Override
	public void setDownloaded(String uri, boolean downloaded) { track(uri).downloaded = downloaded; }

	@Override
	public boolean isTracked(String uri) { return items.containsKey(uri); }

	/** True when the entry says its file is downloaded to a known path. */
	@Override
	public boolean hasFile(String uri) { return isTracked(uri) && items.get(uri).downloaded && (items.get(uri).filePath.length() > 0); }

	@Override
	public CacheState getStatus(String uri) { return getItem(uri).state; }

	@Override
	public String getFilePath(String uri) { return getItem(uri).filePath; }

	@Override
	public String getFileName(String uri) { return new File(getFilePath(uri)).getName(); }

	/** A path in the cache directory named by the uri's hash and its last segment. */
	@Override
	public String createFilePath(String uri) {
		String last = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash keeps two uris with the same last segment apart; a negative hash prints as
		// eight hex digits.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + last).getPath();
	}

	/** The index as JSON: uri -> {state, downloaded, path, progress}. */
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			// The state is stored by enum name, which fromJson reads back with valueOf.
			json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("downloaded", item.downloaded).put("path", item.filePath).put("progress", item.progress));
		}
		return json.toString();
	}

	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.track(uri);
			// An unknown state name throws IllegalArgumentException, and a missing key throws
			// JSONException; AudioCacheLoader turns either into ERROR.
			item.state = CacheState.valueOf(o.getString("state"));
			item.downloaded = o.getBoolean("downloaded");
			item.filePath = o.getString("path");
			item.progress = o.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			dest.writeString(toJson());
		} catch (JSONException e) {
			// writeToParcel cannot throw a checked exception, so the JSON failure is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) { return new AudioCacheMap[size]; }
	};
}
