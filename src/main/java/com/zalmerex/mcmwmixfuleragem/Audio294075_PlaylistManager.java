/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast carrying the filename or playlist id. The working
 * playlist lives in the static currentPlaylist: a successful load or expand replaces it, expand
 * reads it as its source, and save writes it out, so expand and save need an earlier load or
 * setCurrentPlaylist. Progress is kept in the status field and copied to SharedPreferences by
 * writeStatus, so other components can poll it with getStatus and its helpers. Cancel requests
 * skip the queue in onStartCommand and flag the running loader and expander.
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

public class Audio294075_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = 
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.CANCEL";

	public final static String EXTRA_FILENAME =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS =
		"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.ERROR";
	
	public static final String SHARED_PREFERENCES_FILE =
		"com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager"; 
	public static final String KEY_STATUS = "STATUS";
	
	/**
	 * Shared by every instance and by callers in the package; a failed or cancelled load or expand
	 * leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Written on the worker thread and volatile so onDestroy on the main thread sees the latest
	 * value; broadcastError copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread, and flagged as cancelled from the
	 * main thread by onStartCommand and onDestroy while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audio294075_PlaylistManager() {
		super("Audio294075_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; only a load that is still pending or running is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 1440 minutes: 1440 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					1440 * 60 * 1000);
				
				// A missing or empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) { 
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel that arrived during the load overrides its result, so no
				// PLAYLIST_LOADED is sent even if reading succeeded.
				if (cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The status written by loadPlaylist, such as STALE or NOT_FOUND, tells
					// receivers why no playlist came back.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (source == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				// Captured before expansion so the error broadcasts below still name the source
				// playlist.
				final String playlistId = source.id;
				// The caller must supply all four array resource IDs; each one is read with
				// getStringArray below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the extra set to true and a filename other than the
				// empty string; savePlaylist also rejects a null filename.
				boolean saveAfterExpanding =
					(!"".equals(filename)) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					playlist = null;
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(
							source.id, source.name);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = playlistExpander;
							// The expanded playlist inherits the source's expansion, shuffle and
							// repeat modes and its activity class name.
							expander.expansionMode = source.expansionMode;
							expander.shuffleMode = source.shuffleMode;
							expander.repeatMode = source.repeatMode;
							expander.activityClassName = source.activityClassName;
							playlist = expander.
								expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// onStartCommand can cancel the expander while expand runs; that is reported as
				// CANCELLED_EXPANDING even if a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					// The save runs in the same worker call, after PLAYLIST_EXPANDED has already
					// been sent, and sends its own SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches work already in progress instead of waiting behind it. The cancel intent
	 * still goes to super and is queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	
	/**
	 * Reads the status last committed by writeStatus, or UNKNOWN when none was stored; valueOf can
	 * parse the string because writeStatus stores the enum's name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, 
			Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the in-memory status first, then commits synchronously so a getStatus call made
	 * after the following broadcast already sees the new value.
	 */
	private void writeStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Opens the file and checks its timestamp against maxAge before reading it; whenever no
	 * playlist is read it returns null and records the reason as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled or failed open leaves playlist null and writes a cancelled or error
				// status.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future counts as stale. Example: now 100,000, timestamp 40,000 and maxAge
					// 50,000 give age 60,000 > 50,000, so STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistFile.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				} else {
					writeStatus(playlistFile.isCancelled() ?
						PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a general load error;
				// FileNotFoundException has to be caught before its parent IOException.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Replaces playlistFile so cancel handling and onDestroy act on the saver rather than
			// on an earlier loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on rejected arguments and on IOException; the success path returns above.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Receivers get the current status name plus whichever of filename and playlistId is non-null,
	 * so writeStatus must run before this is called.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
