/*
 * Runs playlist requests one at a time on an IntentService worker thread: it loads a playlist from
 * a file, expands the current playlist from string-array resources and saves it, and reports each
 * outcome by broadcast. Progress is recorded as a PlaylistStatus, both in a volatile field and in
 * private shared preferences, so other components can read it through the static getters. The
 * current playlist is a static field shared across requests: load and expand replace it, while
 * save and expand read it. Cancel requests are handled in onStartCommand on the main thread, not
 * queued behind the worker, by setting a flag and marking the running tasks. The worker checks
 * these marks after loading or expanding.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.zalmerex.mcmwmixfuleragem.Playlist.PlaylistExpander;
import com.zalmerex.mcmwmixfuleragem.Playlist.PlaylistLoader;
import com.zalmerex.mcmwmixfuleragem.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio296477_PlaylistManager extends IntentService {

	/**
	 * Replaced by each load or save. It is volatile because onStartCommand and onDestroy read it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistLoader fileTask;

	private volatile PlaylistExpander expandTask;

	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, by a cancel request. Nothing here clears it, so it holds for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_LOAD = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";

	/**
	 * Long extra. If it is absent, the default is one day (24*60*60*1000 = 86,400,000 ms). A value
	 * of zero or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * This extra and the next three carry int resource ids of string arrays, read only by the
	 * expand request, each defaulting to 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_FILES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Boolean extra, honoured only when the file name is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_EXPANDED = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_SAVED = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ERROR = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The preferences file and key hold the status as an enum name, so getStatus can read it from
	 * any ContextWrapper without binding to the service.
	 */
	private static final String PREFS_NAME = "com.zalmerex.mcmwmixfuleragem.Audio296477.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Shared by all requests and callers; the worker replaces it through setCurrentPlaylist before
	 * sending the loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist from the file it was saved to, if it is younger than
	 * maxAgeMillis
	 * 
	 * @param fileName {@link String} the name of the file that holds the
	 *        playlist data
	 * @param maxAgeMillis {@link Long} the maximum age of the file in
	 *        milliseconds. If maxAgeMillis is > 0, the playlist data is only
	 *        loaded if the file age is between 0 and maxAgeMillis.
	 * @return {@link Playlist} the loaded playlist, or null if the file is
	 *         older than maxAgeMillis or could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				// The clock is read before open, so the age is measured from the start of the
				// request.
				long currentAgeMillis = System.currentTimeMillis();
				fileTask.open(this, fileName);
				// On a cancelled or failed read, result stays null and the status is set to
				// ERROR_LOADING here. A cancel is then reported as CANCELLED_LOADING by the caller.
				if (!(fileTask.isCancelled() || fileTask.isFailed())) {
					// Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago,
					// the age exceeds the limit, giving STALE and a null result. A timestamp later
					// than now gives a negative age and is also STALE. With maxAgeMillis 0, any
					// age is accepted.
					long playlistAgeMillis = currentAgeMillis - fileTask.timestamp;
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0
							|| playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors; the
				// caller sends PLAYLIST_NOT_LOADED with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;				
			}
		} // if (fileTask != null)
		return result;
	}
	
	/**
	 * 
	 * @param cw {@link ContextWrapper} the context wrapper that can read the
	 * prefstore.
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
        // Returns UNKNOWN when nothing is stored. Stored values are written by setStatus as enum
        // names, so valueOf maps them back to constants.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences statusMemory = cw.getSharedPreferences(PREFS_NAME,
        		Context.MODE_PRIVATE);
        if ((statusMemory != null) && statusMemory.contains(STATUS_KEY)) {
        	String statusName = statusMemory.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
        }
       	return result;
	}
	
	/**
	 * This method and the two below read the persisted status rather than the instance field, so
	 * code outside the service can tell which phase a request is in.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. The
		// error broadcast leaves out EXTRA_FILENAME when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileTask = new PlaylistLoader(playlist);
		if (fileTask != null) {
			try {
				fileTask.save(this, filename);
				// On success the status becomes SAVED and PLAYLIST_SAVED carries the file name.
				setStatus(PlaylistStatus.SAVED);
				Intent nowSavedIntent = new Intent();
				nowSavedIntent.setAction(PLAYLIST_SAVED);
				nowSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				nowSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(nowSavedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, then the preference is written with commit(), which is
		// synchronous. The status is therefore on disk before any broadcast that follows, so a
		// receiver calling getStatus sees it.
		status = newStatus;
        SharedPreferences statusMemory = getSharedPreferences(PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (statusMemory != null) {
        	Editor editor = statusMemory.edit();
        	if (editor != null) {
        		editor.putString(STATUS_KEY, newStatus.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Sends the current status field, so every caller sets the status just before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	public Audio296477_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio296477_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked cancelled by
		// setting its state directly, and an expansion is stopped through cancel().
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = CancelReason.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent {@link Intent} passed in by the system to this IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the name check, so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation by any of these routes wins over a loaded result, which is then
					// discarded and not made current.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// A null or empty file name is a load error with no attempt to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the current playlist, which must have been loaded or set
				// beforehand.
				Playlist basePlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test when the flag is true; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean doSaveAfterExpanding = !("".equals(fileName)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts skips the resource lookups
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets the base playlist's id and name, and its
							// expansion, shuffle and repeat modes and activity class name, so the
							// result keeps them.
							expandTask = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expandTask != null) {
								String[] playlistFiles = res.getStringArray(filesResId);
								String[] playlistTitles = res.getStringArray(titlesResId);
								String[] playlistDescs = res.getStringArray(descriptionsResId);
								String[] playlistTypes = res.getStringArray(trackTypesResId);
								expandTask.expansionMode = basePlaylist.expansionMode;
								expandTask.shuffleMode = basePlaylist.shuffleMode;
								expandTask.repeatMode = basePlaylist.repeatMode;
								expandTask.activityClassName = basePlaylist.activityClassName;
								// The four arrays are passed together, in the order files, titles,
								// descriptions, types.
								expandedPlaylist = expandTask.expand(playlistFiles, playlistTitles, playlistDescs, playlistTypes).build();
							}
						}
					}
					// A cancel during expansion discards the result, even if one was built.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before PLAYLIST_EXPANDED
								// is sent. Any save follows, so its broadcast comes after the
								// expanded one.
								setCurrentPlaylist(expandedPlaylist);
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(playlistExpandedIntent);
							}
							if (doSaveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current: the last loaded or expanded playlist, or one set
				// through setCurrentPlaylist.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread when the intent arrives, so a cancel takes effect while
			// the worker is still busy. The intent still goes to super and later reaches
			// onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = CancelReason.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
