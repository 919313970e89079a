/*
 * Background service that loads, expands and saves one shared playlist, handling one request at a
 * time on the IntentService worker thread and reporting each outcome by broadcast. The intent's
 * action picks a branch in onHandleIntent: loading goes through loadPlaylist, saving through
 * savePlaylist, and expanding builds a new playlist from four string-array resources. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through getStatus and the static is helpers. A CANCEL intent is caught on the main
 * thread in onStartCommand and marks the running loader or expander, which the worker checks after
 * each long step.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294071_PlaylistManager extends IntentService {
	/**
	 * Held statically so it outlives each service instance; LOAD and EXPAND replace it on success,
	 * while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null; 
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; each field holds the most recent loader or expander and is never cleared.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only by a CANCEL intent and never reset, so once set, every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Copy of the last status this instance set; the broadcasts read it, whereas the static
	 * helpers read the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio294071_PlaylistManager() {
		super("Audio294071_PlaylistManager");
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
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
	 * Returns UNKNOWN when no status has been stored yet; the stored string comes from name() in
	 * setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager", 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
		
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		
		// commit() writes synchronously, so a getStatus call from another component right
		// afterwards sees the new value.
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager", 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker thread may still be
			// busy with the very intent being cancelled; the CANCEL intent is still queued by
			// super and then ignored by onHandleIntent.
			if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel the currently running load or expander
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

		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	public void onDestroy() {
		// cancel any loader, unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}

		// cancel any expander that is in progress
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * All kinds of failure share one action; receivers tell them apart by the status extra, for
	 * example ERROR_SAVING or CANCELLED_EXPANDING, and the filename and id extras are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// load playlist
			final String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			// defaults to 24 hours
			final long maxAgeMS = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMS);			
			// Cancellation is checked after loading because CANCEL can arrive on the main thread
			// at any point during it; a cancelled load reports an error even if a playlist was
			// read, and leaves the current playlist unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A failed load leaves the previous current playlist in place.
			if (playlist != null) {
				setCurrentPlaylist(playlist);
			}
			
			if (playlist != null) {
				// send to registered receivers that load was successful
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcastIntent);
			} else {
				// send to registered receivers that load was not successful - we have to rely on the status being set
				Intent bcastIntent = new Intent();
				bcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				bcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
				bcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcastIntent);
			}
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expand playlist
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded = null;
			// Kept for the error broadcasts below, which still name the playlist being expanded.
			String currentPlaylistId = currentPlaylist.id;
			
			// Each id defaults to 0, which names no resource, so callers must supply all four
			// arrays for getStringArray to succeed.
			final int filesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			// Saving needs the flag set and a filename other than the empty string; a missing
			// filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					   intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Stored in the field before expanding so that a CANCEL or onDestroy on the
					// main thread can stop it mid-expansion.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.expansionMode = currentPlaylist.expansionMode;
						expander.shuffleMode = currentPlaylist.shuffleMode;
						expander.repeatMode = currentPlaylist.repeatMode;
						expander.activityClassName = currentPlaylist.activityClassName;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If the expander was cancelled during expand(), the result is discarded even when
			// build() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
			// On success the expanded playlist replaces the current one and is announced by id
			// before any save, so the EXPANDED broadcast does not wait for the file write; the
			// status then moves on to SAVING and then SAVED or ERROR_SAVING.
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (expanded != null) {
					// send to registered receivers that expand was successful
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					bcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					sendBroadcast(bcastIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whichever playlist is current; with none loaded, savePlaylist ends with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails before a loader is created.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		try {
			// Replaces the loader field with one wrapping the playlist; because the status is
			// SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			// send to registered receivers that save was successful
			Intent bcastIntent = new Intent();
			bcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcastIntent);
		} catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		
		// Kept in the field so a CANCEL can mark it while open or readPlaylist runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		// The clock is read before the file is opened, so the time open takes does not count
		// toward the file's age.
		final long nowMS = System.currentTimeMillis();
		
		try {
			loader.open(this, filename);
			// A cancelled open returns null without changing the status, leaving onHandleIntent to
			// report CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				return null;
			}
			
			final long filenameCreatedMS = loader.timestamp;
			long deltaMS = nowMS - filenameCreatedMS; 
			// A maxAgeMS of zero or less turns the age check off; otherwise a file older than the
			// limit, or stamped in the future, is STALE and not read. For example, with the
			// 86400000 ms default, a file saved 90000000 ms ago gives a deltaMS above the limit
			// and the method returns null.
			if (maxAgeMS > 0 && (deltaMS < 0 || deltaMS > maxAgeMS)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);					
			}
		} catch (FileNotFoundException exc) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
}
