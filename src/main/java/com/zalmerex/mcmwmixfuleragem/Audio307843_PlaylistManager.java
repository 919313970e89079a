/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from the current one and four string-array resources and
 * can then save it, SAVE writes the current playlist, and CANCEL stops work in progress. Each step
 * records a status in a field and in private shared preferences, so other components can poll it
 * through the static getters, and each reports its outcome with a broadcast. The loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read, so a LOAD
 * or setCurrentPlaylist has to come first.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio307843_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile; broadcastError puts its current name in the error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * The loader and expander of the job now being handled are kept so onStartCommand and
	 * onDestroy, on the main thread, can cancel them; each is replaced, not cleared, by the next
	 * job.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a CANCEL intent and read by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives any one service instance and is shared through the
	 * accessors; successful LOAD and EXPAND jobs replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio307843_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	public Audio307843_PlaylistManager() {
		super("Audio307843_PlaylistManager");
	}

	/**
	 * The STATUS extra is the status last set, so callers must call setStatus before this; a null
	 * filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId){
	    	// ERROR broadcast
	    	Intent intent = new Intent();
	    	intent.setAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.ERROR");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
			if(filename != null) {
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
			}
			if(playlistId != null) {
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
	    	sendBroadcast(intent);
	}
	@Override
	public void onCreate() {
	    super.onCreate();
	}


	@Override
	public void onDestroy() {
	    // While a save is under way the loader's state is left alone, so the save is not marked
	    // cancelled; a load that is still pending or running is marked CANCELLED.
	    if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    
	    // Clean up
	    super.onDestroy();
	}


	 /**
	  * commit writes synchronously, so a component that polls getStatus right after this call sees
	  * the new value.
	  */
	 private void setStatus(PlaylistStatus status) {
		 // Set local status
		this.status = status;
		
		// Store status in shared prefs for other activities to read
		SharedPreferences prefs = getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	 }
	 
	 /**
	  * Reads storage rather than the field, so it works from any component without a reference to
	  * the service; with no STATUS key the result is UNKNOWN.
	  */
	 static PlaylistStatus getStatus(ContextWrapper cw) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = cw.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager", MODE_PRIVATE);
		 
		 if(prefs != null) {
				if(prefs.contains("STATUS")) {
					// valueOf needs the stored text to match a constant name exactly; setStatus
					// only ever writes enum names.
					status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
				}
			}
		 
		 return status;
	 }
	 
	 static boolean isLoadingOrExpanding(ContextWrapper cw) {
		 PlaylistStatus status = getStatus(cw);
		 return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
				
	 }

	 static boolean isSavingOrExpanding(ContextWrapper cw) {
		 PlaylistStatus status = getStatus(cw);
		 return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	 }

	 static boolean isExpanding(ContextWrapper cw) {
		 PlaylistStatus status = getStatus(cw);
		 return (status == PlaylistStatus.EXPANDING);
	 }

	 /**
	  * Opens the file, rejects it when it is too old, and otherwise reads it, setting FRESH,
	  * STALE, NOT_FOUND or ERROR_LOADING along the way; only a path that reaches readPlaylist can
	  * return a playlist.
	  */
	 private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		 Playlist playlist = null;
		 
		 if((playlistFile = new Playlist.PlaylistLoader())!= null) {
			 try {
				 // now is taken before open, so time spent opening does not count toward the
				 // file's age.
				 long now = System.currentTimeMillis();
				 playlistFile.open(this, filename);

				 // On cancel this returns null without changing the status, so it stays LOADING. On
				 // failure it returns null with ERROR_LOADING.
				 if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					 
					 // Check the playlist file age
					 long ageMillis = now - playlistFile.timestamp;
					 // A maxAgeMillis of zero or less turns the check off; otherwise a negative
					 // age, meaning a timestamp in the future, also counts as stale. Example: now
					 // 10,000, timestamp 2,000 and max 5,000 give an age of 8,000, which exceeds
					 // 5,000, so STALE and null.
					 if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						 // Playlist too old
						 setStatus(PlaylistStatus.STALE);
						 return null;
					 }
					 
					 // Load the playlist
					 playlist = playlistFile.readPlaylist(this);
					 
					 // Good file
					 setStatus(PlaylistStatus.FRESH);
				 }
				 else if(playlistFile.isFailed()) {
					 setStatus(PlaylistStatus.ERROR_LOADING);
				 }
			 }
			 catch(FileNotFoundException fnf) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			 }
			 catch(IOException ioe) {
				 ioe.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			 }
		 }
		 
		 return playlist;
	 }
	 
	 /**
	  * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	  * error broadcast that carries the filename.
	  */
	 private void savePlaylist(Playlist playlist, String filename) {
		 if(playlist != null && filename != null && !"".equals(filename)) {
			 setStatus(PlaylistStatus.SAVING);
			 
			 
			 if((playlistFile = new Playlist.PlaylistLoader(playlist))!= null) {
				 try {
					 playlistFile.save(this, filename);
					 
					 // Good file
					 setStatus(PlaylistStatus.SAVED);
					 
					 // Broadcast save completion
					 Intent intent = new Intent();
					 intent.setAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_SAVED");
					 intent.addCategory(Intent.CATEGORY_DEFAULT);
					 intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
					 sendBroadcast(intent);
					 
					 // Returning here keeps the success path from reaching the error report below.
					 return;
				 }
				 catch(IOException ioe) {
					 ioe.printStackTrace();
				 }
			 }
		 }
		 
		 setStatus(PlaylistStatus.ERROR_SAVING);
		 broadcastError(filename, null);
	 }
	 
	 @Override
	protected void onHandleIntent(Intent intent) {
		 Playlist playlist = null;
		 
		 if(intent == null) {
			 return;
		 }
		
		 final String action = intent.getAction();
		 if("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.LOAD".equals(action)) {
			 
			 // Initial status
			 setStatus(PlaylistStatus.LOADING);
			 
			 // Extract the params
			 String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			 // The default of 86400000 ms is 24 hours; an explicit extra of zero or less disables
			 // the age check in loadPlaylist.
			 long maxAgeMillis = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			 
			 // The status is set before the broadcast so the error carries ERROR_LOADING.
			 if(filename == null || "".equals(filename)) {
				 setStatus(PlaylistStatus.ERROR_LOADING);
				 broadcastError(filename, null);
				 // Missing filename. Abort.
				 return;
			 }
			 
			 // Load the playlist
			 playlist = loadPlaylist(filename, maxAgeMillis);

			 // A cancel flag, a cancelled loader or a cancelled expander all fall through this
			 // chain to the CANCELLED_LOADING report after it; only the success and not-loaded
			 // branches return.
			 if(cancelRequested) {
				 // Cancelled, reported below
			 }
			 else if((playlistFile != null && playlistFile.isCancelled()) ||
					 (expander != null && expander.isCancelled())) {
				 // Cancelled, reported below
			 }
			 else if(playlist != null) {
				 // Set local
				 this.currentPlaylist = playlist;

				 if(playlist != null) {

					 // Success broadcast
					 Intent localIntent = new Intent();
					 localIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_LOADED");
					 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 localIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
					 sendBroadcast(localIntent);
				 }
				 
				 return;
			 }
			 else {
				 // Not loaded. No good file found
				 
				 // Failure broadcast
				 Intent localIntent = new Intent();
				 // The STATUS extra tells receivers why nothing loaded, for example STALE from the
				 // age check or NOT_FOUND for a missing file.
				 localIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				 localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				 localIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
				 localIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
				 sendBroadcast(localIntent);
				 
				 return;
			 }
			 
			// Cancelled loading
			 setStatus(PlaylistStatus.CANCELLED_LOADING);
			 broadcastError(filename, null);
		 }
		 else if("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.EXPAND".equals(action)) {
			 // Initial status
			 setStatus(PlaylistStatus.EXPANDING);
			 
			 // With no current playlist, EXPAND aborts before it reads any extras.
			 if((playlist = currentPlaylist) == null) {
				// Missing playlist. Abort.
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, null);
				 return;
			 }
			 
			 // Extract the params
			 int filesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
			 int titlesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
			 int descriptionsResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			 int trackTypesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			 String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			 String playlistId = playlist.id;
			 // Only an empty filename turns saving off here; a null filename with the flag set
			 // goes on to savePlaylist, which reports ERROR_SAVING.
			 boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			 Playlist expandedPlaylist = null;
			 
			 // A cancel that arrived before this point skips expansion altogether and reports with
			 // the playlist id.
			 if(cancelRequested) {
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, playlist == null ? null : playlist.id);
				 return;
			 }
			 else if(playlist != null) {
				 Resources res = getResources();

				 if(res != null) {
					 // The expander is stored in the field before it runs, so a CANCEL on the main
					 // thread can stop it partway through.
					 expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					 
					 if(expander != null) {
						// Convert resource ids to string representations
						String namedTextsFiles[] = res.getStringArray(filesResId);
						String namedTextsTitles[] = res.getStringArray(titlesResId);
						String namedTextsDescriptions[] = res.getStringArray(descriptionsResId);
						String namedTextsTrackTypes[] = res.getStringArray(trackTypesResId);
						
						// The new expander starts from only the id and name, so the playlist's
						// modes and activity class name are copied onto it before expand.
						expander.expansionMode = playlist.expansionMode;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.activityClassName = playlist.activityClassName;
						expandedPlaylist = expander.expand(namedTextsFiles, namedTextsTitles, namedTextsDescriptions, namedTextsTrackTypes).build();
						
					 }
				 }
			 }
			 
			 // Check if cancelled 
			 if(expander != null && expander.isCancelled()) {
				 // Cancelled expanding
				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				 broadcastError(null, playlistId);
				 return;
			 }
			 
			 // Check results
			 if(expandedPlaylist != null) {
				 // Store ref
				 playlist = expandedPlaylist;

				 //	Expanded successfully
				 setStatus(PlaylistStatus.EXPANDED);
				 
				if(playlist != null) {
				 	// Success broadcast
					Intent localIntent = new Intent();
					localIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// store ref
					currentPlaylist = playlist;
					
					// The broadcast carries only the id; the playlist itself is reachable through
					// getCurrentPlaylist, which was set just above.
					localIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(localIntent);
				}
								
				// Save only when requested
				if (!saveAfterExpanding) {
					return;
				}
				// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, and it sends its own broadcast.
				savePlaylist(playlist, filename);
			 }
			 else {
				 //	Error expanding
				 setStatus(PlaylistStatus.ERROR_EXPANDING);
				 broadcastError(null, playlistId);				 
				 return;
			 }
		 }
		 else if("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.SAVE".equals(action)) {
			 // Initial status
			 setStatus(PlaylistStatus.SAVING);
			 
			 // Extract the params
			 String filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
			 
			 // Save the playlist
			 savePlaylist(currentPlaylist, filename);
		 }
		 else if("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.CANCEL".equals(action)) {
			 // Handled in onStartCommand
		 }
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander at once instead of waiting behind the job the worker is handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String thisAction = null;
		if(intent != null) {
			thisAction = intent.getAction();
			if(thisAction != null) {
				if("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.CANCEL".equals(thisAction)) {
					cancelRequested = true;
					
					if(playlistFile != null){
						playlistFile.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
					}
					if(expander != null) {
						expander.cancel();
					}
					// stopSelf ends the service, and onDestroy then repeats the cancellation for
					// anything still pending or running.
					stopSelf();
				}
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}	 
}
