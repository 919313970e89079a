package com.zalmerex.mcmwmixfuleragem;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order and repeat and shuffle modes.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpansionMode { AUTOMATIC }

	/** MANUAL is a press of next; COMPLETED is the end of a track, which repeats under ONE_TRACK. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	/** Asset uris are relative to this folder; null or empty means the assets' root. */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	public String activityClassName;
	/** The player's state for this playlist, as a screen last copied it from the audio service. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Item indices in play order; the shuffled order when shuffled. */
	private final List<Integer> order = new ArrayList<>();
	/**
	 * Starts at 0; getCurrentIndex turns it into -1 while the list is empty.
	 */
	private int currentIndex;

	/**
	 * order is sized from the list here; tracks added to it later get no place in play order.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++) order.add(i);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches.
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public boolean isPlayable(int index) {
		return isValidIndex(index) && items.get(index).uri != null && items.get(index).uri.length() > 0;
	}

	public int getCurrentIndex() {
		return isValidIndex(currentIndex) ? currentIndex : -1;
	}

	public void setCurrentIndex(int index) {
		// Out-of-range indices are ignored, leaving the current track as it was.
		if (isValidIndex(index)) currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in play order. Returns false, staying put, at the end of the list
	 * unless all tracks repeat; at the end of a track under ONE_TRACK it stays on that track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) return false;
		// Returns true without moving, so the same track plays again.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) return true;
		// Order [2,0,1] with current 0 is position 1, so the next track is 1; a current track
		// missing from order gives -1, and so the first in order.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; wraps to the last only when all tracks repeat. */
	public boolean previous() {
		if (items.isEmpty()) return false;
		// A current track missing from order gives -2, which wraps only under ALL_TRACKS.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		Collections.shuffle(order);
		// The Integer cast removes by value, not by position: [3,0,2,1] with current 2 becomes
		// [2,3,0,1].
		if (order.remove((Integer) currentIndex)) order.add(0, currentIndex);
	}

	/** The same playlist: same id and the same tracks in the same list order. */
	public boolean sameAs(Playlist other) {
		if (other == null || items.size() != other.items.size()) return false;
		// Two null ids count as equal.
		if (id == null ? other.id != null : !id.equals(other.id)) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	/** The same playlist in the same play order. */
	public boolean matches(Playlist other) {
		// sameAs ignores play order and the current track; this also needs equal order.
		return sameAs(other) && order.equals(other.order);
	}

	/** The very same playlist object. */
	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	/** Debug logging of playlist changes is off in this build. */
	public static boolean isDebugEnabled() {
		return false;
	}

	/** True if a track of the screen's arrays is a feed or playlist that expands over the network. */
	public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesId);
		String[] files = res.getStringArray(filesId);
		// Stops at the shorter array; files sets only the bound.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.of(types[i]).isExpandable()) return true;
		}
		return false;
	}

	/**
	 * Writes a playlist as JSON to a file in the app's files directory and reads it back. state
	 * tells where it stands; setting it to CANCELLED from another thread stops a read.
	 */
	public static class PlaylistLoader {

		public enum CancelReason { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a cancel written by another thread is seen by the reading loop.
		 */
		public volatile CancelReason state = CancelReason.PENDING;
		/** The file's last-modified time, set by open. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == CancelReason.PENDING;
		}

		public boolean isRunning() {
			return state == CancelReason.RUNNING;
		}

		public boolean isFailed() {
			return state == CancelReason.FAILED;
		}

		public boolean isCancelled() {
			return state == CancelReason.CANCELLED;
		}

		private void setState(CancelReason newState) {
			// CANCELLED is final, so a cancel made during open, read or save outlasts any later
			// RUNNING, DONE or FAILED.
			if (state != CancelReason.CANCELLED) state = newState;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that is not a
		 * playlist leaves the loader FAILED.
		 */
		public void open(Context context, String filename) throws IOException {
			setState(CancelReason.RUNNING);
			File file = new File(context.getFilesDir(), filename);
			try (InputStream in = new FileInputStream(file)) {
				timestamp = file.lastModified();
				json = new JSONObject(readAll(in));
			} catch (JSONException e) {
				setState(CancelReason.FAILED);
			} catch (IOException e) {
				setState(CancelReason.FAILED);
				throw e;
			}
		}

		/** The playlist read by open, or null if open failed or the loader was cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			if (json == null || isCancelled() || isFailed()) return null;
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				// Checks cancel between entries, so a long list can stop early.
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject o = array.getJSONObject(i);
					items.add(new AudioItem(o.optString("uri", null), o.optString("title", null),
							o.optString("description", null), AudioItem.TrackType.of(o.optString("source"))));
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.activityClassName = json.optString("activityClassName", null);
				// A missing key or unknown enum name ends as FAILED, rethrown as IOException.
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
				JSONArray order = json.getJSONArray("order");
				// A saved order is used only when its length matches the items; otherwise tracks
				// play in list order.
				if (order.length() == items.size()) {
					p.order.clear();
					for (int i = 0; i < order.length(); i++) p.order.add(order.getInt(i));
				}
				// A missing index reads as 0; one out of range is ignored, leaving 0.
				p.setCurrentIndex(json.optInt("currentIndex"));
				setState(CancelReason.DONE);
				// A cancel can land after DONE was set, so the result is checked once more.
				return isCancelled() ? null : p;
			} catch (JSONException | IllegalArgumentException e) {
				setState(CancelReason.FAILED);
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(CancelReason.RUNNING);
			try {
				JSONObject o = new JSONObject();
				// org.json drops a key put with null, so a null field reads back as null through
				// optString(..., null).
				o.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				o.put("activityClassName", playlist.activityClassName);
				o.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name());
				o.put("expansionMode", playlist.expansionMode.name());
				o.put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order));
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name()));
				}
				o.put("items", array);
				// Overwrites any earlier file of that name.
				try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
				setState(CancelReason.DONE);
			} catch (JSONException | IOException e) {
				setState(CancelReason.FAILED);
				// An IOException passes through as is; a JSONException is wrapped.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track
	 * types). A podcast track (RSS feed) or playlist track (m3u or pls) is fetched over HTTP and
	 * its entries take its place.
	 */
	public static class PlaylistExpander {

		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String id;
		public String name;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		/**
		 * Volatile because cancel runs on another thread while fetch sets and clears this.
		 */
		private volatile HttpURLConnection connection;

		/** An empty expander, to be given tracks or built as the shell of a playlist. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Stops an expansion under way; its playlist is not built. */
		public void cancel() {
			state = State.CANCELLED;
			// Read once into a local, since fetch may null the field between check and disconnect.
			HttpURLConnection c = connection;
			// Disconnecting breaks a blocked read, so fetch throws; state stays CANCELLED, as only
			// RUNNING turns FAILED.
			if (c != null) c.disconnect();
		}

		public PlaylistExpander withResources(Context context, int filesId, int titlesId,
				int descriptionsId, int trackTypesId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
					res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Only a PENDING expander starts; a call after DONE, FAILED or CANCELLED adds nothing.
			if (state == State.PENDING) state = State.RUNNING;
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				// Shorter arrays give null for the missing type, title or description.
				AudioItem.TrackType type = AudioItem.TrackType.of(i < trackTypes.length ? trackTypes[i] : null);
				String title = i < titles.length ? titles[i] : null;
				String description = i < descriptions.length ? descriptions[i] : null;
				if (!type.isExpandable()) {
					items.add(new AudioItem(files[i], title, description, type));
					continue;
				}
				try {
					String body = fetch(files[i]);
					if (type == AudioItem.TrackType.PODCAST) {
						addFeed(body);
					} else {
						addPlaylist(body, title);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The first failure ends the loop, and build then drops every track gathered.
					if (state == State.RUNNING) state = State.FAILED;
				}
			}
			if (state == State.RUNNING) state = State.DONE;
			return this;
		}

		/** The playlist, or null if the expansion failed or was cancelled. */
		public Playlist build() {
			if (state == State.FAILED || state == State.CANCELLED) return null;
			Playlist p = new Playlist(new ArrayList<>(items));
			p.id = id;
			p.name = name;
			p.expansionMode = expansionMode;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.activityClassName = activityClassName;
			// currentIndex is still 0 here, so a shuffled playlist starts with the first track.
			if (shuffleMode == ShuffleMode.SHUFFLE) p.shuffle();
			return p;
		}

		private String fetch(String address) throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
			// Published so cancel can disconnect it.
			connection = c;
			try (InputStream in = c.getInputStream()) {
				// Codes of 400 and up already throw from getInputStream; this catches any other
				// answer but 200.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
				return readAll(in);
			} finally {
				c.disconnect();
				connection = null;
			}
		}

		/** An RSS feed: each item with an enclosure becomes a track. */
		private void addFeed(String body) throws Exception {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(body));
			String title = null, description = null, url = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// getName is null for text events; the equals calls below stay null-safe.
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
					inItem = true;
					// Cleared per item so one item's fields never carry into the next.
					title = description = url = null;
				} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
					title = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
					description = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
					// The last enclosure in an item wins; title and description outside items,
					// such as the channel's, are skipped.
					url = parser.getAttributeValue(null, "url");
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
					inItem = false;
					// An item without an enclosure url adds no track.
					if (url != null) items.add(new AudioItem(url, title, description, AudioItem.TrackType.URL));
				}
			}
		}

		/** An m3u or pls playlist: each entry becomes a live stream under the track's title. */
		private void addPlaylist(String body, String title) {
			for (String line : body.split("\r?\n")) {
				line = line.trim();
				if (line.matches("(?i)File\\d+=.*")) {
					line = line.substring(line.indexOf('=') + 1).trim();
				} else if (line.isEmpty() || line.startsWith("#") || line.startsWith("[") || line.matches("\\w+=.*")) {
					continue;
				}
				items.add(new AudioItem(line, title, null, AudioItem.TrackType.LIVE_STREAM));
			}
		}
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		// Always decoded as UTF-8, whatever charset the source declares.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
