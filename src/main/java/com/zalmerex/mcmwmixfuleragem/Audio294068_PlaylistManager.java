/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, around
 * one static current playlist that successful loads and expansions replace and that expansion and
 * saving read. Each job's progress is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, and the static getters read it back from the preferences. Outcomes go out as
 * broadcasts in the default category, and failures carry the status name through broadcastError.
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the loader or expander
 * that the worker is using mid-job.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294068_PlaylistManager extends IntentService
{

	/**
	 * Shared across instances: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and the cancel path read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save job, so the main thread can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name and key used in setStatus.
		final String prefsName = "com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager";
		final SharedPreferences prefs = wrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
		final String key = "STATUS";
		if (prefs != null && prefs.contains(key))
		{
			status = PlaylistStatus.valueOf(prefs.getString(key,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public Audio294068_PlaylistManager()
	{
		super("Audio294068_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job that is
	 * already running; the intent is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is left alone because savePlaylist also uses the loader field, and
		// marking it cancelled here could affect the save.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename = null;
			if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.LOAD".equals(action))
			{
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours in milliseconds.
				final long maxAge = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals (flag, loader, expander) turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent msg = new Intent();
								msg.setAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_LOADED");
								msg.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(msg);
							}
						}
						else
						{
							final Intent msg = new Intent();
							msg.setAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds the reason loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
							msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(msg);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Read into a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist source = currentPlaylist;
				if (source != null)
				{
					final String json = source.id;
					// The resource ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply all four.
					final int filesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String newFilename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, while a missing (null) one passes here
					// and is then rejected in savePlaylist with ERROR_SAVING.
					final boolean saveExpanded = (!"".equals(newFilename)) && intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, source.id);
						expandedPlaylist = null;
						return;
					}
					else if (source != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								final String[] idsFilenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the playback modes so the expanded playlist keeps the
								// source's settings.
								expander.expansionMode = source.expansionMode;
								expander.shuffleMode = source.shuffleMode;
								expander.repeatMode = source.repeatMode;
								expander.activityClassName = source.activityClassName;
								expandedPlaylist = expander.expand(idsFilenames, titles, descriptions, trackTypes).build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}

					// Checked before the result so a cancel during expand wins even when a
					// playlist was built.
					if ((expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, json);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							final Intent msg = new Intent();
							msg.setAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(msg);
						}
						if (saveExpanded)
						{
							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, newFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, json);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			}
			else
				if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.SAVE".equals(action))
				{
					// A null current playlist is handled inside savePlaylist, which reports
					// ERROR_SAVING.
					setStatus(PlaylistStatus.SAVING);
					filename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
					final Playlist current = currentPlaylist;
					savePlaylist(current, filename);
				}
				else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.CANCEL".equals(action))
				{
					// Cancellation is handled in onStartCommand.
				}
		}
	}

	/**
	 * Opens the file, checks its stored timestamp against maxAge and reads the playlist only if it
	 * is fresh. Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000 >
	 * maxAge, so the status is STALE and null is returned. A timestamp in the future (age < 0)
	 * also counts as stale, and maxAge <= 0 turns the check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist loaded = null;
		// Stored in the field, not a local, so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loaded = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Any failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and
	 * an ERROR broadcast; only a save that does not throw sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if (playlist != null && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, and with status SAVING, onDestroy does not mark it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (final IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (saved)
		{
			final Intent msg = new Intent();
			msg.setAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(msg);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field, then persists the value with commit, which writes synchronously, so
	 * getStatus reads the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final String prefsName = "com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager";
		final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				final String key = "STATUS";
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always includes the current status name, and adds the filename and playlist id only when
	 * they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent msg = new Intent();
		msg.setAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			msg.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(msg);
	}
}
