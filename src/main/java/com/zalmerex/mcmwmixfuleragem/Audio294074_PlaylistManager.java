/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with the default category. Every step records a
 * PlaylistStatus both in the volatile field and in shared preferences, so other components can
 * poll it through the static getStatus helpers. The static currentPlaylist is the shared hand-off:
 * a successful load or expand replaces it, and expand and save read it. A cancel request is caught
 * in onStartCommand on the main thread, where it sets a flag and marks the active loader or
 * expander. The worker thread sees that mark after its current step finishes.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio294074_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; the activity can read a loaded or expanded
     * playlist through getCurrentPlaylist after the broadcast arrives.
     */
    private static Playlist currentPlaylist;
    /**
     * The status enum's name is stored under STATUS_PREF_NAME in this preferences file; getStatus
     * reads it back.
     */
    private static final String PREFS_FILE_NAME = "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager";
    private static final String STATUS_PREF_NAME = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day; used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 24 * 60 * 60 * 1000L;
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    static public final String ACTION_EXPAND =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.EXPAND";
    static public final String ACTION_LOAD =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.LOAD";
    static public final String ACTION_SAVE =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.SAVE";
    static public final String ACTION_CANCEL =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent back to listeners; the error broadcast carries the status name in
     * EXTRA_STATUS.
     */
    static public final String ACTION_ERROR =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.ERROR";
    static public final String ACTION_PLAYLIST_LOAD_FAILED =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String ACTION_PLAYLIST_EXPANDED =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String ACTION_PLAYLIST_LOADED =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String ACTION_PLAYLIST_SAVED =
            "com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static public final String EXTRA_FILENAME =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_STATUS =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";
    static public final String EXTRA_FILES_RES_ID =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_PLAYLIST_ID =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader in use so cancel and onDestroy, on the main thread, can mark it; each load
     * or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request it stays true for this service instance, and later loads or
     * expands report themselves as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio294074_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns the playlist only
     * after a successful read. If the loader was cancelled but did not fail, the status is left
     * unchanged and null is returned; the caller detects the cancel itself.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before open, so time spent opening the file does not add to the file's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long fileAge = now - loader.timestamp;
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give fileAge
                // 90,000,000, which is over the limit, so the file is STALE and nothing is read. A
                // timestamp in the future gives a negative age and is also treated as stale.
                if (maxAgeMilliseconds > 0) {
                    if (fileAge < 0 || fileAge > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch(FileNotFoundException fnf) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Works from any context, without a service instance. It returns UNKNOWN when no status has
     * been written yet. Enum valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFS_FILE_NAME, 0);
        if (sp != null && sp.contains(STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it writes through
     * a loader that wraps the playlist, then moves to SAVED and broadcasts PLAYLIST_SAVED, or to
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            //error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here; broadcastError then leaves out the filename extra.
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader is created so that onDestroy, which skips cancelling the
        // loader while SAVING, does not stop a write that is under way.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // The status is persisted before the broadcast, so a receiver that calls getStatus
            // sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the persisted status is in place before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                PREFS_FILE_NAME, 0);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_PREF_NAME, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    public Audio294074_PlaylistManager() {
        super("Audio294074_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while an
     * earlier request is still running instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!= null) {
                    // loadPlaylist and onHandleIntent check isCancelled after open returns, so
                    // this stops the load at that point.
                    loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still queued, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while saving, so a save in progress runs to completion;
        // an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one by one, in arrival order, on a single worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.
                        getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliseconds = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    //error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation wins over a playlist that was read successfully: the result is
                // discarded and CANCELLED_LOADING is reported.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers can fetch
                        // it with getCurrentPlaylist.
                        Audio294074_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached when no playlist came back and nothing was cancelled. EXTRA_STATUS tells
                // the receiver the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent failedIntent = new Intent();
                failedIntent.setAction(ACTION_PLAYLIST_LOAD_FAILED);
                failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                failedIntent.putExtra(EXTRA_STATUS, status.name());
                failedIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(failedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever the last successful load or expand published; with nothing
                // published it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Each array id defaults to 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all
                // four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, since "".equals(null) is false. If
                // saving is requested, savePlaylist then rejects the null name and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (expander != null) {
                            String filenames[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descsResId);
                            String types[] = res.getStringArray(typesResId);
                            // The playback modes and activity class name are copied, so the
                            // expanded playlist keeps the source playlist's settings.
                            expander.expansionMode = playlist.expansionMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.activityClassName = playlist.activityClassName;
                            newPlaylist =
                                    expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion throws away the built
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // EXPANDED is set and the playlist published before the broadcast. An optional
                    // save then changes the status to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio294074_PlaylistManager.setCurrentPlaylist(newPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
