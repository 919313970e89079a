/*
 * Parameterized Robolectric tests that load each Audio<id>_PlaylistManager class by name and drive
 * it through reflection. Requests go straight to onHandleIntent, and the static current playlist
 * and status are read and set through call(). A local HttpServer serves an RSS feed and an M3U
 * list for EXPAND requests. Track arrays come from a Resources stub placed in the service's base
 * context and keyed by the resource ids the intent carries. Outcomes are read from the latest
 * broadcast on the application shadow.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the 19 playlist managers, driven by the intents a screen sends, answers with the
 * broadcasts and keeps the status its code promises.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share one prefix across every manager, whereas action and broadcast names include
	 * the id.
	 */
	private static final String X = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.";
	/**
	 * The feed has two items: only the first has a description, and both enclosures are only
	 * compared as strings, never fetched.
	 */
	private static final String FEED = "<rss><channel><item><title>One</title><description>First</description>"
			+ "<enclosure url=\"http://127.0.0.1/one.mp3\"/></item><item><title>Two</title>"
			+ "<enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>";

	/**
	 * Naming each run "{0}" labels it with its id.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> ids() {
		List<Object[]> ids = new ArrayList<>();
		for (String id : "294068 294069 294070 294071 294072 294073 294074 294075 294076 295612 295615 296454 296475 296476 296477 296478 297244 299889 307843".split(" ")) {
			ids.add(new Object[] {id});
		}
		return ids;
	}

	private final String id;
	private final Class<?> cls;
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String feedUrl;

	public PlaylistManagerTest(String id) throws Exception {
		this.id = id;
		// Class.forName throws here, so a run fails at construction if its id has no matching
		// class.
		cls = Class.forName("com.zalmerex.mcmwmixfuleragem.Audio" + id + "_PlaylistManager");
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/live.m3u", exchange -> {
			// The stream address carries a query string, which the M3U test expects to survive
			// expansion whole.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nhttp://127.0.0.1/live?station=1\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
		// The (Object) cast passes one null argument rather than a null varargs array, clearing
		// the static playlist so each test starts without one.
		call("setCurrentPlaylist", (Object) null);
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void saveThenLoadGivesBackTracksAndModes() throws Exception {
		// Expanding one asset and the two-item feed gives 3 tracks.
		Playlist shell = expandTo(new String[] {"a.mp3", feedUrl}, new String[] {"asset", "podcast"}, false);
		assertEquals(3, shell.size());
		shell.setCurrentIndex(2);
		handle(intent("SAVE").putExtra(X + "FILENAME", "p.json"));
		assertEquals("PLAYLIST_SAVED", lastBroadcast());
		assertEquals(PlaylistStatus.SAVED, call("getStatus", app));

		// Clearing first means the playlist checked below can only have come from the file.
		call("setCurrentPlaylist", (Object) null);
		handle(intent("LOAD").putExtra(X + "FILENAME", "p.json"));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		// A freshly loaded playlist reports FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, call("getStatus", app));
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		assertEquals(true, loaded.matches(shell));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Audio" + id + ".Audio" + id, loaded.activityClassName);
		assertEquals("http://127.0.0.1/two.mp3", loaded.getCurrentItem().uri);
	}

	@Test
	public void loadOfMissingFileIsNotLoaded() throws Exception {
		handle(intent("LOAD").putExtra(X + "FILENAME", "missing.json"));
		Intent b = broadcast();
		assertEquals("PLAYLIST_NOT_LOADED", name(b));
		assertEquals("NOT_FOUND", b.getStringExtra(X + "STATUS"));
		assertNull(call("getCurrentPlaylist"));
	}

	@Test
	public void loadOfUnreadableFileIsAnError() throws Exception {
		// The file exists but is not a playlist, so LOAD gets past the missing-file case and fails
		// on reading it.
		Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		handle(intent("LOAD").putExtra(X + "FILENAME", "bad.json"));
		assertEquals("ERROR_LOADING", broadcast().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, call("getStatus", app));
	}

	@Test
	public void staleFileIsNotLoadedUnlessMaxAgeIsOff() throws Exception {
		// save is true, so the expansion also writes p.json.
		expandTo(new String[] {"a.mp3"}, new String[] {"asset"}, true);
		// The file is backdated by 2 × 86,400,000 = 172,800,000 ms, two days, which the test
		// expects to exceed the default maximum age.
		new File(app.getFilesDir(), "p.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		call("setCurrentPlaylist", (Object) null);
		handle(intent("LOAD").putExtra(X + "FILENAME", "p.json"));
		assertEquals("STALE", broadcast().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.STALE, call("getStatus", app));

		// A max age of 0 must go in as a long; the test expects it to switch the age check off.
		handle(intent("LOAD").putExtra(X + "FILENAME", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
	}

	@Test
	public void expandOfUnreachableFeedIsAnError() throws Exception {
		Playlist before = new Playlist.PlaylistExpander("keep", null).build();
		call("setCurrentPlaylist", before);
		// No context is registered for gone.xml, so the server answers 404.
		handle(expandIntent(new String[] {feedUrl.replace("feed.xml", "gone.xml")}, new String[] {"podcast"}, false));
		Intent b = broadcast();
		assertEquals("ERROR", name(b));
		assertEquals("ERROR_EXPANDING", b.getStringExtra(X + "STATUS"));
		// The failure broadcast names the playlist that was current, "keep".
		assertEquals("keep", b.getStringExtra(X + "PLAYLIST_ID"));
		// The current playlist is expected to be left as it was.
		assertEquals(before, call("getCurrentPlaylist"));
	}

	@Test
	public void expandOfAnM3uKeepsStreamAddressesWithQueries() throws Exception {
		Playlist expanded = expandTo(new String[] {feedUrl.replace("feed.xml", "live.m3u")}, new String[] {"playlist"}, false);
		assertEquals(1, expanded.size());
		assertEquals("http://127.0.0.1/live?station=1", expanded.getItem(0).uri);
	}

	@Test
	public void cancelStopsLaterRequests() throws Exception {
		// A single service instance is kept, because the cancellation is sent to it and later
		// requests go to that same object.
		IntentService s = (IntentService) Robolectric.buildService((Class) cls).create().get();
		// CANCEL goes through onStartCommand rather than onHandleIntent; the shadow then records
		// that the service stopped itself.
		s.onStartCommand(intent("CANCEL"), 0, 1);
		assertEquals(true, shadowOf(s).isStoppedBySelf());
		// This LOAD would give NOT_FOUND on its own, so CANCELLED_LOADING shows that the
		// cancellation took precedence.
		handle(s, intent("LOAD").putExtra(X + "FILENAME", "missing.json"));
		assertEquals("CANCELLED_LOADING", broadcast().getStringExtra(X + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, call("getStatus", app));

		// Broadcasts are counted first so exactly one from the cancelled EXPAND can be checked.
		int sent = shadowOf(app).getBroadcastIntents().size();
		call("setCurrentPlaylist", new Playlist.PlaylistExpander("keep", null).build());
		handle(s, expandIntent(new String[] {"a.mp3"}, new String[] {"asset"}, false));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("getStatus", app));
	}

	/** Expands a shell as the screen's refresh does, from the given tracks, and returns the result. */
	private Playlist expandTo(String[] files, String[] types, boolean save) throws Exception {
		Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
		shell.id = "Audio" + id + "/playlist";
		shell.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shell.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shell.activityClassName = "Audio" + id + ".Audio" + id;
		call("setCurrentPlaylist", shell.build());
		handle(expandIntent(files, types, save));
		// Saving after the expansion is expected to move the status on from EXPANDED to SAVED.
		assertEquals(save ? PlaylistStatus.SAVED : PlaylistStatus.EXPANDED, call("getStatus", app));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		assertEquals("Audio" + id + "/playlist", expanded.id);
		return expanded;
	}

	private Intent expandIntent(String[] files, String[] types, boolean save) {
		// Ids 1, 2 and 3 are only keys for the stub in handle(): 1 yields files, 3 yields types,
		// and 2, used for titles and descriptions, yields a null-filled array of the same length.
		// The arrays also ride along as extras so handle() can read them back.
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
				.putExtra(X + "DESCRIPTIONS_RES_ID", 2).putExtra(X + "TRACK_TYPES_RES_ID", 3)
				.putExtra(X + "FILENAME", "p.json").putExtra(X + "SAVE_AFTER_EXPANDING", save)
				.putExtra("files", files).putExtra("types", types);
	}

	private Intent intent(String action) {
		return new Intent("com.zalmerex.mcmwmixfuleragem.Audio" + id + ".PlaylistManager.action." + action);
	}

	private void handle(Intent intent) throws Exception {
		// Each call builds and creates a fresh service instance.
		handle((IntentService) Robolectric.buildService((Class) cls).create().get(), intent);
	}

	/** Runs the request on the service whose resources hold the intent's track arrays. */
	private void handle(IntentService s, Intent intent) throws Exception {
		final Resources res = app.getResources();
		final String[] files = intent.getStringArrayExtra("files");
		final String[] types = intent.getStringArrayExtra("types");
		final Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int arrayId) {
				// For example, with two files, id 2 returns {null, null}.
				return arrayId == 1 ? files : arrayId == 3 ? types : new String[files.length];
			}
		};
		// mBase is ContextWrapper's private delegate; replacing it makes the service's
		// getResources() return the stub while every other call still reaches the app.
		Field base = ContextWrapper.class.getDeclaredField("mBase");
		base.setAccessible(true);
		base.set(s, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return arrays;
			}
		});
		// onHandleIntent is invoked synchronously on the test thread, so its broadcasts and status
		// are in place when invoke returns.
		Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(s, intent);
	}

	private Object call(String method, Object... args) throws Exception {
		for (Method m : cls.getDeclaredMethods()) {
			// The first declared method matching both name and argument count wins, and
			// invoke(null, ...) requires it to be static.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Intent broadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// This throws IndexOutOfBoundsException when nothing has been broadcast yet.
		return sent.get(sent.size() - 1);
	}

	private String lastBroadcast() {
		return name(broadcast());
	}

	private String name(Intent b) {
		String prefix = "com.zalmerex.mcmwmixfuleragem.Audio" + id + ".PlaylistManager.broadcast.";
		assertNotNull(b.getAction());
		assertEquals(true, b.getAction().startsWith(prefix));
		// For example, an action ending in ".broadcast.PLAYLIST_LOADED" yields "PLAYLIST_LOADED".
		return b.getAction().substring(prefix.length());
	}
}
