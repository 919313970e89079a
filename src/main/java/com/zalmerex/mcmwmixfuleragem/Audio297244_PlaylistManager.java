/*
 * Runs playlist jobs (LOAD, EXPAND, SAVE) one intent at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The playlist in memory lives in a static field, so it
 * is shared with other components through getCurrentPlaylist and setCurrentPlaylist. EXPAND and
 * SAVE both work on that playlist, so a LOAD or setCurrentPlaylist must come first. Each status
 * change goes to a volatile field and to SharedPreferences, which the static getStatus helpers
 * read back. CANCEL is caught in onStartCommand on the main thread and sets flags on the running
 * loader or expander, which the worker checks afterwards.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297244_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance for as long as the process lives; a
	 * successful load, a successful expand or setCurrentPlaylist replaces it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio297244_PlaylistManager() {
		super("Audio297244_PlaylistManager");
	}
	
	/**
	 * Returns null on every failure path and records why in the status. A maxAgeMillis of zero or
	 * less turns off the age check. A timestamp in the future gives a negative age, which also
	 * counts as stale. With the 24-hour default of 86,400,000 ms, a file saved 25 hours ago has
	 * age 90,000,000 and is reported STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist result = null;
		// Kept in the field rather than a local so a CANCEL can reach it while open is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// now was read before open, so the time open takes does not count toward the age.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException
	 * if the stored text matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager", ctx.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader that is saving is not cancelled, so a save in progress is left to finish; the
	 * expander is cancelled in any state.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(
                        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 h, that is 24 × 3600 × 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24L * 3600L * 1000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null test, so a cancelled load reports
					// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so a receiver
						// calling getCurrentPlaylist sees the new one.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails without opening anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist already in memory; if there is none,
				// ERROR_EXPANDING is broadcast with no filename or id.
				Playlist before = loadedPlaylist;
				if (before != null) {
					String playlistId = before.id;
	
					int filesResId = intent.getIntExtra(
                            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
                            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
                            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
                            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
                            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, so the flag is read, but savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterwards = !"".equals(filename) ? 
							intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, before.id);
						return;
					} else if (before != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field for cancellation; the modes and activity class are
							// copied so the expanded playlist keeps those of the current one.
							expander = new Playlist.PlaylistExpander(before.id, before.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.expansionMode = before.expansionMode;
								expander.shuffleMode = before.shuffleMode;
								expander.repeatMode = before.repeatMode;
								expander.activityClassName = before.activityClassName;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result, so a cancelled expansion is never published
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and the save result second.
						if (saveAfterwards) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is in memory; with none loaded this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting in the
		// intent queue; the intent is still passed on to the base class.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.CANCEL".equals(action)) {
				// The loader is cancelled by setting its state directly and the expander through
				// cancel(); the worker reads these flags once the current step returns.
				cancelRequested = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Replaces the loader field with one that wraps the given playlist. Every failure, whether a
	 * null playlist, a null or empty filename or an IOException, ends in ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
    		if(loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	if(!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} 
	}
	
	 /**
	  * commit writes synchronously, so getStatus in another component sees the new value as soon
	  * as this returns.
	  */
	 private void setStatus(PlaylistStatus statusIn) {
		 status = statusIn;
	     final String prefsPackage = "com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager";
	     final String prefStatus = "STATUS";
	     SharedPreferences prefs = getSharedPreferences(prefsPackage, MODE_PRIVATE);
	     if (prefs != null) {
	             SharedPreferences.Editor editor = prefs.edit();
	             if (editor != null) {
	                     editor.putString(prefStatus, statusIn.name());
	                     editor.commit();
	             }
	     }
	}	 
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	 

}
