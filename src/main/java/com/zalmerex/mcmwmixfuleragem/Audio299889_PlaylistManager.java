/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a saved file through loadPlaylist, EXPAND builds a new playlist from string-array
 * resources and can then save it, and SAVE writes the static current playlist through
 * savePlaylist. Every step records its PlaylistStatus with writeStatus, both in a volatile field
 * and in shared preferences, so the static getStatus helpers can read it from other components. A
 * CANCEL intent is handled on the main thread in onStartCommand, which marks the shared loader and
 * expander; the worker checks those marks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio299889_PlaylistManager extends IntentService {

    /* Intent Actions */
    private static final String ACTION_LOAD = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.action.EXPAND";

    /* Intent extras */
    static final String EXTRA_FILENAME = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds the last value given to writeStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS, and onDestroy reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save and kept in a field so that onStartCommand and onDestroy, on
     * the main thread, can mark the running loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so any later
     * LOAD or EXPAND handled by the same instance ends in its CANCELLED status.
     */
    private volatile boolean cancelled;

    /* SharedPreferences */
    private static final String PREFS_KEY = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager";
    /**
     * Key under which writeStatus stores the enum name that getStatus turns back into a
     * PlaylistStatus.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    /* Broadcast actions */
    static final String BROADCAST_PLAYLIST_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.zalmerex.mcmwmixfuleragem.Audio299889.PlaylistManager.broadcast.ERROR";

    /* Booleans */
    private static final boolean FALSE = false;

    // Holds the current playlist.
    private static Playlist currentPlaylist;

    public Audio299889_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio299889_PlaylistManager");
    }

    /**
     * Gets the latest playlist the manager expanded or loaded
     *
     * @return the current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return Audio299889_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the saved playlist, or null on cancellation, open failure, a stale file, a missing
     * file or an I/O error; it writes FRESH, STALE, NOT_FOUND or ERROR_LOADING to match, except on
     * cancellation, where status stays as the caller set it.
     */
    private Playlist loadPlaylist(String shortFileName, long maxAgeMillisecs) {
        PlaylistStatus error = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        // Stored in the field before opening so that a cancel arriving during open or read can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent opening does not add to the
                // file's measured age.
                long now = System.currentTimeMillis();

                loader.open(this, shortFileName);

                // A cancel from the main thread can land mid-load; returning here skips the
                // freshness check and leaves status at LOADING for the caller to replace. A failed
                // open sets ERROR_LOADING.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    if (loader.isFailed()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                /**
                 * We want to check the determine whether the playlist is fresh or stale
                 * If the saved playlist is out-of-date return null (as if no saved copy
                 * existed at all
                 */
                long deltaMillisecs = now - loader.timestamp;   // in milliseconds

                if ((maxAgeMillisecs > 0) && ((deltaMillisecs < 0) || (deltaMillisecs > maxAgeMillisecs))) {
                    writeStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    // An IOException from reading skips the FRESH write and ends as ERROR_LOADING
                    // below.
                    playlist = loader.readPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                error = PlaylistStatus.NOT_FOUND;
                writeStatus(error);
            } catch (IOException e) {
                e.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
                writeStatus(error);
            }
        }

        // When this is null, status holds the reason, and onHandleIntent sends that reason with
        // BROADCAST_PLAYLIST_NOT_LOADED.
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Success writes SAVED and broadcasts the
     * file name; bad input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String shortFileName) {
        if ((playlist != null) && (shortFileName != null) && (!"".equals(shortFileName))) {
            writeStatus(PlaylistStatus.SAVING);

            // Also kept in the field, but onDestroy leaves it alone while status is SAVING, so
            // stopping the service does not cut off a save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }


            try {
                loader.save(this, shortFileName);
                writeStatus(PlaylistStatus.SAVED);
                Intent outgoingIntent = new Intent();
                outgoingIntent.setAction(Audio299889_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_FILENAME, shortFileName);
                this.sendBroadcast(outgoingIntent);
                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(shortFileName, null);
    }

    /**
     * Writes the status to the playlist manager shared preferences
     *
     * @param s the status to write to shared preferences
     */
    private void writeStatus(PlaylistStatus s) {
        // The field is updated first, so a broadcast sent right after this call carries the new
        // status.
        this.status = s;

        SharedPreferences prefs = this
                .getSharedPreferences(Audio299889_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(Audio299889_PlaylistManager.PREFS_KEY_STATUS, s.name());
                // commit writes synchronously, so getStatus sees the new value before any
                // broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the current status of the playlist manager from the playlist manager shared preferences
     *
     * @param cw context wrapper to read the shared preferences from
     * @return enum representing current playlist manager status
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREFS_KEY_STATUS))) {
            // The stored string always comes from writeStatus as an enum name, which is what
            // valueOf needs.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio299889_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes an error broadcast message
     */
    private void broadcastError(String shortFileName, String playlistUid) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(Audio299889_PlaylistManager.BROADCAST_ERROR);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers write the failure status before calling this, so EXTRA_STATUS tells receivers
        // which step failed.
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());

        if (shortFileName != null) {
            outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_FILENAME, shortFileName);
        }
        if (playlistUid != null) {
            outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_PLAYLIST_ID, playlistUid);
        }

        this.sendBroadcast(outgoingIntent);
    }

    /**
     * Check to see if the playlist manager is expanding
     *
     * @param cw context wrapper to read the status from
     * @return true if the current playlist manager status is expanding
     */
    static boolean isExpanding(ContextWrapper cw) {
        // Reads the persisted status, so it works without a reference to a running service.
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see if the playlist manager is loading or expanding
     *
     * @param cw context wrapper to read the status from
     * @return true if the current playlist manager status is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }



    /**
     * Check to see if the playlist manager is saving or expanding
     *
     * @param cw context wrapper to read the status from
     * @return true if the current playlist manager status is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    //region Lifecycle Methods
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a pending or running loader is marked CANCELLED;
        // loadPlaylist and onHandleIntent both check that mark.
        if (this.status != PlaylistStatus.SAVING) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio299889_PlaylistManager.ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String shortFileName = intent.getStringExtra(Audio299889_PlaylistManager.EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillisecs = intent.getLongExtra(Audio299889_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);  // default = 1 day in milliseconds  (value in milliseconds)
                // A missing or empty file name fails at once with ERROR_LOADING and never opens a
                // loader.
                if ((shortFileName == null) || ("".equals(shortFileName))) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(shortFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(shortFileName, maxAgeMillisecs);

                    // Any of the three cancellation checks, on the flag, the loader or the
                    // expander, overwrites the status written by loadPlaylist with
                    // CANCELLED_LOADING.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(shortFileName, null);
                        return;
                    }


                    if ((loader != null) && (loader.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(shortFileName, null);
                        return;
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(shortFileName, null);
                        return;
                    }

                    // The playlist becomes current before the broadcast, so receivers can fetch it
                    // with getCurrentPlaylist; status stays FRESH from loadPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(Audio299889_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_FILENAME, shortFileName);
                            sendBroadcast(outgoingIntent);
                        }
                    } else {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(Audio299889_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader
                        // was cancelled without being caught above.
                        outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_STATUS, status.name());
                        outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_FILENAME, shortFileName);
                        sendBroadcast(outgoingIntent);
                    }
                }
            } else if (Audio299889_PlaylistManager.ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                writeStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from a playlist that is already current and copies its id, name
                // and modes.
                Playlist p = getCurrentPlaylist();

                if (p == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so that the error broadcasts below can name the playlist.
                String playlistUid = p.id;

                // Each extra is the id of a string-array resource, read below with getStringArray.
                int intExtraFiles = intent.getIntExtra(Audio299889_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int intExtraTitles = intent.getIntExtra(Audio299889_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int intExtraDescriptions = intent.getIntExtra(Audio299889_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int intExtraTracksType = intent.getIntExtra(Audio299889_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String str = intent.getStringExtra(Audio299889_PlaylistManager.EXTRA_FILENAME);
                // Saving needs the flag to be true and the name not to be the empty string; a
                // missing name passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpand = ((!"".equals(str)) && (intent.getBooleanExtra(Audio299889_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, FALSE)));


                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.name);

                        if (expander != null) {
                            String[] files = r.getStringArray(intExtraFiles);
                            String[] titles = r.getStringArray(intExtraTitles);
                            String[] descriptions = r.getStringArray(intExtraDescriptions);
                            String[] types = r.getStringArray(intExtraTracksType);

                            // The modes and activity class name are copied so that the expanded
                            // playlist keeps the settings of its source.
                            expander.expansionMode = p.expansionMode;
                            expander.shuffleMode = p.shuffleMode;
                            expander.repeatMode = p.repeatMode;
                            expander.activityClassName = p.activityClassName;

                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel from onStartCommand during expand marks the expander, and that status
                // replaces any result.
                if ((expander != null) && (expander.isCancelled())) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistUid);
                    return;
                }

                // EXPANDED is written and broadcast before the optional save, which then moves
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (playlist != null) {
                    writeStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(Audio299889_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        outgoingIntent.putExtra(Audio299889_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(outgoingIntent);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(playlist, str);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistUid);
                }
            } else if (Audio299889_PlaylistManager.ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // savePlaylist writes SAVING again and handles a null current playlist by
                // reporting ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio299889_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio299889_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    //endregion

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel can
        // reach a loader or expander while the worker is busy. The intent is still passed to
        // super, which queues it, and onHandleIntent then does nothing with it.
        if ((intent != null) && (Audio299889_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop once the running work has been marked as cancelled.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
