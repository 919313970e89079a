package com.zalmerex.mcmwmixfuleragem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder) or a URL.
 */
public class AudioItem implements Parcelable {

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
				// Names match ignoring case and surrounding spaces, so " Podcast " gives PODCAST.
				// A null name is compared as "" and matches nothing.
				if (t.name().equalsIgnoreCase(name == null ? "" : name.trim())) return t;
			}
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public TrackType source;
	/** The track's tags, where known; the screens put them in a shared text. */
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The item that stands for no track; it is the same track as no other item. */
	public static AudioItem empty() {
		// Its uri is null, so isSameAs is false for it, even against another empty item.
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
		// URL, PODCAST and PLAYLIST items count; ASSET and LIVE_STREAM do not.
		return isRemote() && !source.isLiveStream();
	}

	/** A remote track's address can be shared; an asset's cannot. */
	public boolean hasShareableUrl() {
		return isRemote() && uri != null && uri.length() > 0;
	}

	public boolean isSameAs(AudioItem other) {
		// Both address and type must match. The same uri as an ASSET and as a URL are different
		// tracks.
		return other != null && uri != null && uri.equals(other.uri) && source == other.source;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null on either side gives false.
		return a != null && a.isSameAs(b);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Fields must be read in exactly the order writeToParcel writes them. The type travels
			// by enum name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// source must not be null here, and renaming a TrackType breaks reading parcels written
		// before the rename.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
