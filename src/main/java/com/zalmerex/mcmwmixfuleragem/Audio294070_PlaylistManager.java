/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent action, and reports each outcome as a broadcast carrying file
 * name, status or playlist id extras. Every stage change goes through setStatus, which keeps the
 * status in a volatile field and also writes it to private SharedPreferences, so the static
 * getStatus and is…Expanding helpers can read it without a service instance. A successful load or
 * expansion replaces the static currentPlaylist, which EXPAND and SAVE then read, so a LOAD (or
 * setCurrentPlaylist) has to come first. CANCEL is acted on in onStartCommand before the intent
 * joins the worker queue: it sets the cancelled flag and cancels the active loader or expander,
 * and onHandleIntent checks for this after loading or expanding.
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
public class Audio294070_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance of this service in the process and outlives each
     * one. Successful LOAD and EXPAND requests and setCurrentPlaylist write it, while EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on another thread to cancel work. A new loader is made for each load or save and replaces
     * the previous one.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read the status extra from
     * here, so callers must set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set to true, by a CANCEL in onStartCommand. Once set, later LOAD and EXPAND requests
     * handled by this instance take their cancelled paths.
     */
    private volatile boolean cancelled = false;

    /**
     * Creates an PlaylistManager (IntentService).
     */
    public Audio294070_PlaylistManager() {
        // The name given to the superclass is used for the worker thread that runs onHandleIntent.
        super("Audio294070_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component given a
     * context. With no stored key it returns UNKNOWN; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name must match the one setStatus writes, or this always returns
        // UNKNOWN.
        final SharedPreferences sp = context.getSharedPreferences(
            "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager", MODE_PRIVATE );

        if( sp != null && sp.contains( "STATUS" ) ) {
            String statusStr = sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusStr );
        }
        return status;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends at ERROR_SAVING with an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {
        if( playlist == null || fileName == null || "".equals( fileName ) ) {
            // The status is set before broadcastError because that method copies the current
            // status into its extra.
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Use a PlaylistLoader to Save as well as Load playlists
        playlistStore = new Playlist.PlaylistLoader( playlist );

        if( playlistStore != null ) {
            try {
                // The loader sits in playlistStore during the write, but onDestroy does not mark
                // it cancelled while the status is SAVING, so a save can finish.
                playlistStore.save( this, fileName );
                setStatus( PlaylistStatus.SAVED );

                // Broadcast that playlist was Saved
                final Intent bcintent = new Intent();
                bcintent.setAction( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                bcintent.addCategory( Intent.CATEGORY_DEFAULT );
                // Receivers learn which file was written from the FILENAME extra.
                bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", fileName );
                sendBroadcast( bcintent );

            } catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( fileName, null );
            }
        }
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled or failed, and the file
     * is fresh; otherwise null with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged when
     * cancelled.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMillis ) {
        // Stays null on every path except a fresh, non-cancelled, non-failed load, so callers
        // treat null as "not loaded" and read the reason from status.
        Playlist playlist = null;

        // Use a PlaylistLoader to Load as well as Save playlists
        playlistStore = new Playlist.PlaylistLoader();

        if( playlistStore != null ) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started rather than after the file was read.
                long currentTimeMillis = System.currentTimeMillis();

                // load the stored Playlist
                playlistStore.open( this, fileName );

                // A cancelled open leaves the status at LOADING; onHandleIntent then sees the
                // cancelled loader and reports CANCELLED_LOADING.
                if( playlistStore.isCancelled() ) {
                    // do nothing
                } else if( playlistStore.isFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                } else {
                    final long delta = currentTimeMillis - playlistStore.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago,
                    // delta 90000000 exceeds the limit, giving STALE. A timestamp later than now
                    // gives a negative delta, which also counts as stale. A maxAgeMillis of 0 or
                    // less skips the age check entirely.
                    if( maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis) ) {    // i.e. stale (too old)
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        // read stored Playlist
                        playlist = playlistStore.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            } catch( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Every status change in the service passes through here, so the field and the stored value
     * stay in step.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;

        final SharedPreferences sp = getSharedPreferences( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager", MODE_PRIVATE );

        if( sp != null ) {
            // persist status for readStoredStatus
            SharedPreferences.Editor editor = sp.edit();
            if( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                // commit writes synchronously and returns only when done, so a getStatus call made
                // right after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; the file name and playlist id extras are added only when
     * non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError( String fileName, String playlistName ) {
        final Intent bcintent = new Intent();
        bcintent.setAction( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.broadcast.ERROR" );
        bcintent.addCategory( Intent.CATEGORY_DEFAULT );
        bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name() );

        if( fileName != null ) {
            bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", fileName );
        }
        if( playlistName != null ) {
            bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlistName );
        }
        sendBroadcast( bcintent );
    }

    /**
     * These helpers read the persisted status, so they reflect the last stage reached even after
     * the service has stopped.
     */
    static boolean isExpanding( ContextWrapper context ) {
        final PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        final PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
        final PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled unless a save is in
        // progress. An active expander is cancelled whatever the status is.
        if( status != PlaylistStatus.SAVING ) { // allow a save to finish
            if( playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()) ) {
                playlistStore.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }
        if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // A null intent carries no action, so there is nothing to do.
        if( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.action.LOAD".equals( action ) ) {
            // Caller requests to Load a stored Playlist
            setStatus( PlaylistStatus.LOADING );

            final String fileName = intent.getStringExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME" );
            // default maximum age is 24 hours
            final long maxAge = intent.getLongExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

            // A missing or empty file name skips loading and falls through to ERROR_LOADING.
            if( fileName != null && !"".equals( fileName ) ) {
                // load a stored playlist
                final Playlist playlist = loadPlaylist( fileName, maxAge );

                // if any cancellation was requested then stop
                if( cancelled
                    || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()) ) {

                    // Checked after loading because a CANCEL can mark the loader while open runs.
                    // Cancellation wins even if a playlist was returned, and currentPlaylist is
                    // left as it was.
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                // On success the status stays FRESH as set by loadPlaylist, and currentPlaylist is
                // replaced before receivers are told.
                if( playlist != null ) {
                    if( playlist != null ) {
                        // broadcast that Playlist successfully loaded
                        final Intent bcintent = new Intent();
                        bcintent.setAction( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        bcintent.addCategory( Intent.CATEGORY_DEFAULT );

                        // set loaded Playlist as current Playlist
                        currentPlaylist = playlist;

                        bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", fileName );
                        sendBroadcast( bcintent );
                    }
                    return;
                } else {
                    // broadcast playlist was not loaded
                    final Intent bcintent = new Intent();
                    bcintent.setAction( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    bcintent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status extra tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS", status.name() );

                    bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", fileName );
                    sendBroadcast( bcintent );
                    return;
                }
            } else {
                // A null or empty file name is reported as ERROR_LOADING with no file name extra,
                // since broadcastError skips a null name.
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fileName, null );
                return;
            }
        } else if( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.action.EXPAND".equals( action ) ) {
            // Caller requests to start Expanding current Playlist (if loaded)
            setStatus( PlaylistStatus.EXPANDING );

            // The static playlist is read once into a local, so a setCurrentPlaylist call during
            // expansion does not change what is expanded.
            final Playlist current = currentPlaylist;

            if( current != null ) {
                // Kept so the cancellation and error broadcasts below can name the playlist.
                String playlistId = current.id;

                // resource ids of the string arrays used to expand the playlist
                int filesResId = intent.getIntExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", 0 );
                // A missing extra gives 0, and getStringArray throws Resources.NotFoundException
                // for an id it cannot find.
                int titlesResId = intent.getIntExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", 0 );
                int descriptionsResId = intent.getIntExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                int trackTypesResId = intent.getIntExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

                // May be null. A null name still passes the empty-string test below, and
                // savePlaylist then reports ERROR_SAVING.
                String fileName = intent.getStringExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME" );

                // save after expanding only if requested and the file name is not empty
                boolean saveAfterExpanding = !"".equals( fileName ) &&
                    intent.getBooleanExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

                Playlist playlist = null;

                // if cancellation was requested then skip playlist expansion
                if( cancelled ) {
                    // Cancellation requested before expansion starts skips the expansion and
                    // leaves currentPlaylist unchanged.
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, current.id );
                    return;

                } else if( current != null ) {
                    Resources resources = getResources();

                    if( resources != null ) {
                        // Stored in the field before expanding, so a CANCEL arriving in
                        // onStartCommand can cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander( current.id, current.name );

                        if( playlistExpander != null ) {
                            // fetch the string arrays at the given resource ids
                            final String[] trackTitles = resources.getStringArray( filesResId );
                            final String[] tracks = resources.getStringArray( titlesResId );
                            final String[] tags = resources.getStringArray( descriptionsResId );

                            final String[] tracks_types = resources.getStringArray( trackTypesResId );

                            // copy settings of the current playlist
                            playlistExpander.expansionMode = current.expansionMode;
                            playlistExpander.shuffleMode = current.shuffleMode;
                            playlistExpander.repeatMode = current.repeatMode;
                            playlistExpander.activityClassName = current.activityClassName;

                            // expand the playlist
                            playlist = playlistExpander.expand( trackTitles, tracks, tags, tracks_types ).build();
                        }
                    }
                }

                // the expander may have been cancelled while it was running
                if( playlistExpander != null && playlistExpander.isCancelled() ) {
                    // A cancel that came during expansion takes precedence over any playlist that
                    // was built, so currentPlaylist is not replaced.
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }

                if( playlist != null ) {
                    // EXPANDED is stored before the broadcast. If a save follows, the status then
                    // moves on through SAVING to SAVED or ERROR_SAVING.
                    setStatus( PlaylistStatus.EXPANDED );

                    if( playlist != null ) {
                        // broadcast that playlist was expanded (or re-expanded)
                        final Intent bcintent = new Intent();
                        bcintent.setAction( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        bcintent.addCategory( Intent.CATEGORY_DEFAULT );

                        // set expanded Playlist as current Playlist
                        currentPlaylist = playlist;

                        // broadcast expanded playlist id
                        bcintent.putExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        sendBroadcast( bcintent );
                    }
                    // The newly expanded playlist is saved, and it is already the current playlist
                    // at this point.
                    if( saveAfterExpanding ) {
                        // now Save expanded playlist
                        savePlaylist( playlist, fileName );
                    }
                } else {
                    // broadcast playlist expansion error occurred
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a file name nor an id.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
            }
        } else if( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.action.SAVE".equals( action ) ) {
            // Caller requests to start Saving current Playlist (if loaded)
            setStatus( PlaylistStatus.SAVING );

            final String fileName = intent.getStringExtra( "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME" );

            // A null currentPlaylist or a missing file name ends here at ERROR_SAVING.
            savePlaylist( currentPlaylist, fileName );

        } else if( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.action.CANCEL".equals( action ) ) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // This runs before super queues the intent, so CANCEL takes effect at once instead of
        // waiting behind queued load or expand work.
        if( intent != null ) {
            final String action = intent.getAction();

            if( "com.zalmerex.mcmwmixfuleragem.Audio294070.PlaylistManager.action.CANCEL".equals( action ) ) {
                // stop playlist loading and expansion
                cancelled = true;

                if( playlistStore != null ) {
                    // loadPlaylist and onHandleIntent detect this through isCancelled after open
                    // returns.
                    playlistStore.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // does nothing for that action.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

}
