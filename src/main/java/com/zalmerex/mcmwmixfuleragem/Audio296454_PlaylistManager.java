/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the work by intent action and reporting each outcome as a broadcast that carries the
 * filename or playlist ID. The static currentPlaylist is where results are handed over: a
 * successful load or expand replaces it, while save and expand read it, so those two need an
 * earlier load, expand or setCurrentPlaylist. Every status change is also committed to shared
 * preferences, so the static status queries work without a service instance. A cancel intent is
 * handled in onStartCommand on the calling thread, where it flags the volatile loader, expander
 * and cancelled fields that the worker checks.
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

/*
 * Loads and stores Playlists to/from private storage
 */
public class Audio296454_PlaylistManager extends IntentService {

    // Action to load the playlist
    public static final String actionLoadPlaylist =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.LOAD";
    
    // Action to expand the playlist information
    public static final String actionExpandPlaylist =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.EXPAND";
    
    // Action to save a playlist
    public static final String actionSavePlaylist =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.SAVE";
    
    // Action to cancel creating a playlist
    public static final String actionCancelPlaylist =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.CANCEL";
    
    // Broadcast for a saved playlist
    public static final String broadcastPlaylistSaved =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    // Broadcast for a loaded playlist
    public static final String broadcastPlaylistLoaded =
            "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    // Broadcast for an expanded playlist
    public static final String broadcastPlaylistExpanded =
        "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    // Broadcast for a playlist that could not be loaded
    public static final String broadcastPlaylistNotLoaded =
        "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    // Broadcast for an error
    public static final String broadcastError =
        "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.ERROR";
    
    // Extra data for filename
    static final String extraFilename =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
    
    // Extra data for playlist ID
    static final String extraPlaylistId =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
    
    // Extra data for resource to load files data
    static final String extraFilesResId =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
    
    // Extra data for resource to load titles data
    static final String extraTitlesResId =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
    
    // Extra data for resource to load descriptions data
    static final String extraDescriptionsResId =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra data for resource to load track types data
    static final String extraTrackTypesResId =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // Extra data for status
    static final String extraStatus =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";

    // Extra data for load max age
    static final String extraMaxAge =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Extra data for save after expanding
    static final String extraSaveAfterExpanding =
        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Shared preferences file that holds the persisted status; setStatus writes it and getStatus
     * reads it under this same name.
     */
    static final String prefsFilename =
        "com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager";

    /**
     * Key under which setStatus stores the PlaylistStatus constant name, which getStatus parses
     * back with valueOf.
     */
    static final String prefsKeyStatus = "STATUS";
    
    // The current playlist
    private static Playlist currentPlaylist = null;
    
    /**
     * Last status set by this instance; volatile because the worker thread writes it while
     * onDestroy reads it on the main thread. broadcastError and the not-loaded broadcast copy its
     * name into extraStatus, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*
     * The loader used for loading or saving a playlist.
     * It is cancelled when this service ends while it is busy.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    
    /*
     * The expander used for expanding a playlist.
     * It is cancelled when this service ends while it is busy.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /*
     * Flag indicating whether or not this service was cancelled
     */
    private volatile boolean cancelled = false;
    
    /**
     * The name given to IntentService names its worker thread, on which intents are handled one
     * after another.
     */
    public Audio296454_PlaylistManager() {
        super("Audio296454_PlaylistManager");
    }

    /**
     * Static so receivers of the loaded or expanded broadcasts can fetch the playlist the service
     * stored; it stays null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Opens filename through a new PlaylistLoader, kept in this.loader so a cancel can reach it,
     * and returns a playlist only when it is fresh enough. Every other outcome returns null, with
     * the reason left in status (ERROR_LOADING, STALE or NOT_FOUND), or with status unchanged when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request rather than after a slow open.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Check the age
                long age = now - this.loader.timestamp;
                // A maxAge of zero or less turns the check off, and a negative age (stored
                // timestamp later than now) also counts as stale. Example: maxAge 86400000 with a
                // file stamped 90000000 ms ago gives age 90000000 > maxAge, so status becomes
                // STALE and the result is null.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    this.setStatus(PlaylistStatus.STALE);
                    result = null;
                } else {
                    // The playlist body is read only on this branch, so a stale file is never
                    // parsed.
                    result = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as an error, and the caller
                // sends it as a not-loaded broadcast.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return result;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }
        }
        
        return result;
    }
    
    /**
     * Returns the status committed by setStatus, or UNKNOWN when none is stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(prefsKeyStatus)) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    prefsKeyStatus, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    /**
     * Lets callers supply the playlist that a later save or expand intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Writes playlist to filename and announces it. A null playlist or a null or empty filename
     * skips the write and goes straight to ERROR_SAVING with an error broadcast, and an
     * IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            error = true;
        } else {
            // SAVING is set before the loader exists because onDestroy skips cancelling the loader
            // while status is SAVING, which lets the write finish.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is committed before the broadcast, so a receiver that calls getStatus
                    // sees the final state.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(broadcastPlaylistSaved);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(extraFilename, filename);
                    this.sendBroadcast(broadcast);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * and is visible to static getStatus callers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Store the status in shared preferences
        SharedPreferences prefs = this.getSharedPreferences(prefsFilename, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKeyStatus, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The status extra comes from this.status, which is why every caller sets an error status
     * first; filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraStatus, this.status.name());
        if (filename != null) {
            broadcast.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(extraPlaylistId, playlistId);
        }
        this.sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * These helpers read only the persisted value, and nothing here clears it when the service
     * stops, so a LOADING or EXPANDING left by an interrupted request still reads as busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a busy loader unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null &&
                    (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, even during an expand-then-save.
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent broadcast = null;
            String filename = null;
            
            final String action = intent.getAction();
            // Load: status becomes LOADING, then whatever loadPlaylist sets; the default max age
            // of 86400000 ms is 24 hours.
            if (actionLoadPlaylist.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(extraFilename);
                long maxAge = intent.getLongExtra(extraMaxAge, 86400000L);
                boolean error = false;
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    error = true;
                } else {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // Any cancel flag counts, including the service-wide flag set by
                    // onStartCommand, so a cancel that arrives during the load gives
                    // CANCELLED_LOADING and drops a playlist that was already read.
                    error =
                        this.cancelled ||
                        ((this.loader != null) && this.loader.isCancelled()) ||
                        ((this.expander != null) && this.expander.isCancelled());
                    if (error) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                if (!error) {
                    if (playlist != null) {
                        // Broadcast a message indicating that the playlist has been loaded
                        broadcast = new Intent();
                        broadcast.setAction(broadcastPlaylistLoaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(extraFilename, filename);
                        this.sendBroadcast(broadcast);
                    } else {
                        // A null result without a cancel means NOT_FOUND, STALE or ERROR_LOADING,
                        // and receivers tell these apart by extraStatus.
                        broadcast = new Intent();
                        broadcast.setAction(broadcastPlaylistNotLoaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(extraStatus, this.status.name());
                        broadcast.putExtra(extraFilename, filename);
                        this.sendBroadcast(broadcast);
                    }
                }
            } else if (actionExpandPlaylist.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpand = false;
                Playlist playlist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Expansion starts from currentPlaylist's id, name and modes; without a current
                // playlist the request fails with ERROR_EXPANDING and no ID.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Read the intent extras
                    playlistId = oldPlaylist.id;
                    // Resource IDs default to 0 when an extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, so the sender
                    // must supply all four.
                    filesResId = intent.getIntExtra(extraFilesResId, 0);
                    titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                    descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
                    trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
                    filename = intent.getStringExtra(extraFilename);
                    // Saving after expanding needs both the flag and a filename that is not empty;
                    // savePlaylist then rejects a null filename with ERROR_SAVING.
                    saveAfterExpand =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(extraSaveAfterExpanding, false);
                    // A cancel that arrived before this intent was handled stops here, before any
                    // expander is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                // Read all the strings from the resources
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copy playlist info to the expander
                                this.expander.expansionMode = oldPlaylist.expansionMode;
                                this.expander.shuffleMode = oldPlaylist.shuffleMode;
                                this.expander.repeatMode = oldPlaylist.repeatMode;
                                this.expander.activityClassName = oldPlaylist.activityClassName;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during the expand takes priority,
                    // and any built playlist is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast a message indicating that the playlist has been expanded
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(broadcastPlaylistExpanded);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist replaces the old one before the broadcast, so
                            // receivers calling getCurrentPlaylist get the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(extraPlaylistId, playlist.id);
                            this.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, taking status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            // If this is an expand and save operation then go ahead and save
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (actionSavePlaylist.equals(action)) {
                // Save uses whatever currentPlaylist holds; if it is null the result is
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(extraFilename);
                this.savePlaylist(currentPlaylist, filename);
            } else if (actionCancelPlaylist.equals(action)) {
                // Do nothing here since we'll clean up in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or expander the worker is using straight away through the volatile fields
        // instead of waiting behind it in the queue.
        if (intent != null &&
                actionCancelPlaylist.equals(intent.getAction())) {
            // The flag is never reset, so load and expand intents still queued in this instance
            // also end as cancelled.
            this.cancelled = true;
            // Cancel a running load or save
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            // Cancel a running expansion
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stop the service
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
