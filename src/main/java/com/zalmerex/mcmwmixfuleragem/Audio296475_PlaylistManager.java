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
 * An {@link IntentService} subclass for loading, expanding and saving a playlist in the background off the main UI thread.
 */
public class Audio296475_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never reset, so once set every later LOAD or EXPAND handled
     * by this instance reports as cancelled.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status;

    /**
     * Static so it outlives a single service instance; the main thread reads it while the worker
     * thread replaces it after a load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Gets the current Playlist that is loaded or being saved.
     * @return the current Playlist being loaded or saved.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets the status for the PlaylistManager.
     * @param context the Context for accessing the PlaylistManager's SharedPrefs file.
     * @return the current Status, or {@link PlaylistStatus#UNKNOWN} if the status cannot be determined.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With no stored status, or no prefs file yet, the caller gets UNKNOWN rather than null.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager",Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not an exact
            // PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the current Playlist.
     * @param playlist the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates an {@link Audio296475_PlaylistManager} instance.
     */
    public Audio296475_PlaylistManager() {
        super("Audio296475_PlaylistManager");
        // The field starts as UNKNOWN so broadcastError can always call status.name() without a
        // null check.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load, or a save started by EXPAND before
        // status reached SAVING, is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would queue it behind the running job.
            if ("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the expander again if it is still
                // running or pending.
                stopSelf();
            }
        }
        // Calling super is what queues the intent for onHandleIntent, so CANCEL also reaches the
        // empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours; a value of 0 or less
                // accepts a saved playlist of any age.
                final long cacheMaxAgeMillisecs = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile,null);
                    return;
                }
                final Playlist playlist = loadPlaylist(playlistFile,cacheMaxAgeMillisecs);
                // Cancellation is checked after loading so that a cancel arriving during a
                // blocking load still wins over the result.
                if (this.cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile,null);
                    return;
                }
                // Covers STALE, NOT_FOUND and ERROR_LOADING, and also a load that was aborted; the
                // status extra tells which one occurred.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS",status.name());
                    broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",playlistFile);
                    sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The shared playlist is replaced before the broadcast is sent, so receivers
                    // that call getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",playlistFile);
                    sendBroadcast(broadcastIntent);
                }
            }

            else if ("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // The id is captured now because currentPlaylist may be replaced before the error
                // broadcasts need it.
                final String playlistId = currentPlaylist.id;
                final Playlist playlist;
                final Resources resources;

                // A missing resource id defaults to 0; getStringArray then throws
                // Resources.NotFoundException on the worker thread.
                final int filesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID",0);
                final int titlesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID",0);
                final int descriptionsResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                final int trackTypesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                final String saveAfterExpandingFilename = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, but savePlaylist rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false));

                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id);
                    playlist = null;
                    return;
                } else if ((resources = getResources()) == null) {
                    playlist = null;
                } else {
                    playlist = expandPlaylist(currentPlaylist,resources,filesResId,titlesResId,descriptionsResId,trackTypesResId);
                }
                // An expander cancelled mid-run may still return a partial playlist; that result
                // is discarded here.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Saving happens on the same worker thread after the EXPANDED broadcast, so
                    // status moves from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,saveAfterExpandingFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFile = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist,playlistFile);
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist file.
     * @param filename the F/S filename of the playlist to load.
     * @param cacheMaxAgeMillisecs the maximum age of the saved playlist; 0 or less accepts any age.
     * @return if successful, the playlist that was loaded. Otherwise, null.
     */
    private Playlist loadPlaylist(String filename,long cacheMaxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can set its
        // cancelReason while load blocks.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so a slow load does not make the playlist
                // look older.
                long now = System.currentTimeMillis();
                playlistLoader.open(this,filename);
                boolean hasBeenCancelled = (playlistLoader.isCancelled() || playlistLoader.isFailed());
                if (!hasBeenCancelled) {
                    long playlistAge = now - playlistLoader.timestamp;
                    // A negative age means the saved timestamp lies in the future, and that is
                    // treated as stale too. Example: with a limit of 86400000, an age of 90000000
                    // is stale.
                    if (cacheMaxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > cacheMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Expands a playlist with the track data from the given string array resources.
     * @param playlist the playlist to be expanded.
     * @param resources the Resources reference, for accessing the track data string arrays.
     * @param filesResId the res ID for filenames.
     * @param titlesResId the res ID for track titles.
     * @param descriptionsResId the res ID for track descriptions.
     * @param trackTypesResId the res ID for track types.
     * @return the expanded playlist.
     */
    private Playlist expandPlaylist(Playlist playlist,Resources resources,int filesResId,int titlesResId,int descriptionsResId,int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // Assigned to the field before the arrays are read so a cancel can reach it during build.
        playlistExpander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
        //We now need to get the arrays of files, titles, descriptions, and trackTypes.
        if (playlistExpander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            playlistExpander.expansionMode = playlist.expansionMode;
            playlistExpander.shuffleMode = playlist.shuffleMode;
            playlistExpander.repeatMode = playlist.repeatMode;
            playlistExpander.activityClassName = playlist.activityClassName;
            // The four arrays are passed in order: files, titles, descriptions, then track types.
            expandedPlaylist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
        }
        return expandedPlaylist;
    }

    /**
     * Saves an (expanded) playlist.
     * @param playlist the playlist to be saved.
     * @param filename the filename (on the local filesystem) to save the playlist as.
     */
    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader lets onDestroy see an active save through isSaving.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on invalid input and on an IOException; a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Sends an error Broadcast, with details on the error that occurred.
     * @param filename the filename of the playlist. Optional.
     * @param playlistId the playlist ID that was expanding previously, or being saved.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS",status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME",filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID",playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Method for setting the current status
     * @param status the new status to be set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first; the prefs copy lets other components read the status through
        // getStatus without binding.
        this.status = status;
        SharedPreferences plmStatusPrefs = getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio296475.PlaylistManager",Context.MODE_PRIVATE);
        if (plmStatusPrefs != null) {
            SharedPreferences.Editor plmStatusEditor = plmStatusPrefs.edit();
            if (plmStatusEditor != null) {
                plmStatusEditor.putString("STATUS",status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // IntentService worker thread.
                plmStatusEditor.commit();
            }
        }
    }

    /**
     * Checks whether a playlist is currently being expanded or not.
     * @param context the Context for accessing the SharedPreferences file.
     * @return whether a playlist is currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether a playlist file is currently being loaded or expanded.
     * @param context the Context for accessing the SharedPreferences file.
     * @return whether a playlist file is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether a playlist file is currently being saved or expanded.
     * @param context the Context for accessing the SharedPreferences file.
     * @return whether a playlist file is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
