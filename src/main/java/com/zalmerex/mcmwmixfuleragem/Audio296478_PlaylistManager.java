/*
 * An IntentService that loads, expands and saves a playlist in reply to LOAD, EXPAND and SAVE
 * intents, each handled one at a time on the worker thread by onHandleIntent. onStartCommand
 * catches CANCEL on the main thread before it is queued, so it can set the cancelled flag and stop
 * a loader or expander that is still running. Every status change goes through setStatus, which
 * sets the field and also stores the enum name in SharedPreferences, so the static getStatus
 * helpers can read it from other components. The working playlist lives in a static field that
 * LOAD and setCurrentPlaylist fill and that EXPAND and SAVE read, so one of those must come first.
 * Each outcome is sent as a broadcast with filename, status or playlist id extras.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.zalmerex.mcmwmixfuleragem.Playlist.PlaylistExpander;
import com.zalmerex.mcmwmixfuleragem.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio296478_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * which is why these fields are volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so once set it stays set for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by all instances of the service in the process, but it is kept only
	 * in memory.
	 */
	private static Playlist currentPlaylist;
	
	public Audio296478_PlaylistManager() {
		super("Audio296478_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist, or null after recording STALE, CANCELLED_LOADING, ERROR_LOADING
	 * or NOT_FOUND through setStatus; only a successful read records FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new PlaylistLoader();
		if(loader != null) {
			// This local shadows the status field; the field changes only when setStatus is
			// called.
			PlaylistStatus status;
			
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				if(!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A non-positive maxAge disables the staleness check
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						status = PlaylistStatus.STALE;
						setStatus(status);
						
						return null;
					}
					
					Playlist playlist = loader.readPlaylist(this);
					status = PlaylistStatus.FRESH;
					setStatus(status);
					
					return playlist;
				}
				// Cancelled or failed reads return null after recording the matching status.
				status = loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
					: PlaylistStatus.ERROR_LOADING;
				setStatus(status);
				return null;
			}
			catch(FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ex) {
				ex.printStackTrace();
				
				status = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(status);
		}
		return null;
	}
	
	/**
	 * Reads the stored status rather than the field, so it works with no service instance; it
	 * returns UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
			"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if(prefs != null && prefs.contains("STATUS")) {
			String statusStr =
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		
			rv = PlaylistStatus.valueOf(statusStr);
		}
		return rv;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING; an IOException from save reaches the same end after its stack trace is
	 * printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null
		&& filename != null && !"".equals(filename)) {
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				status = PlaylistStatus.SAVED;
				setStatus(status);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
					"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
					filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new value is stored before the broadcast that usually
	 * comes next.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must call setStatus before this to
	 * report the right state.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS",
			status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
				filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(
				"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio296478_PlaylistManager.getStatus(context) ==
			PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio296478_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio296478_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, while CANCEL also reaches
	 * onStartCommand on the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			String action = intent.getAction();
			
			if("com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.action.LOAD".equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				
				String filename = intent.getStringExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; a value of zero or less turns off the
				// staleness check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				
				if(filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation can arrive while loadPlaylist runs, so any playlist it returned is
				// thrown away here and not made current.
				if(cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
					status = PlaylistStatus.CANCELLED_LOADING;
					setStatus(status);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// this.status holds what loadPlaylist recorded, such as STALE or NOT_FOUND,
					// and tells receivers why nothing loaded.
					broadcastIntent.putExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", this.status.name());
					broadcastIntent.putExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				else {
					// The static playlist is set before the broadcast, so receivers that read
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",
						filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if("com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.action.EXPAND".equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				
				// The static field is copied into a local, so a setCurrentPlaylist during
				// expansion does not change the playlist being expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if(oldPlaylist == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
					return;
				}
				String playlistId = oldPlaylist.id;
				
				// Each id defaults to 0, which is not a resource id, so callers must supply all
				// four ids or getStringArray throws Resources.NotFoundException.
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
				// A null filename still passes the empty-string test, so the flag can be true here
				// and savePlaylist then records ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(
						"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist newPlaylist = null;
				Resources rsrcs = null;
				if(cancelled) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if(oldPlaylist != null && (rsrcs = getResources()) != null) {
					expander =
						new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if(expander != null) {
						// The new playlist gets its expansion, shuffle and repeat modes and
						// activity class name from the old one.
						expander.expansionMode = oldPlaylist.expansionMode;
						expander.shuffleMode = oldPlaylist.shuffleMode;
						expander.repeatMode = oldPlaylist.repeatMode;
						expander.activityClassName = oldPlaylist.activityClassName;
						newPlaylist = expander.expand(
							rsrcs.getStringArray(filesResId),
							rsrcs.getStringArray(titlesResId),
							rsrcs.getStringArray(descriptionsResId),
							rsrcs.getStringArray(trackTypesResId)
						)
						.build();
					}
				}
				
				// Cancellation is checked before the result, so a cancel wins even when build
				// returned a playlist.
				if(expander != null && expander.isCancelled()) {
					status = PlaylistStatus.CANCELLED_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
				}
				else if(newPlaylist != null) {
					status = PlaylistStatus.EXPANDED;
					setStatus(status);
					
					if(newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra(
							"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID",
							newPlaylist.id
						);
						sendBroadcast(broadcastIntent);
					}
					// Saving starts only after the EXPANDED broadcast, so status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, playlistId);
				}
			}
			else if("com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; when they are not, it
				// goes straight to ERROR_SAVING.
				status = PlaylistStatus.SAVING;
				setStatus(status);
				
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(
					"com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if("com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.zalmerex.mcmwmixfuleragem.Audio296478.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = PlaylistLoader.CancelReason.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
