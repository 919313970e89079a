/*
 * Loads a playlist from a file in the background, expands the current playlist from string-array
 * resources, and saves it, reporting each outcome by broadcast. Each step records a PlaylistStatus
 * in a field and in private SharedPreferences, so other components can poll progress through the
 * static getStatus helpers. The loaded or expanded playlist sits in a static field that EXPAND and
 * SAVE read later. Cancellation arrives through onStartCommand on the main thread while
 * onHandleIntent runs on the worker thread, so the flags and worker references shared between them
 * are volatile.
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

public class Audio294069_PlaylistManager extends IntentService 
{
  /**
   * Preferences file holding only the last status, under PREF_NAME_STATUS, so the status outlives
   * each service instance.
   */
  private static final String PREFS_NAME = "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager";

  private static final String PREF_NAME_STATUS = "STATUS";
  private static final String ACTION_LOAD = "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.LOAD";

  private static final String ACTION_EXPAND = "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.CANCEL";

  private static final String ACTION_SAVE = "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.SAVE";

  static final String BROADCAST_PLAYLIST_LOADED = 
    "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_LOADED";

  static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  static final String BROADCAST_PLAYLIST_EXPANDED = 
    "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  static final String BROADCAST_PLAYLIST_SAVED = 
    "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_SAVED";

  static final String BROADCAST_ERROR = 
    "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_FILENAME = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS =
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String EXTRA_FILES_RES_ID = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = 
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_STATUS =
    "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS";

  /**
   * Static so it outlives the service instance, which IntentService destroys once its queue is
   * empty; it is replaced only after a successful load or expansion.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Mirrors the persisted status; broadcasts copy this field into EXTRA_STATUS, so it must be set
   * before any error broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
   * thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  /**
   * Set by a CANCEL intent and never reset in this class, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled = false;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the file opens and is fresh enough; otherwise returns null after
   * setting ERROR_LOADING, STALE or NOT_FOUND. A cancelled loader returns null without changing
   * the status, leaving the caller's cancellation check to report it.
   */
  private Playlist loadPlaylist( String filename, long maxPlaylistAgeMillis ) 
  {
    loader = new Playlist.PlaylistLoader();
    if ( loader == null ) {
      return null;
    }
    Playlist player = null;
    try 
    {
      // The clock is read before opening, so the age is measured from when loading started.
      long now = System.currentTimeMillis();
      loader.open( this, filename );

      if ( loader.isCancelled() || loader.isFailed() ) {
        if ( loader.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
        return null;
      }
      long dateLastModified = loader.timestamp;
      long age = now - dateLastModified;
      // A maximum of zero or less turns the check off. With the one-day default of 86,400,000 ms,
      // a file modified 25 hours ago has age 90,000,000 and is STALE; a timestamp in the future
      // gives a negative age and is also STALE.
      if ( (maxPlaylistAgeMillis > 0) &&
           (age < 0 || age > maxPlaylistAgeMillis) )
      {
        setStatus( PlaylistStatus.STALE );
        return null;
      }
      player = loader.readPlaylist( this );
      setStatus( PlaylistStatus.FRESH );
    } 
    catch ( FileNotFoundException e )
    {
      setStatus( PlaylistStatus.NOT_FOUND );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }
    return player;
  }

  /**
   * Reads the persisted status and falls back to UNKNOWN when the key is absent; Enum.valueOf
   * throws IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus getStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences( 
        PREFS_NAME, Context.MODE_PRIVATE );
    if ( prefs == null ) {
      return status;
    }
    if ( ! prefs.contains( PREF_NAME_STATUS ) ) {
      return status;
    }
    String statusName = prefs.getString( 
      PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name() );
    status = PlaylistStatus.valueOf( statusName );
    return status;
  }

  static boolean isExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as busy in this check and in isSavingOrExpanding, because an expansion
   * replaces the current playlist and may go on to save it.
   */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.LOADING) || 
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return (status == PlaylistStatus.SAVING) || 
           (status == PlaylistStatus.EXPANDING);
  }

  static void setCurrentPlaylist( Playlist player )
  {
    currentPlaylist = player;
  }

  public Audio294069_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super( "Audio294069_PlaylistManager" );
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast.
   * Otherwise the playlist is wrapped in a loader and saved, with PLAYLIST_SAVED carrying the
   * filename on success and ERROR_SAVING plus an error broadcast on IOException.
   */
  private void savePlaylist( Playlist player, String filename )
  {
    if ( (player == null) || (filename == null) || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
      return;
    }
    // SAVING is set before the loader is assigned because onDestroy skips cancelling the loader
    // while the status is SAVING, so destroying the service does not cancel a save that is under
    // way.
    setStatus( PlaylistStatus.SAVING );
    loader = new Playlist.PlaylistLoader( player );
    if ( loader == null ) {
      return;
    }
    try {
      loader.save( this, filename );
      setStatus( PlaylistStatus.SAVED );

      Intent broadcast = new Intent();
      broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
      broadcast.addCategory( Intent.CATEGORY_DEFAULT );
      broadcast.putExtra( EXTRA_FILENAME, filename );    
      sendBroadcast( broadcast );

    } catch ( IOException e ) {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
  }

  /**
   * commit() writes synchronously, so once this returns, getStatus called from other components
   * sees the new value.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences( 
        PREFS_NAME, Context.MODE_PRIVATE );
    if ( prefs == null ) {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if ( editor == null ) {
      return;
    }
    editor.putString( PREF_NAME_STATUS, status.name() );
    editor.commit();
  }

  private void broadcastError( String filename, String playlistId )
  {
    Intent broadcast = new Intent();
    broadcast.setAction( BROADCAST_ERROR );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null ) {
      broadcast.putExtra( EXTRA_FILENAME, filename );    
    }
    if ( playlistId != null ) {
      broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );    
    }
    sendBroadcast( broadcast );    
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Cancels a pending or running load, but not a save, and cancels any pending or running
    // expansion before the worker thread is shut down.
    if ( status != PlaylistStatus.SAVING && 
         loader != null && (loader.isPending() || loader.isRunning()) )
    {
      loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent == null ) return;
    final String action = intent.getAction();
    if ( ACTION_LOAD.equals( action ) ) {

      setStatus( PlaylistStatus.LOADING );
      final String filename = intent.getStringExtra( EXTRA_FILENAME );

      // Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
      final long maxPlaylistAgeMillis = 
        intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L );

      if ( (filename == null) || "".equals( filename ) )
      {
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( filename, null );
        return;
      }
      final Playlist player = loadPlaylist( filename, maxPlaylistAgeMillis );

      // Checked after loading and before any result broadcast, so a cancelled load reports
      // CANCELLED_LOADING and leaves the current playlist unchanged even if a playlist was read.
      // An expander left cancelled by an earlier EXPAND on this instance also counts.
      if ( cancelled || 
           ((loader != null) && loader.isCancelled()) || 
           ((expander != null) && expander.isCancelled()) )
      {
        setStatus( PlaylistStatus.CANCELLED_LOADING );
        broadcastError( filename, null );
        return;
      }

      // The status carried here (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why no
      // playlist was loaded.
      if ( player == null ) 
      {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        broadcast.putExtra( EXTRA_FILENAME, filename );    
        sendBroadcast( broadcast );
        return;
      }

      if ( player != null ) {

        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // The static playlist is replaced before broadcasting, so receivers that call
        // getCurrentPlaylist get the new one.
        setCurrentPlaylist( player );
        broadcast.putExtra( EXTRA_FILENAME, filename );
        sendBroadcast( broadcast );
      }

    } else if ( ACTION_EXPAND.equals( action ) ) {

      setStatus( PlaylistStatus.EXPANDING );

      // Expands whatever playlist an earlier load or expansion stored; when there is none, this
      // ends in ERROR_EXPANDING.
      final Playlist player = getCurrentPlaylist();
      if ( player == null ) {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, null );
        return;
      }
      String id = player.id;
      // All four ids must be supplied; 0 names no resource, and getStringArray throws
      // Resources.NotFoundException for it.
      final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 ); 
      final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
      final int descriptionsResId = 
        intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
      final int trackTypesResId = 
        intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
      final String filename = intent.getStringExtra( EXTRA_FILENAME );
      // A null filename passes this test because "".equals(null) is false; savePlaylist then
      // reports ERROR_SAVING.
      boolean saveAfter = (! "".equals( filename )) &&
        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

      Playlist expandedPlaylist = null;

      if ( cancelled ) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, player.id );
        return;
      } else if ( player != null )
      {
        Resources res = getResources();
        if ( res != null ) 
        {
          expander = new Playlist.PlaylistExpander( 
              player.id, player.name );
          if ( expander != null ) 
          {
            String[] files = res.getStringArray( filesResId );
            String[] titles = res.getStringArray( titlesResId );
            String[] descriptions = 
              res.getStringArray( descriptionsResId );
            String[] trackTypes = res.getStringArray( trackTypesResId );

            // The modes and activity class name are copied from the source playlist so the
            // expanded playlist keeps them.
            expander.expansionMode = player.expansionMode;
            expander.shuffleMode = player.shuffleMode;
            expander.repeatMode = player.repeatMode;
            expander.activityClassName = player.activityClassName;

            expandedPlaylist = expander.expand( files, titles, descriptions, 
                trackTypes ).build();
          }
        }
      }
      // A cancel that arrives during expansion takes precedence over any result that was built.
      if ( (expander != null) && expander.isCancelled() )
      {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, id );
        return;
      }
      if ( expandedPlaylist == null )
      {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, id );
        return;
      }

      setStatus( PlaylistStatus.EXPANDED );

      if ( expandedPlaylist != null ) 
      {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        setCurrentPlaylist( expandedPlaylist );
        broadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );    
        sendBroadcast( broadcast );
      }
      // Runs after the EXPANDED broadcast, so receivers see the expansion before the status moves
      // on to SAVING and then SAVED or ERROR_SAVING.
      if ( saveAfter ) {
        savePlaylist( expandedPlaylist, filename );
      }
    } else if ( ACTION_SAVE.equals( action ) ) {

      setStatus( PlaylistStatus.SAVING );
      String filename = intent.getStringExtra( EXTRA_FILENAME );
      // Saves the static current playlist; when there is none, or no filename, the result is
      // ERROR_SAVING.
      savePlaylist( getCurrentPlaylist(), filename );

    } else if ( ACTION_CANCEL.equals( action ) ) {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * A CANCEL intent acts here, on the main thread, instead of waiting behind work already queued
   * for onHandleIntent. It sets the flag, cancels the loader and expander, and asks the service to
   * stop. The intent is still passed to super, which queues it, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) 
  {
    if ( (intent != null) &&
         ACTION_CANCEL.equals( intent.getAction() ) )
    {
      cancelled = true;
      if ( loader != null ) {
        loader.state = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
      if ( expander != null ) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId );
  }
}
