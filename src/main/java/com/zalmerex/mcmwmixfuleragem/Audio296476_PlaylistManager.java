/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest loaded or expanded playlist in a static field that getCurrentPlaylist and
 * setCurrentPlaylist share with other code. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static checks can read the last committed status
 * from any context. Results go out as broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. A CANCEL intent is caught in onStartCommand before queuing and marks
 * the flag, loader and expander cancelled, which onHandleIntent checks so that no success
 * broadcast follows. EXPAND works on the static playlist, so a LOAD or setCurrentPlaylist must
 * come first.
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

/**
 * This class loads a playlist from file, expands it and saves it as file, one operation at a time
 * on the service's worker thread.
 */
public class Audio296476_PlaylistManager extends IntentService {

	// DO NOT make static - variables MUST remain volatile
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Assigned on the worker thread during EXPAND and read on the main thread by onStartCommand
	 * and onDestroy to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set true only by a CANCEL intent on the main thread and never cleared here; onStartCommand
	 * follows it with stopSelf.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance; written on the worker thread after a
	 * successful LOAD or EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory status, which broadcastError and the PLAYLIST_NOT_LOADED broadcast report; starts
	 * as UNKNOWN.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio296476_PlaylistManager() {
		super("Audio296476_PlaylistManager");
	}
	
	
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/*
	 * Only called after setting Status to LOADING
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns a playlist only when the file opens, is not cancelled or failed, and is fresh;
		// otherwise it returns null with the reason left in the status, or with the status
		// unchanged if the loader was cancelled.
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// towards its age.
				long currentDate = System.currentTimeMillis();
				loader.open(this, filename);
				if (! loader.isCancelled()) {
					if (! loader.isFailed()) {
						// check modification date
						// a modification date in the future also counts as stale
						long diff = currentDate - loader.timestamp;
						// A maxAgeMillis of 0 or less turns the age check off. Example: with the
						// default 86400000 and a file stamped two days ago, diff is 172800000,
						// larger than the limit, so the status is STALE and null is returned.
						if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						}
						else {
							p = loader.readPlaylist(this);
							// FRESH is set only after readPlaylist returns; if it throws
							// IOException the status becomes ERROR_LOADING.
							setStatus(PlaylistStatus.FRESH);
						}	
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	
	
	/*
	 * Only gets latest status that has been written to disk, not necessarily the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the STATUS key must match those in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input gives ERROR_SAVING and an error broadcast; a null filename is left
		// out of it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not cancel this loader, so a save in
			// progress is not interrupted.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling getStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	private void setStatus(PlaylistStatus status) {
		// keep in memory and store in settings for readStatus
		this.status = status;
		
		SharedPreferences settings = this.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is on disk before the
				// broadcast that usually follows.
				editor.commit();
			}
		}
	}



	/**
	 * Reports the in-memory status, so it must be called after setStatus; null filename or ID
	 * extras are omitted.
	 */
	private void broadcastError(String filename, String decksID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
		}
		if (decksID != null) {
			broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", decksID);
		}
		this.sendBroadcast(broadcast);
	}



	/*
	 * These checks read the last stored status, which may lag behind the current status of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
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
	

	@Override
	public void onDestroy() {
		// The loader is cancelled through its state field unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86400000 ms, that is 24 hours.
				long etlMillis = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, etlMillis);
					// make sure not to broadcast that loading completed if cancel has been called 
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting, so receivers
							// calling getCurrentPlaylist get the new one.
							loadedPlaylist = playlist;
							broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status holds STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, telling the receiver why nothing was loaded.
							broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcast);
						}
					}
				}
			} 
			else if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources resources = null;
				// A local copy keeps this expansion on one playlist even if setCurrentPlaylist is
				// called meanwhile.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					String currentID = currentPlaylist.id;
					// A missing ID extra leaves 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesRID = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRID = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRID = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRID = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING true and a filename other than the empty
					// string; a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = ! "".equals(filename) ? intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// Checked before reading resources, so a cancel that came first skips the
					// expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null 
							&& (resources = this.getResources()) != null 
							&& (expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.name)) != null) {

						String[] allFiles = resources.getStringArray(filesRID);
						String[] allTitles = resources.getStringArray(titlesRID);
						String[] allDescriptions = resources.getStringArray(descriptionsRID);
						String[] allTrackTypes = resources.getStringArray(trackTypesRID);

						// The modes are copied so the expanded playlist keeps the settings of the
						// current one.
						expander.expansionMode = currentPlaylist.expansionMode;
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.repeatMode = currentPlaylist.repeatMode;
						expander.activityClassName = currentPlaylist.activityClassName;
						playlist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes).build();
					}

					// check if cancel was requested during expansion
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentID);
					}
					else  {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if ((loadedPlaylist = playlist) != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								this.sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast on the same thread, so
							// the status goes EXPANDED, SAVING, SAVED.
							if (savePlaylist) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentID);
						}
					}
				}
				else {
					// With no current playlist the error carries neither filename nor ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist, so a LOAD or EXPAND must have set it.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}
	

	
	/*
	 * Cancel is handled here, before the intent is queued, so that it can stop a running operation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when each intent arrives, while onHandleIntent may be busy on
		// the worker, so a cancel here reaches the running operation instead of waiting in the
		// queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
