/*
 * An IntentService that loads, expands and saves playlists on a worker thread; each request
 * arrives as an Intent with an action and extras, and each outcome goes out as a broadcast with
 * the default category. Progress is kept as a PlaylistStatus in a volatile field and also in
 * private shared preferences, so the static getStatus helpers can answer without a reference to
 * the service. The playlist from the last successful load or expand sits in a static field, and
 * expand and save both read it, so a load or setCurrentPlaylist must come first. Cancel requests
 * are picked out in onStartCommand before they are queued, and they flag the current loader and
 * expander.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295612_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. LOAD uses this age limit when the intent
	 * carries no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREFERENCES_NAME = "com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";

	/**
	 * Set by a successful load or expand, or by setCurrentPlaylist. EXPAND and SAVE take their
	 * input from here.
	 */
	private static Playlist latestPlaylist;
	
	static Playlist getCurrentPlaylist() { return latestPlaylist; }
	static void setCurrentPlaylist(Playlist value) { latestPlaylist = value; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Audio295612_PlaylistManager() {
		super("Audio295612_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the status last stored by setStatus and returns UNKNOWN when none has been stored yet.
	 * valueOf would throw if the stored string were not a constant name, but setStatus only ever
	 * writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
        	cachedStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return cachedStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns null for a stale, failed, cancelled or missing file. Each case except cancellation
	 * records why in the status. Example: now 1,000,000 and timestamp 900,000 give an age of
	 * 100,000, which is within the default 86,400,000, so the file is FRESH. A timestamp later
	 * than now gives a negative age, which is STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before open and made into an age afterwards, because
				// loader.timestamp is only read once open has succeeded.
				long ageMilliseconds = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					ageMilliseconds -= loader.timestamp;
					// A non-positive maximum age accepts a file of any age.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the save and ends in ERROR_SAVING plus
	 * an error broadcast, as an IOException does. The success path returns early so it never
	 * reaches that error path.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction(ACTION_PLAYLIST_SAVED);
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcastSaved);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so every caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) { error.putExtra(EXTRA_FILENAME, fileName); }
		if (playlistID != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		sendBroadcast(error);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander != null && (expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any work, so isLoadingOrExpanding reports true while
				// the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A cancel outranks a result: a playlist loaded just before the cancel is
					// dropped and does not replace latestPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							Intent broadcastLoaded = new Intent();
							broadcastLoaded.setAction(ACTION_PLAYLIST_LOADED);
							broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							latestPlaylist = playlist;
							broadcastLoaded.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastLoaded);
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status set by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, tells receivers why nothing was loaded.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(notLoaded);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist from the last load or expand. Without one it
				// fails at once with ERROR_EXPANDING.
				final Playlist playlistToExpand = latestPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = playlistToExpand.id;
				// The four resource ids default to 0 when absent, and 0 is not a valid Android
				// resource id, so callers must supply all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs the flag and a file name that is not empty. A null name passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					playlist = null;
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					if (resources == null) {
						playlist = null;
					} else {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander == null) {
							playlist = null;
						} else {
							String[] loadFiles = resources.getStringArray(filesResID);
							String[] loadTitles = resources.getStringArray(titlesResID);
							String[] loadDescriptions = resources.getStringArray(descriptionsResID);
							String[] loadTrackTypes = resources.getStringArray(trackTypesResID);
							// The source playlist's modes and activity class name are copied onto
							// the expander before expand and build run.
							expander.expansionMode = playlistToExpand.expansionMode;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.activityClassName = playlistToExpand.activityClassName;
							playlist = expander
								.expand(loadFiles, loadTitles, loadDescriptions, loadTrackTypes)
								.build();
						}
					}
				}
				// A cancel is checked before success, so a playlist built while cancelling is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastExpanded = new Intent();
						broadcastExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// latestPlaylist is swapped before the broadcast for the same reason as in
						// LOAD.
						latestPlaylist = playlist;
						broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastExpanded);
					}
					// The save runs after the EXPANDED broadcast, so receivers get that first and
					// then a SAVED or ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = latestPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, ahead of any queued onHandleIntent
	 * work, so a cancel can reach a load or expansion that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is checked by LOAD after loadPlaylist returns and by EXPAND before it
				// starts, on this service instance only.
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				// The CANCEL intent is still passed to super below, and onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
