package com.zalmerex.mcmwmixfuleragem;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder) or a URL.
 */
public class AudioItem {

	/**
	 * The track types of a screen's track_types array, by lower-case name. A podcast (RSS feed)
	 * or a playlist (m3u / pls) is expanded into its entries.
	 */
	public enum TrackType {
		ASSET, URL, LIVE_STREAM, PODCAST, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isExpandable() {
			return this == PODCAST || this == PLAYLIST;
		}

		/** An unknown or empty name counts as an asset. */
		public static TrackType of(String name) {
			for (TrackType t : values()) {
				if (t.name().equalsIgnoreCase(name == null ? "" : name.trim())) return t;
			}
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The item that stands for no track; it is the same track as no other item. */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, TrackType.ASSET);
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	public boolean isRemote() {
		return !isAsset();
	}

	/** A remote track that is not a live stream can be saved to the cache. */
	public boolean isDownloadable() {
		return isRemote() && !source.isLiveStream();
	}

	/** A remote track's address can be shared; an asset's cannot. */
	public boolean hasShareableUrl() {
		return isRemote() && uri != null && uri.length() > 0;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}
}
