/*
 * Handles playlist load, expand and save requests on the IntentService worker thread, one at a
 * time, choosing the work by intent action. Each outcome is reported as a broadcast carrying the
 * filename, the playlist id or the status name. Progress is kept both in the volatile status field
 * and in a private SharedPreferences entry, so other components can poll it through the static
 * getStatus helpers without binding to the service. The static currentPlaylist links the actions:
 * LOAD and EXPAND replace it on success, EXPAND reads it as input and SAVE writes it out, so
 * EXPAND and SAVE need a playlist set first by LOAD or setCurrentPlaylist. Cancellation arrives
 * through onStartCommand on the main thread, which flags the loader and expander that the worker
 * checks once its call returns.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295615_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each handled intent and each service instance; it is replaced only
     * after a successful load or expand, before the success broadcast goes out.
     */
    private static Playlist currentPlaylist = null;


    /**
     * In-memory copy of the last value passed to setStatus; the ERROR and NOT_LOADED broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true by a CANCEL intent on the main thread and read on the worker thread; nothing in
     * this class sets it back to false.
     */
    private volatile boolean cancelled = false;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    public Audio295615_PlaylistManager() {
        super("Audio295615_PlaylistManager");
    }

    /**
     * Sends the ERROR action with the current status name, so receivers learn the cause from
     * STATUS; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.ERROR");
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(b);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value; mode 0 is Context.MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences persistedValues = getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager", 0);
        if (persistedValues != null) {
            SharedPreferences.Editor prefsEditor = persistedValues.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newValue.name());
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf works because setStatus stores
     * only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences persistedValues = ctx.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager", 0);
        if (persistedValues != null && persistedValues.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(persistedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled or failed, and passed the
     * age check. A cancelled load returns null without changing status, leaving it at LOADING.
     * Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before retrievalTime gives age
     * 90,000,000 > maxAge, so STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist retval = null;


        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return retval;
        }


        try {
            // Taken before open, so time spent opening the file does not count toward the
            // playlist's age.
            long retrievalTime = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {


                long age = retrievalTime - playlistLoader.timestamp;

                // maxAge of zero or less turns the check off; a negative age, meaning a timestamp
                // later than retrievalTime, is treated as stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Reconstitute the Playlist object
                    retval = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return retval;
    }

    private void savePlaylist(Playlist playl, String fname) {
        // A null or empty filename or null playlist fails at once with ERROR_SAVING and an ERROR
        // broadcast carrying the filename.
        if (playl == null || fname == null || "".equals(fname)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playl);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, fname);
            // SAVED is set before the PLAYLIST_SAVED broadcast, so a receiver polling getStatus
            // sees the final state.
            setStatus(PlaylistStatus.SAVED);
            // Broadcast a response
            Intent b = new Intent();
            b.setAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            b.addCategory(Intent.CATEGORY_DEFAULT);
            b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", fname);
            sendBroadcast(b);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fname, null);
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is in progress; an expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);


                String f = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");

                // Default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits
                // in int before widening to long.
                long maxAge = intent.getLongExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // An empty or absent filename skips loading; the ERROR broadcast then carries
                // status ERROR_LOADING.
                if (f == null || "".equals(f)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(f, null);

                } else {
                    Playlist pl;


                    pl = loadPlaylist(f, maxAge);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED; playlistExpander here may
                    // remain from an earlier EXPAND.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(f, null);
                    } else if (pl == null) {
                        // Broadcast a response
                        Intent b = new Intent();
                        b.setAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING after a cancelled loader.
                        b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name());
                        b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", f);
                        sendBroadcast(b);
                    } else {
                        if (pl != null) {
                            // Broadcast a response
                            Intent b = new Intent();
                            b.setAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver calling getCurrentPlaylist gets
                            // the playlist just loaded.
                            currentPlaylist = pl;
                            b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", f);
                            sendBroadcast(b);
                        }
                    }
                }

            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist pl = null;
                Playlist currPl = getCurrentPlaylist();
                if (currPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = currPl.id;
                    // An absent extra yields 0, which is not a valid resource id; getStringArray
                    // throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String playlistFileName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean doSave = (!"".equals(playlistFileName) && intent.getBooleanExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;


                    // Returns after reporting the cancellation, so no expander is created for this
                    // intent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPl.id);
                        pl = null;
                        return;
                    }
                    else {
                        Resources r = null;

                        if (currPl != null) {
                            r = getResources();
                        }


                        if (r != null) {
                            // The new expander keeps the current playlist's id and name and copies
                            // its expansion, shuffle and repeat modes and activity class name.
                            playlistExpander = new Playlist.PlaylistExpander(currPl.id, currPl.name);

                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                playlistExpander.expansionMode = currPl.expansionMode;
                                playlistExpander.shuffleMode = currPl.shuffleMode;
                                playlistExpander.repeatMode = currPl.repeatMode;
                                playlistExpander.activityClassName = currPl.activityClassName;

                                pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancelled expansion reports CANCELLED_EXPANDING even when it produced a
                    // playlist, and that playlist is not stored.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        if (pl == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (pl != null) {
                                // Broadcast a response
                                Intent b = new Intent();
                                b.setAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, which carries the new playlist's id.
                                currentPlaylist = pl;
                                b.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                                sendBroadcast(b);
                            }

                            // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                            // EXPANDED first, then PLAYLIST_SAVED or ERROR.
                            if (doSave) {
                                savePlaylist(pl, playlistFileName);
                            }
                        }
                    }
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = currentPlaylist;
                String fname = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, fname);
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing here; cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. CANCEL therefore flags
     * the running loader and expander at once instead of waiting behind the current job. stopSelf
     * then ends the service; the CANCEL intent is still passed to super and is ignored by
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
