/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, picking the job
 * from the intent action and reporting each outcome as a broadcast. Every status change is kept in
 * a field and also committed to SharedPreferences, so the static queries (getStatus, isExpanding
 * and the like) can read it from other components through a ContextWrapper. The playlist that was
 * loaded or expanded is held in a static field shared across the process. A CANCEL intent is
 * caught in onStartCommand, on the main thread, which sets a volatile flag and marks the active
 * loader and expander so the worker thread notices. EXPAND can go straight on to SAVE when asked
 * to.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294072_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; replaced only after a successful LOAD or
	 * EXPAND, and read by SAVE and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Broadcasts read the status from this field, so setStatus must run before any broadcast that
	 * reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * IntentService takes this name for its worker thread.
	 */
	public Audio294072_PlaylistManager(){
		super(Audio294072_PlaylistManager.class.getSimpleName());
	}
	
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * Returns null after a cancel, a failure, a stale file, a missing file or an IO error, and
	 * sets the status for each case except a cancel. The loader is stored in playlistFile first so
	 * that onStartCommand can cancel it while open runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if(playlistFile != null){
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A file that was cancelled yields a null playlist and no status change here; a
				// failed file yields a null playlist and ERROR_LOADING.
				if(!playlistFile.isCancelled() && 
						!playlistFile.isFailed()){
					
					// With the default limit of 86400000 and a timestamp 25 hours old, age is
					// 90000000, which is over the limit, so the result is STALE. A negative age
					// (timestamp in the future) is also stale, and a limit of 0 or less skips the
					// check.
					long age = now - playlistFile.timestamp;
					if(maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	 * Returns UNKNOWN when the preferences lack a STATUS entry; otherwise it turns the stored
	 * constant name back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the STATUS key must match the ones setStatus writes.
		SharedPreferences prefs = 
			cw.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager", 
					MODE_PRIVATE);
		
		if (prefs != null) {
			
			if (prefs.contains("STATUS")) {
				String sstatus = prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(sstatus);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in playlistFile while saving; onDestroy leaves it alone as long as the status is
		// SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null) {
			return; 
		}
		
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			String savedFilename = filename;
			
			broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", savedFilename);

			sendBroadcast(broadcast);
			
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = 
			getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsE = prefs.edit();
			if (prefsE != null) {
				prefsE.putString("STATUS", status.name());
				prefsE.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries whatever setStatus last stored, and the filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}
	
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only for LOADING or EXPANDING, as read from the stored status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean loading = false;
		PlaylistStatus status = getStatus(cw);
		
		loading = status == PlaylistStatus.LOADING;
		loading = loading ||
				status == PlaylistStatus.EXPANDING;
	
		return loading;
	}
	
	/**
	 * True only for SAVING or EXPANDING, as read from the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean saving = false;
		PlaylistStatus status = getStatus(cw);
		
		saving = status == PlaylistStatus.SAVING;
		saving = saving || 
				status == PlaylistStatus.EXPANDING;
		
		return saving;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * A save in progress is not cancelled, while a running or pending loader or expander is marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && 
					(playlistFile.isPending() || 
							playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.LOAD".equals(action)){
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
				intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = 
				intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			Playlist playlist = null;
			// An empty filename fails before any file is opened.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// A playlist file cancelled during loading counts as cancelled, as does a
			// cancelled expander left over from an earlier request.
			if (cancelled || 
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				// broadcast failure
				Intent broadcast = new Intent();
				broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcast);
				return;
			}
			// A successful load leaves the FRESH status from loadPlaylist in place. The static
			// playlist is set before the broadcast so receivers that call getCurrentPlaylist get
			// the new one.
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcast);

				}
								
				return;
			}
			
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			// Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it
			// fails at once.
			Playlist oldPlaylist = currentPlaylist;
			
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Taken before expanding so the error broadcasts can name the playlist.
			final String playlistId = oldPlaylist != null ? oldPlaylist.id : null;
			// Each resource ID defaults to 0 and is passed unchecked to getStringArray.
			int filesId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty check, so save follows the flag alone; savePlaylist
			// then reports ERROR_SAVING for it.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander copies the id, name, modes and activity class of the old
					// playlist, so the expanded playlist keeps its settings.
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						
						playlistExpander.expansionMode = oldPlaylist.expansionMode;
						playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
						playlistExpander.repeatMode = oldPlaylist.repeatMode;
						playlistExpander.activityClassName = oldPlaylist.activityClassName;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrived during expand is reported in place of the built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
				
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcast.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					sendBroadcast(broadcast);
					
				}
				
				// Status then runs EXPANDED, SAVING, and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
			
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the static playlist; if there is none, savePlaylist ends with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = 
				intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			
			savePlaylist(currentPlaylist, filename);
		} else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * onHandleIntent runs one intent at a time on the worker thread, so a CANCEL queued behind a
	 * long job would arrive too late; here it takes effect at once. stopSelf leads to onDestroy,
	 * and the intent still goes to super, so it also reaches onHandleIntent, which does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	
}
