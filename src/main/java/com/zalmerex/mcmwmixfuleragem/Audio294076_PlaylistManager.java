/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. LOAD, EXPAND and
 * SAVE intents are handled one at a time in onHandleIntent, but a CANCEL intent is caught earlier
 * in onStartCommand so it can flag the job already running. Each step records a PlaylistStatus
 * twice: in the status field and under the STATUS key of a shared-preferences file, which the
 * static is-helpers read back from any context. A successful load or expansion replaces the static
 * currentPlaylist, which EXPAND and SAVE then use as input, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist. Results go out as broadcasts carrying the filename, playlist ID or status
 * name.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlists in the background. Progress is recorded in
 * Shared Preferences so it can be checked, and the loaded playlist is held statically so it can
 * be shared across activities.
 */
public class Audio294076_PlaylistManager extends IntentService {

	/** 
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Loader for the current load or save. It is kept in a field so that onStartCommand and
	 * onDestroy, running on the main thread, can mark it cancelled while the worker thread uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread. Once set, it stays
	 * true for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set on this instance; broadcastError reads its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Opens the file and reads it only if its stored timestamp is no older than maxAgePeriod; a
	 * zero or negative maxAgePeriod turns the age check off. Example: with maxAgePeriod 86400000
	 * and a file stamped 90000000 ms ago, the age is over the limit, so the result is STALE and
	 * null. A timestamp in the future gives a negative age and is also stale. On a cancelled open,
	 * neither status branch runs, so the caller's status is kept.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePeriod) {
		Playlist playlist = null;
		long lastTimeChecked;

		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				lastTimeChecked = System.currentTimeMillis();
				playlistFile.open(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = lastTimeChecked - playlistFile.timestamp;
					if (maxAgePeriod > 0
							&& (age < 0 || age > maxAgePeriod)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so it reflects the last job of any instance,
	 * including one that has since stopped. It returns UNKNOWN when nothing is stored yet. valueOf
	 * throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio294076_PlaylistManager () {
		// The name is given to the worker thread.
		super("Audio294076_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException ends with ERROR_SAVING and an ERROR broadcast instead.
	 * The success path returns early, so the steps at the end run only on failure.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Nothing to save; reported as an error below.
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					// Lets the IOException handler below compile.
					if (false) {
						throw (IOException) null;
					}
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field, then persists the name with commit, which writes synchronously. A
	 * getStatus call made afterwards in this process therefore already sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR carrying the current status name, so callers set the specific error status
	 * first. The filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers here, these checks read the persisted status rather than the field,
	 * so they answer for the last job of any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is not cancelled while status is SAVING, so a running save goes on. A pending or
	 * running load, and a pending or running expansion, are cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after an
	 * EXPAND sees the expanded playlist as currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		final String action = intent.getAction();

		if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.LOAD".equals(action)) {

			// Load a playlist from the given file.

			Playlist playlist = null;

			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			// MAX_AGE_MILLISECS defaults to one day: 24 × 60 × 60 × 1000 = 86400000 ms. A value of
			// 0 or less accepts a file of any age.
			long maxAgePeriod = intent.getLongExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				// No filename was supplied.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgePeriod);
				// Cancellation is checked after loading. A cancelled load therefore reports
				// CANCELLED_LOADING even if a playlist was returned, and currentPlaylist stays
				// unchanged.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a load that succeeded and was
							// not cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
								"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Error, not found or stale
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra carries whatever status loadPlaylist left.
						broadcastIntent.putExtra(
								"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}


		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.EXPAND".equals(action)) {
			
			// Expand the current playlist from the given resource lists of tracks.

			setStatus(PlaylistStatus.EXPANDING);

			// Works on a snapshot of currentPlaylist, so a concurrent setCurrentPlaylist does not
			// change the input during expansion.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				// Each resource ID defaults to 0. getStringArray throws
				// Resources.NotFoundException for an ID with no matching array, and 0 is never a
				// valid resource ID.
				final int filesResID = intent.getIntExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = intent.getIntExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResID = intent.getIntExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResID = intent.getIntExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String playlistID = playlist.id;

				final String filename = intent.getStringExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// Saving after expansion happens only when SAVE_AFTER_EXPANDING is set, and is
				// skipped for an empty filename. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						false);

				// Expand the playlist
				if (cancelled || playlist == null) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[]
								files = resources.getStringArray(filesResID),
								titles = resources.getStringArray(titlesResID),
								descriptions = resources.getStringArray(descsResID),
								trackTypes = resources.getStringArray(trackTypesResID);
							// Local copy of the field, so the calls below use the same expander
							// even if onStartCommand touches the field.
							Playlist.PlaylistExpander playlistExpander =
								Audio294076_PlaylistManager.this.playlistExpander;
							// Carries the source playlist's expansion, shuffle, repeat and
							// activity settings into the expander before expand runs.
							playlistExpander.expansionMode = playlist.expansionMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.activityClassName = playlist.activityClassName;
							expandedPlaylist = playlistExpander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a cancelled expansion is not
				// published even if it produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before any save, so savePlaylist
						// below and later SAVE intents work on the same object.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// Status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.SAVE".equals(action)) {

			// Save the current playlist to the given file.
			
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			// SAVING is set before this call and again inside it. With no current playlist,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.CANCEL".equals(action)) {
			
			// Nothing happens, because onStartCommand already sets the cancelled flag 
			// on this instance.

		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. This
	 * lets a CANCEL affect the job already running instead of waiting its turn. It marks the
	 * loader and expander cancelled and calls stopSelf, which leads to onDestroy. The CANCEL
	 * intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
