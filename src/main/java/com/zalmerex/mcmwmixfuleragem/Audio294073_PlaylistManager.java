/*
 * Loads, expands and saves a single playlist on the service's worker thread. It reports each
 * outcome through broadcast intents and stores the latest status in shared preferences, where the
 * static helpers can read it from any component. LOAD, EXPAND and SAVE intents pass through
 * onHandleIntent one at a time. CANCEL is seen first in onStartCommand on the main thread, which
 * raises the cancelled flag, cancels the current loader and expander, and stops the service. The
 * loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first; otherwise those actions end in ERROR_EXPANDING or
 * ERROR_SAVING.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio294073_PlaylistManager extends IntentService {
	/**
	 * Action strings checked by onHandleIntent and onStartCommand; a caller sets one of them on
	 * the intent that starts the service.
	 */
	public static final String ACTION_LOAD = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read from incoming intents or written to outgoing broadcasts; the resource ID
	 * extras fall back to 0 when absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions, each sent with CATEGORY_DEFAULT, so receivers must register for these
	 * actions.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager.broadcast.ERROR";

	/**
	 * setStatus writes the status name to this preferences file under this key, and getStatus
	 * reads it back, so the status outlives any one service instance.
	 */
	private static final String PLAYLIST_PREFS = "com.zalmerex.mcmwmixfuleragem.Audio294073.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; each load, save or expand replaces them with
	 * a fresh instance.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Static so getCurrentPlaylist works without a service instance and the playlist survives the
	 * service being destroyed between intents.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a CANCEL intent and never cleared here. After a load it overrides any result,
	 * and it stops an expand before the expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * the most recent status that has occurred
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio294073_PlaylistManager() {
		super("Audio294073_PlaylistManager");
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancellation, load failure, a stale file, a missing file or an I/O error,
	 * setting a matching status in every case except plain cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before open, so the age is measured from the time of the
				// request and not from when opening finished.
				final long test = System.currentTimeMillis();
				playlistLoader.open(this, filename);
		        // If the loader was cancelled without failing, status is left at LOADING and
		        // onHandleIntent's cancellation check reports it.
		        if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
		        	if (playlistLoader.isFailed()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        	return playlist;
		        }
		        // With the default maxage of 86400000 and a timestamp two days old, diff is
		        // 172800000 > maxage, so the result is STALE. A negative diff (timestamp in the
		        // future) is also stale, and maxage <= 0 turns the check off.
		        final long diff = test - playlistLoader.timestamp;
		        if (maxage > 0 && (diff < 0 || diff > maxage)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
		        // FRESH is set only after readPlaylist returns; a read that throws goes to the
		        // catch blocks instead.
		        playlist = playlistLoader.readPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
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
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(
				PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param playlist
	 *            the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio294073_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING plus an error broadcast;
	 * otherwise a loader wrapping the playlist writes it, and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any loader left from a load; onDestroy leaves it uncancelled because
		// status is SAVING.
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel unfinished loading and expanding
		if (status != PlaylistStatus.SAVING && 
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.CancelReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * stores the status and persists it in the shared preferences
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory field feeds broadcastError and doPlaylistNotLoaded; commit writes
		// synchronously, so getStatus sees the new value as soon as this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status name goes into every error broadcast so receivers can tell which step
	 * failed; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.sendBroadcast(i);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age of 86400000 ms is 24 hours.
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxage);
				// Cancellation from the flag, the loader or the expander takes precedence over the
				// load result, even when a playlist was read.
				if (cancelled||(playlistLoader != null && playlistLoader.isCancelled())||
						(playlistExpander!= null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					doPlaylistLoaded(p,filename);
				} else {
					doPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND builds a new playlist from four string-array resources under the current
				// playlist's id and name, makes it current, and can then save it.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				final Playlist current = getCurrentPlaylist();
				if (current != null) {
					boolean saveAfterExpanding = false;
					Resources r = getResources();
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final int files = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// The save-after-expanding flag is read only when the filename is not the
					// empty string.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						if (r != null) {
							playlistExpander = new PlaylistExpander(current.id, current.name);
							if (playlistExpander != null){
								String[] f = r.getStringArray(files);
								String[] t = r.getStringArray(titles);
								String[] d = r.getStringArray(descriptions);
								String[] tt = r.getStringArray(types);
								// Copying the modes from the current playlist keeps expansion,
								// shuffle, repeat and activity settings the same in the expanded
								// result.
								playlistExpander.expansionMode = current.expansionMode;
								playlistExpander.shuffleMode = current.shuffleMode;
								playlistExpander.repeatMode = current.repeatMode;
								playlistExpander.activityClassName = current.activityClassName;
								// The arrays go to expand in the order files, titles,
								// descriptions, types.
								p = playlistExpander.expand(f,t,d,tt).build();
							}
						}
					}
					// onStartCommand can cancel the expander during expand, so the result is
					// discarded here before it is published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist becomes current before the broadcast, so receivers
							// that call getCurrentPlaylist get it.
							setCurrentPlaylist(p);
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);
							this.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// The save reports its own success or error through the save
							// broadcasts, after EXPANDED has already been sent.
							savePlaylist(p, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, current.id);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither id nor filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none was loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {				
					playlistLoader.state = PlaylistLoader.CancelReason.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start ID stops the service even if other intents are still
				// queued.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The status extra lets receivers tell why nothing loaded, for example STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void doPlaylistNotLoaded(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME,filename);
		this.sendBroadcast(i);
	}

	private void doPlaylistLoaded(final Playlist p, final String filename) {
		if (p != null) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast so receivers can read it at once.
			currentPlaylist = p;
			i.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(i);
		}
	}

	/**
	 * These helpers read the persisted status, so a service stopped mid-task keeps reporting
	 * LOADING or EXPANDING until setStatus runs again.
	 */
	static boolean isExpanding(ContextWrapper c) {
		if (getStatus(c) == PlaylistStatus.EXPANDING) {
			return true;
		} else
			return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = getStatus(c);
		if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
			return true;
		} else
			return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = getStatus(c);
		if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
			return true;
		} else
			return false;
	}
}
