/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar, time labels and per-track context actions such as setting a ringtone or
 * showing track info. Playback runs in the bound AudioService: the activity hands it its Playlist
 * object and sends play, pause, stop, previous and next as service intents, and the service's
 * broadcasts come back through AudioServiceReceiver to update buttons, title and seek bar.
 * Download state lives in the bound AudioCacheService, and PlaylistSyncTask checks it against the
 * files on disk and the player after each connection. Audio294072_PlaylistManager loads, expands
 * and saves the playlist, handing results over through its static current playlist and its
 * broadcasts. onStart binds both services and registers the receivers, onStop undoes this and
 * saves the list, and shuffle and repeat modes are kept in shared preferences that override the
 * modes of any loaded list.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button and the item-click and
 * context-menu listener passed to each PlaylistAdapter it creates, so taps on buttons and rows all
 * end up in the methods below.
 */
public class Audio294072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Async task that syncs the state the cache service keeps for the tracks of the current playlist.
    // A track marked as downloaded whose file no longer exists is marked as not downloaded.
    final class PlaylistSyncTask extends AsyncTask
    {
        // The owner activity
        Audio294072 activity;

        /**
         * Runs on the AsyncTask worker thread and reads the activity's playlist and service fields
         * directly. The result is Boolean.TRUE only if at least one cache entry was changed, which
         * tells onPostExecute whether to redraw. Both loops test isCancelled before each track, so
         * the cancel issued in onStop stops the pass between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean result = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Despite its name, checkWifi holds whether caching is enabled. The keep-condition
                // below needs caching on and the file present, so with caching off every entry
                // marked as downloaded is cleared.
                final boolean checkWifi = CacheSettings.isCacheEnabled();
                final boolean downloadOnAdd = CacheSettings.isAutoDownload();

                if (audioService != null)
                {
                    // samePlaylist decides whether the service's current item and player state
                    // mean anything for this list; for any other list no track is treated as
                    // current.
                    final boolean samePlaylist = currentPlaylist.sameAs(audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item so isSameAs below matches
                    // nothing for another playlist.
                    final AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    // The count is read once, so the loop assumes the playlist is not resized
                    // while the task runs.
                    final int itemCount = currentPlaylist.size();
                    result = false;

                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            String itemFile = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only tracks the cache service already knows are changed here; a
                            // track without a cache entry is skipped apart from the current-track
                            // status step further down.
                            if (activity.audioCacheService.isTracked(itemFile))
                            {
                                // see if the tracked item's status has to change
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFile);
                                // Trace: caching on, entry marked downloaded, file deleted, so
                                // cachedFileExists is false and the downloaded mark is cleared.
                                // Caching on and file present keeps the mark; caching off clears
                                // it either way.
                                if ((cacheItem.downloaded) && (!((checkWifi) && (activity.cachedFileExists(itemFile)))))
                                {
                                    activity.audioCacheService.setDownloaded(itemFile, false);
                                    result = true;
                                }

                                // change the status of non-current items
                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is handed to the cache
                                // service with the same flags the download-only context action
                                // uses; live streams and items that are not downloadable stay
                                // queued.
                                if ((downloadOnAdd) && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isDownloadable()) && (!item.source.isLiveStream()))
                                    {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry still marked PLAYING or STREAMING, for example from
                                    // an earlier session, becomes STOPPED unless it is the track
                                    // the service is on for this same playlist.
                                    if ((!samePlaylist) || (!isCurrentItem))
                                    {
                                        activity.audioCacheService.setStatus(itemFile, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // set the status of the current track from the player state
                            if ((samePlaylist) && (isCurrentItem))
                            {
                                // The current track's status mirrors the player: STREAMING or
                                // PLAYING chosen by isStreaming while playing, PAUSED when paused.
                                // Any other player state leaves the entry as it is.
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService = activity.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        // Skips the status write and the result flag for this
                                        // track only; it is the last step of the loop body, so the
                                        // loop simply moves on to the next index.
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(itemFile, status);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service there is no player state to copy, so only
                    // stale downloaded marks are cleared, using the same keep-condition as above.
                    final int itemCount = currentPlaylist.size();
                    result = false;

                    for (int index = 0; index < itemCount && !isCancelled(); index++)
                    {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null)
                        {
                            String itemFile = item.uri;
                            if ((activity.audioCacheService.isTracked(itemFile)) && (activity.audioCacheService.getItem(itemFile).downloaded)
                                    && (!((checkWifi) && (activity.cachedFileExists(itemFile)))))
                            {
                                activity.audioCacheService.setDownloaded(itemFile, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Boxed because the task is declared with raw types and onPostExecute receives a plain
            // Object.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread after doInBackground. A cancelled task or an unchanged cache
            // skips the redraw; the cast relies on doInBackground always returning a Boolean.
            if ((!isCancelled()) && (((Boolean)result).booleanValue()) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    // Broadcast receiver that gets notifications from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Called on the main thread for each of the five actions the filter in onStart registers.
         * All of them are ignored while the service holds another playlist, so controls for one
         * playlist never reflect playback of a different one.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // if the service isn't playing this activity's playlist, ignore the broadcast
            if (!isOurPlaylistPlaying())
            {
                return;
            }

            // handle the action
            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf below needs the STATE extra to be the exact name of a PlaybackState
                // constant.
                String stateName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows the pause button and resets position and
                    // current-time label to zero for the new track; the title comes from the
                    // service's now-playing text.
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            startProgressBlinker();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                    case Stopped:
                        {
                            // Stopped: the title is cleared only when it does not show the
                            // no_track text, so that message stays visible while nothing is
                            // loaded.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            startProgressBlinker();

                            if ((statusText != null) && (!statusText.equals(getString(R.string
                                    .no_track))))
                            {
                                setTitleText("");
                            }
                        }
                        break;

                    case Playing:
                        {
                            // bindSeekBar reads duration and position again and, because the
                            // service now plays, starts the one-second progressUpdater loop.
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            startProgressBlinker();
                        }
                        break;

                    case Paused:
                        {
                            // Paused stops the blinker; the current-time label keeps whatever
                            // visibility the last blink gave it.
                            updatePlayPauseButtons(false);
                            stopProgressBlinker();
                        }
                        break;

                    default:
                        break;
                }

                // update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // update the seek position
                    int seekPosition = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // Trace: a null or empty text becomes the no_track string; a non-empty text while
                // the service is stopped and the title shows a track becomes an empty title;
                // otherwise the text is shown unchanged.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && (!statusText.equals(getString(R.string
                            .no_track))))
                    {
                        title = "";
                    }
                }

                setTitleText(title);
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action))
            {
                // the track changed, do nothing
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title in place; otherwise the error text
                // replaces the title.
                final String msg = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTitleText(msg);
                }
            }
        }
    }

    // Broadcast receiver for notifications from the audio cache service; they are ignored
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver that gets notifications from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the action
            String action = intent.getAction();
            // playlistChanged on the next line is evaluated before the playlist field is replaced,
            // so sameAs compares the service's list with the list this activity showed until now,
            // not with the newly loaded one.
            if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // the service gets the loaded playlist only if it has none or is playing the same one
                boolean playlistChanged = ((audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService.getPlaylist()
                        .sameAs(playlist))));

                // get shuffle and repeat modes from preferences, if set
                final Playlist.RepeatMode repeat = getRepeatMode();
                // Read before the field changes, so getShuffleMode and getRepeatMode still fall
                // back to the old list if preferences are missing.
                final Playlist.ShuffleMode shuffle = getShuffleMode();

                // get the playlist and apply any previously set shuffle and repeat modes
                Playlist theList = Audio294072_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no current playlist nothing changes here, not even the seek
                // bar.
                if (theList != null)
                {
                    // The stored preference modes overwrite whatever modes the loaded file held,
                    // so the shuffle and repeat toggles keep their last setting across loads.
                    playlist = theList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // refresh the adapter to show the new list
                    refreshAdapter();

                    // refresh button images
                    updateModeIndicators();

                    // save it to our list file
                    savePlaylist();

                    // set the audio service if we need to
                    if (playlistChanged)
                    {
                        // playlistChanged can only be true when audioService is non-null, so no
                        // further null check is needed; startIndex is reset to 0 as with every
                        // other setPlaylist call in this activity.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // bind the seek bar
                    bindSeekBar();
                    // When this list is the one in the service and it is paused, the blinker is
                    // stopped; bindSeekBar alone does not touch the blinker.
                    if ((audioService != null) && (isOurPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        stopProgressBlinker();
                    }
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved list was loaded, the list is rebuilt by
                // expansion; its result arrives later as PLAYLIST_EXPANDED or ERROR.
                startPlaylistExpand();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // the service gets the expanded playlist only if it has none or is playing the same one
                boolean playlistChanged = ((audioService != null) && ((audioService
                        .getPlaylist() == null) || (audioService.getPlaylist()
                        .sameAs(playlist))));

                // get shuffle and repeat modes from preferences, if set
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // get the playlist and apply any previously set shuffle and repeat modes
                Playlist theList = Audio294072_PlaylistManager.getCurrentPlaylist();
                // Unlike PLAYLIST_LOADED this branch does not call savePlaylist, because
                // startPlaylistExpand already asks the manager to save after expanding.
                if (theList != null)
                {
                    playlist = theList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    // refresh the adapter to show the new list
                    refreshAdapter();

                    // refresh button images
                    updateModeIndicators();

                    // set the audio service if we need to
                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh action never keeps spinning
                // after an expansion ends.
                hideRefreshProgress();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // something went wrong
                String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must be the name of a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has a visible effect: the progress started by
                    // startPlaylistExpand is hidden, while load and save errors leave the UI as it
                    // is.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            {
                                hideRefreshProgress();
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receiver for notifications from the set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last primary color passed to onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    // the current status text shown as the track title
    private String statusText;
    // The audio service.  All playback is handled by this service.
    private AudioService audioService;
    /**
     * The three receiver fields are null while unregistered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field, so each
     * start and stop pair registers each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared in onStop or on
     * disconnect; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The sync task started after each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and applied again
     * when the dialog is prepared, so rotation keeps the reading position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The trackInfo text fields hold what the track-info dialog shows; setTrackInfo or the
     * TrackInfoCallback fill them, onPrepareDialog displays them and the instance state carries
     * them across recreation.
     */
    String trackInfoDescription;
    /**
     * The track whose info is being fetched and the running fetch task; the progress dialog's
     * cancel and onDestroy cancel the task, and a saved pendingItem restarts the fetch after
     * recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The last stream address whose Shoutcast fetch returned null; isNewHtml makes the track-info
     * path skip fetching it again. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by expansion through the playlist manager; it decides loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter call or audio service connection starts playback at track
     * 0 and clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when refreshing is disabled; its
     * expanded action view is the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should show but the refresh action does not exist yet; onCreateOptionsMenu
     * starts the progress once the item is found, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for playlists that can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only while it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * May be the very object the audio service holds, once onServiceConnected adopts the service's
     * copy; index and mode changes made through it are then seen by both.
     */
    private Playlist playlist;
    private BackgroundTask loadTask;
    /**
     * The view fields are looked up lazily by the setters that use them and some are cleared in
     * onStop, so each later use finds the view of the current layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getIndex; used to get the app name for the fallback
     * share text.
     */
    int colorIndex = -1;

    // These are the last request code for ringtone permission and the track index the request was made for.
    // These value are set when a request is made and reset when the pending request is filled.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from the podcast preferences each time the activity starts.
     */
    private PlayerType playerPrefs = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    // colors used for the elements of the music controls
    private int normalColor = 0xDFFFFFFF;
    /**
     * Both colors start out equal until applyThemeColors derives them from the theme or the
     * toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound follows the audio service connection; bindRequested marks a bind already in
     * flight, so onStart does not bind a second time before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu entries are added and which context actions run;
     * shareOptionEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the next blink applies to the current-time label; each blink flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the thread that built
     * the activity, the UI thread; track-info callbacks post through it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is expected to be a ServiceBinder whose serviceRef refers to an
            // AudioService; binding another service through this connection would fail the casts.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            // bind the seek bar to the audio service
            bindSeekBar();

            // A paused service stops the blinker right away, before the playlist is compared.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                stopProgressBlinker();
            }
            if ((playlist != null) && (audioService != null))
            {
                // if the service already plays the same playlist use its copy, otherwise
                // give the service the playlist of this activity
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one takes this activity's list but must not
                // start playing on its own.
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object so index and player state are shared, and the adapter is
                    // switched to it. A different playlist is left alone so the service keeps
                    // playing it.
                    if (playlist.sameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // check for a deferred playlist refresh
                if (refreshPending)
                {
                    // A refresh started before the service was bound is completed here by starting
                    // the first track.
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators read preferences first and fall back to the playlist or the service,
            // which is now available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Same binder contract as the audio connection: a ServiceBinder whose serviceRef is
            // the AudioCacheService.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            // tell the cache service the name of the file this activity uses
            audioCacheService.switchCache("Audio294072_cache.dat");
            // sync the tracks' cache states with their files and the player
            syncTask = new PlaylistSyncTask();
            // The activity reference has to be set before execute, because doInBackground reads it
            // right away on the worker thread.
            syncTask.activity = Audio294072.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // On disconnect the load task reference is dropped along with the bound flag.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    // toggles the visibility of the current time label
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        // Trace: blinkVisible starts false, so the first run hides the label and the second shows
        // it again; with no label found yet nothing happens and the flag stays as it is.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and the current time label every second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing to read without a service, and the loop is not rescheduled, so it ends here.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The runnable reschedules itself every 1000 ms only while the service plays, so
                // pausing or stopping ends the loop after at most one more tick; bindSeekBar
                // starts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns the share text that describes the given track.
     *
     * @param item The {@link AudioItem} to describe
     *
     * @return The share text.
     */
    private String buildTrackText(AudioItem item)
    {
        // Trace: title T, artist A, no album, year Y gives "T (A, Y)"; title T with only album L
        // gives "T (L)"; no title but a URI gives the URI alone. A shareable URL is appended after
        // a space, and the result always goes into the listening_to format string.
        String track = "";

        if (item != null)
        {
            final String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                track = title;
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    track = track + " (";

                    if (hasArtist)
                    {
                        track = track + artist;

                        if (hasAlbum)
                        {
                            track = track + ", " + album;
                        }

                        if (hasYear)
                        {
                            track = track + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            track = track + album;

                            if (hasYear)
                            {
                                track = track + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                track = track + year;
                            }
                        }
                    }

                    track = track + ")";
                }

                // append the URI if the item allows it
                if (item.hasShareableUrl())
                {
                    track = (track.length() > 0 ? track + " " : track) + item.uri;
                }
            }
            else
            {
                final String uri = item.uri;

                // doesn't have a title, does it have a URI?
                if ((uri != null) && (uri.length() > 0))
                {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Sets the track at the given index as ringtone, notification sound or alarm sound if the
     * storage permission is granted, otherwise requests it.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex)
    {
        // Stored first because the rationale dialog and onRequestPermissionsResult read the
        // pending values rather than the parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When storage permission is already granted the switch at the end runs the action at
        // once; otherwise the action is delayed until the permission result arrives.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // If Android advises showing a rationale, the confirm dialog explains the request
            // first and only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode, so
                                // onRequestPermissionsResult receives the same 1, 2 or 3 that
                                // chose the sound type.
                                ActivityCompat.requestPermissions(Audio294072.this,
                                        new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // user canceled the request, so get rid of the pending request data
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // user canceled the request, so get rid of the pending request data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Without a rationale the system prompt is shown directly; the pending values stay set
            // until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        int type;
        // The request codes match the context menu group ids: 1 ringtone, 2 notification sound, 3
        // alarm sound; any other code does nothing.
        switch (requestCode)
        {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtoneOrSound(trackIndex, type);
                break;

            case 3:
                type = RingtoneManager.TYPE_ALARM;
                setAsRingtoneOrSound(trackIndex, type);
                break;

            default:
                break;
        }
        // The pending request is complete, so the values go back to -1, which onActivityResult
        // treats as nothing pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void startPlaylistLoad(long maxAge)
    {
        // The playlist manager loads the saved list from internal storage and answers with
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.LOAD", null,
                this, Audio294072_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294072_playlist.json");

        // a saved playlist older than this is discarded
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Fills the track info fields from the given item and Shoutcast info.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // The Shoutcast branch runs only for a non-null info that is not the very object
        // ShoutcastInfo.empty() returns; the comparison is by reference.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            // Trace: title T with stream name S gives "T", two line separators, then "S"; an empty
            // stream name leaves just T. The metadata lines are joined with the same separator.
            String newLine = System.getProperty("line.separator");

            // combine the title with the stream name
            trackInfoTitle = (info.getStreamName().length() > 0 ? item.title + newLine + newLine
                    + info.getStreamName() : item.title);

            // build the Shoutcast metadata
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else
        {
            // Without Shoutcast data the dialog shows the item's title and description only.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared because the Shoutcast path gives none, so
        // onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item.
     *
     * @param item The item to get the metadata from.
     * @param info The Shoutcast information to show.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing the pending fields first marks the fetch as finished, so a later instance state
        // does not restart it.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Posted so dialog changes run on the UI thread whatever thread delivers the fetch
            // result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog first; showDialog(2) then opens the track-info
                    // dialog, which onPrepareDialog fills from the fields just set.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Refreshes the shuffle indicator.
     *
     * @param shuffle The new shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        // A missing indicator, for example when the control stub did not inflate, makes this a
        // no-op.
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SEQUENTIAL and any other mode set the shuffle icon with the accent tint; SHUFFLE
            // only switches the tint to the normal color and keeps the current drawable.
            switch (shuffle)
            {
                case SEQUENTIAL:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_shuffle_black_24dp));
                        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case SHUFFLE:
                    {
                        button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_shuffle_black_24dp));
                        button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Saves the provided shuffle mode in preferences, sets the UI and shows a
     * toast message if provided.
     *
     * @param shuffle The mode to set.
     * @param message The message to show.  Can be NULL.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        // The activity's list shuffles its own order when shuffle is turned on; turning it off
        // only records the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
            // The service's list is shuffled separately only when this activity has no list or the
            // service's list does not match it.
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.matches(playlist))))
            {
                servicePlaylist.shuffle();
            }
        }

        // set the shuffle indicator UI buttons
        updateShuffleIndicator(shuffle);

        // save the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under PLAYLIST_MODE as the constant name, which getShuffleMode turns back
                // into the enum; commit writes synchronously before the toast shows.
                prefsEditor.putString("PLAYLIST_MODE", shuffle.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Refreshes the repeat indicator.
     *
     * @param repeat The new repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            // OFF and any other mode show the repeat icon with the accent tint; ONE_TRACK shows
            // the single-track icon and ALL_TRACKS the plain icon, both with the normal tint.
            switch (repeat)
            {
                case OFF:
                    {
                        view.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                        view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ONE_TRACK:
                    {
                        view.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_one_black_24dp));
                        view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                case ALL_TRACKS:
                    {
                        view.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;

                default:
                    {
                        view.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                        view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * Saves the provided repeat mode in preferences, sets the UI and shows a
     * toast message if provided.
     *
     * @param repeat The mode to set.
     * @param message The message to show.  Can be NULL.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        // The service receives the mode through its setter and the activity's list through its
        // field; both are updated whether or not they are the same list.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        // set the repeat indicator UI buttons
        updateRepeatIndicator(repeat);

        // save the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under REPEAT_MODE as the constant name, which getRepeatMode reads back.
                prefsEditor.putString("REPEAT_MODE", repeat.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside the dialog.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Refresh the view that shows the play and pause buttons based on the parameter, which
     * will be true if the player is playing and false if not.
     *
     * @param playing The state of the player.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // only show as playing if the player plays this activity's playlist
        playing = (playing && isOurPlaylistPlaying());

        // Exactly one of the two buttons is visible at a time; each is looked up once and then
        // kept in its field.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            // if it's playing show the pause button
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if the cache service has a downloaded file for the given URI.
     */
    private boolean cachedFileExists(String uri)
    {
        // False for a missing cache service or an empty URI; otherwise the answer depends on a
        // file existing at the path the cache service gives for the URI.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && (new File(audioCacheService.getFilePath(uri)).exists());
    }

    /**
     * Calculates if the HTML has the potential of having more metadata in it.
     *
     * @param html The HTML to check
     * @return True if the HTML is not null and does not equal the "last bad" HTML,
     * false if not.
     */
    private boolean isNewHtml(String html)
    {
        // A null address is never new, so track info for an item without a URI cannot start a
        // fetch through this check.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Requests permission to write to Settings.System, which is needed to set ringtones,
     * notification sounds and alarm sounds on API level 23 and above.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Stored before the dialog, because the result of the system settings screen arrives in
        // onActivityResult, which reads only these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // launch the settings activity so the user can change permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings screen for this app
                            // directly.
                            intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                            // Request code 50 is the one onActivityResult checks before it
                            // continues the pending ringtone action.
                            startActivityForResult(intent, 50);
                            return;
                        }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user canceled the request, so get rid of the pending request data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // user canceled the request, so get rid of the pending request data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Makes the service use the given playlist, keeping the service's current track if the
     * given playlist is the one the service plays.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens without a service or a new list. A service holding no list just takes
        // the new one.
        if ((audioService != null) && (newList != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.isDebugEnabled();
                // playlist is the activity's field; the receivers assign it before calling this,
                // so there it is the same object as newList. When the service's list is not that
                // object, the current track is looked up in the new list.
                if (!serviceList.isIdentical(playlist))
                {
                    // A service that plays a different playlist keeps it, and the service is left
                    // completely untouched.
                    if (!serviceList.sameAs(newList))
                    {
                        return;
                    }

                    // find the service's current track in the new list
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise the item is searched in the new list, first by item
                    // and then by URI.
                    if ((serviceIndex == -1) || (!AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Trace: the service is on track X, which sits at index 3 of the old
                            // list and index 5 of the new one, so the new list's current index
                            // becomes 5 and playback position in the list is kept across the
                            // reload.
                            serviceIndex = newList.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newList.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newList.isValidIndex(serviceIndex))
                    {
                        newList.setCurrentIndex(serviceIndex);
                    }
                }

                // copy the audio service player state to the new list
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text)
    {
        // Null or empty messages are ignored; setTrue setText changes the shared toast before it
        // is shown again.
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets colors for various parts based on the given color.
     *
     * @param color The color to set as normal for all controls in the UI, or -1 to take it
     *              from the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // -1 asks for the toolbar theme's primary color; if the theme attribute is absent
        // normalColor keeps its previous value.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
                normalColor = color;
            }
        }
        else
        {
            normalColor = color;
        }
        // accentColor equals normalColor unless the toolbar theme gives a secondary color;
        // normalColor is passed along as that lookup's fallback.
        accentColor = normalColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), normalColor);
        }

        // set the appropriate colors on the playback controls
        ImageView b = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels use the normal color, while the
        // shuffle and repeat indicators use the accent color.
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.pause);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null)
        {
            t.setTextColor(normalColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null)
        {
            t.setTextColor(normalColor);
        }
        b = (ImageView)findViewById(R.id.prev);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        b = (ImageView)findViewById(R.id.next);
        if (b != null)
        {
            b.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // set the color of the shuffle and repeat indicators
        ImageView i = (ImageView)findViewById(R.id.indicator_shuffle);
        if (i != null)
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        i = (ImageView)findViewById(R.id.indicator_repeat);
        if (i != null)
        {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.time_total);
        if (t != null)
        {
            t.setTextColor(normalColor);
        }
    }

    /**
     * Sets the track at the given index as ringtone, notification sound or alarm sound.
     *
     * @param trackIndex The index of the track in the playlist
     * @param type       The RingtoneManager.TYPE_XXX value
     */
    private void setAsRingtoneOrSound(int trackIndex, int type)
    {
        // The checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a phone-capable device; each failure shows its own toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams have no file that could serve as a sound, so they are refused
                    // for every type.
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds work
                    // on devices without a phone.
                    if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in SetRingtoneService; its RINGTONE_SET and ERROR
                    // broadcasts come back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder is passed along because a track URI can be relative to
                    // it.
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the total time label in the UI to the given value.
     *
     * @param text The text to set the total time label to.
     */
    private void setTotalTimeText(String text)
    {
        // Looked up once and then kept; without the view the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the track at the given index of the playlist.
     */
    private void playTrackAt(int index)
    {
        // The activity's list moves to the index first, so a later play of this list starts from
        // the same track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that index and a service is bound;
        // otherwise only the current index changed.
        if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto play is switched off here because the explicit play intent below starts the
            // chosen track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next bindSeekBar look the view up again and show the
            // service's now-playing text.
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected later binds the seek bar.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    /**
     * Sets the current time label in the UI to the given value.
     *
     * @param text The text to set the current time label to.
     */
    private void setCurrentTimeText(String text)
    {
        // Looked up once and then kept; startProgressBlinker also depends on this field, so the
        // blinker cannot start before the first time text is set.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a string of the corresponding ringtone type
     *
     * @param type The RingtoneManager.TYPE_XXX value
     *
     * @return The human-readable string associated with the type
     */
    private String getRingtoneTypeName(int type)
    {
        int description;

        // The types are the RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                description = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                description = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                description = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(description);
    }

    /**
     * Sets the text of the track title.
     *
     * @param title The text to show in the track title field.
     */
    private void setTitleText(String title)
    {
        // statusText keeps the text even when no view exists yet, so it can be compared with the
        // no_track string and saved in the instance state.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Expansion builds the list from the track resource arrays in the manager service; the result
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio294072_PlaylistManager.class);

        // The manager's static current playlist is first set to a list built from an expander with
        // this playlist id and the stored shuffle and repeat modes, so the manager expands with
        // these settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294072/playlist_775909_245788_294072";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio294072_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource ids of the four parallel track arrays, not their
        // contents.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294072_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294072_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294072_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294072_track_types);

        // set the filename for the saved playlist
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294072_playlist.json");
        // Saving after expansion is requested here, which is why the PLAYLIST_EXPANDED branch does
        // not save.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // show progress in the refresh button
        showRefreshProgress();
    }

    /**
     * Sets the playlist on the list adapter and restores the saved list position.
     */
    private void refreshAdapter()
    {
        // Without the recycler view there is nothing to show and refreshPending stays as it is.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as item-click and context-menu
            // listener; later calls only swap the playlist so scroll state and listeners stay.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294072));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The list position lives in the activity's own preferences from getPreferences, separate
        // from the shared file getPrefs uses for shuffle and repeat.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((refreshPending) && (playlist != null) && (audioService != null))
        {
            boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; active playback of this list is not interrupted, though the flag
            // is cleared either way.
            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
            {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named shared preferences, so the shuffle and repeat modes are the same in every activity
        // that opens this name.
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode from saved preferences, then from the playlist, then from
     * the audio service, and falls back to {@link Playlist.RepeatMode#OFF}.
     *
     * @return The repeat mode, according to the rules above.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // With the OFF default, the preference path always yields a mode; the playlist and
            // service fallbacks only matter when no preferences object is returned. A stored value
            // must be a RepeatMode constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode from saved preferences, then from the playlist, then from
     * the audio service, and falls back to {@link Playlist.ShuffleMode#SEQUENTIAL}.
     *
     * @return The shuffle mode, according to the rules above.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same pattern as getRepeatMode with SEQUENTIAL as default; the stored value must be a
            // ShuffleMode constant name.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffle = null;
        }

        if (shuffle == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Saves the first visible list position, the player state and the current track
     * in the activity preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0
            // so refreshAdapter scrolls to the top.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1)
            {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    // Player state and current track are stored only when a playlist exists;
                    // without a layout manager nothing at all is written.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns a flag indicating if the playlist of this activity is the one the audio
     * service plays.
     */
    private boolean isOurPlaylistPlaying()
    {
        // Compares playlists only: true while the service holds this list even if it is paused or
        // stopped.
        return (audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist()));
    }

    private void startProgressBlinker()
    {
        // Both the timer and the current-time label must exist; the label starts visible so the
        // blink begins from a shown state.
        if ((progressBlinker != null) && (currentTimeView != null))
        {
            progressBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a flag indicating if the "write settings" permission has been granted by the
     * user for this app.  From API 23 (Marshmallow) on the user has to grant it explicitly.
     *
     * @return True if permission is granted, false if not.
     */
    private boolean canWriteSettings()
    {
        // Below API 23 the permission is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns a flag indicating if this device has a phone.
     *
     * @return False if the phone type is none, true otherwise.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE
        // disables the ringtone entry.
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress()
    {
        // if the refresh action isn't there yet, start the progress once it is
        boolean complete = (refreshMenuItem == null);

        if (!complete)
        {
            refreshMenuItem.expandActionView();

            complete = true;
        }

        startProgressWhenReady = !complete;
    }

    private void resetSeekBar()
    {
        // Unlike bindSeekBar this only zeroes the bar and the label; listener, max value and
        // enabled state stay as they were.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing the action view removes the progress, and the deferred start is dropped
            // so a later menu creation does not show it again.
            refreshMenuItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    /**
     * Sets up the seek bar and the time labels from the audio service.
     */
    private void bindSeekBar()
    {
        // The seek bar is looked up on every call, so a recreated layout is always used.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // the seek bar is only enabled if the service plays this activity's playlist
            if ((audioService == null) || (!isOurPlaylistPlaying()))
            {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            // With a track loaded, max is the track duration and progress and labels follow the
            // service; without one only the progress is zeroed.
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // set the title if not set yet
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                String currentTime;
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                // -1 means the duration is unknown, shown as 0:00.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // if we're playing, enable the update handler
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user matter; programmatic setProgress calls from the
                    // updater and receiver do not seek. The label follows the drag even when
                    // another playlist plays, but the service is only asked to seek for this list.
                    if ((fromUser) && (audioService != null))
                    {
                        if (isOurPlaylistPlaying())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            // Runs only on the path where the seek bar exists and this list is in the service.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist to internal storage.
     */
    private void savePlaylist()
    {
        // The manager saves whatever its static current playlist is, so that playlist is set to
        // this activity's list just before the service starts.
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.action.SAVE", null,
                this, Audio294072_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294072_playlist.json");
        Audio294072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopProgressBlinker()
    {
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, which adapters use for rows without a position, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int info)
    {
        // The index comes from the adapter; menus for indexes outside the playlist are not built
        // at all.
        if ((playlist == null) || (!playlist.isValidIndex(info)))
        {
            return;
        }

        AudioItem item = playlist.getItem(info);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Each entry uses its group id as the action and its item id as the track index;
            // onContextItemSelected reads both back.
            menu.add(6, info, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device, matching the check in
        // setAsRingtoneOrSound.
        if ((ringtoneEnabled) && (isPhoneCapable()))
        {
            menu.add(1, info, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, info, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, info, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled)
        {
            menu.add(4, info, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the system screen for the "write settings" permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the write-settings screen. If permission was granted
        // and a request is pending, the storage permission step continues; otherwise the pending
        // request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this activity's list to the service and starts the list's
                // current track, or track 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the activity's list moves its current track and the rows are redrawn, without
            // starting playback.
            if (isOurPlaylistPlaying())
            {
                startService(new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isOurPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // switch between shuffle modes
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // getShuffleMode reads the stored preference, so the toggle flips the last saved
                // mode, not the mode of the service's list.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // cycle the repeat mode between the three values
            Playlist.RepeatMode repeat = getRepeatMode();
            // Trace: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS goes back
            // to OFF, each with its own toast.
            switch (repeat)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
                            .repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
                            .repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateContextMenu; -1 marks items that are not
        // track entries and go straight to super.
        int info = item.getItemId();
        if (info == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Every group listed here consumes the selection and ends in return true, even when its
        // conditions fail; only unlisted groups reach super.
        switch (groupId)
        {
            // set ringtone
            case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // Write-settings permission is checked first; if it is missing, the system
                        // settings screen is the first step and onActivityResult continues with
                        // the storage step.
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(1, info);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, info);
                        }
                        return true;
                    }
                }
                break;

            // set notification sound
            case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(2, info);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, info);
                        }
                        return true;
                    }
                }
                break;

            // set alarm sound
            case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtonePermission(3, info);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, info);
                        }
                        return true;
                    }
                }
                break;

            // share
            case 4:
                {
                    Intent sendIntent = null;
                    if (shareContextEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem streamItem = playlist.getItem(info);
                            if (streamItem != null)
                            {
                                String text = buildTrackText(streamItem);
                                // An empty text gets the app name inside the listening_to format
                                // instead.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                }
                break;

            // track info
            case 6:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(info);
                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();
                            // The item is kept in pendingItem and showDialog(3) opens the progress
                            // dialog, whose onPrepareDialog starts the actual fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            // download and play
            case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(info);
                        // Downloads need a downloadable item that is not a live stream.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
                        {
                            // With a bound cache service the request is made directly; otherwise
                            // the cache service is started with a DOWNLOAD intent carrying the URI
                            // and the autoplay flag.
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // download only
            case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(info);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLiveStream()))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                                return true;
                            }
                            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            // cancel the download
            case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(info);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            // play the track
            case 14:
            // Both group ids play the track at the chosen index.
            case 15:
                {
                    playTrackAt(info);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

            // pause
            case 16:
                {
                    // Pause and stop act only when the service holds this list and the chosen
                    // track is playable.
                    if ((audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist())) && (playlist.isPlayable(info)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                        return true;
                    }
                }
                break;

            // stop
            case 17:
                {
                    if ((audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist())) && (playlist.isPlayable(info)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                        return true;
                    }
                }
                break;

            // reset the track position
            case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Inside the service's list the player seeks to 0 and the stored progress
                        // is cleared; for other lists only the stored progress in the cache
                        // service is cleared.
                        boolean reset = false;
                        if ((playlist.sameAs(audioService.getPlaylist())) && (playlist.isPlayable(info)))
                        {
                            // restart at the beginning of the track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(info), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(info), 0);
                            reset = true;
                        }

                        // The rows are redrawn only when the adapter exists; otherwise the group
                        // still ends in the final return true.
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

            // delete the downloaded file
            case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(info);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With a bound cache service the file is deleted directly;
                                // otherwise a DELETE intent with the URI starts the cache service.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set the title for this activity
        setToolbarTitle(R.string.Audio294072_activity_title);

        // inflate the controls view stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls stub is replaced by the music controls layout; an inflated id of -1
            // gives the inflated view no new id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // assign button handlers to the media button images
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // assign the layout manager to the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view; the adapter is attached later by
        // refreshAdapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1)
        {
            colorIndex = AppInfo.getIndex(this);
        }

        // restore any UI state
        boolean containsStoredState;
        if (savedInstanceState != null)
        {
            // Track info counts as stored state both while its dialog was shown and while a fetch
            // was pending.
            containsStoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = containsStoredState;
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                containsStoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The saved status text goes back into the title view right away.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            containsStoredState = false;
        }

        // A refresh pending before recreation is not continued.
        refreshPending = false;

        // check if there is a playlist to be loaded
        if (!Audio294072_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The manager is idle, so the list is either loaded from the saved file or built here
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio294072_track_types,
                R.array.Audio294072_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // a saved playlist is kept for a day unless track info is being restored
                startPlaylistLoad(((!showingTrackInfo) && (!containsStoredState)) ? 86400000L : 0L);
            }
            else
            {
                // A list that cannot be expanded is built directly from the resource arrays, with
                // no manager round trip, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294072/playlist_775909_245788_294072";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio294072_track_files,
                    R.array.Audio294072_track_titles,
                    R.array.Audio294072_track_descriptions,
                    R.array.Audio294072_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // get shuffle and repeat modes from preferences, if set
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, its broadcast later delivers the list; a fresh start only
            // computes the expandable flags, and an expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294072_track_types, R.array.Audio294072_track_files);
            }
            if (Audio294072_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // the volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id
                .contentAdLayout));

        // The rotation is recorded once per creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady applies them again once
        // a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int code)
    {
        switch (code)
        {
            // track info
            case 2:
                {
                    // The inflated view is kept in trackInfoView; onPrepareDialog fills it each
                    // time the dialog is shown.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // prepared again after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                }

            // progress while getting the track info
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the fetch and clears the
                            // pending item, so no info dialog follows; without a pending task the
                            // dialog just closes.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }

            default:
                return super.onCreateDialog(code);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // enable the refresh action if requested
        if (needRefreshAction)
        {
            // The refresh item is kept only for expandable playlists; a deferred progress starts
            // now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // show the progress if an expansion was started before the menu existed
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the fetch task keeps its callback from touching dialogs after destruction.
        super.onDestroy();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                {
                    // The go-to-current-track item always shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;

            case R.id.refresh:
                {
                    // The list position is saved first so refreshAdapter restores it after
                    // expansion.
                    savePlaybackState();
                    startPlaylistExpand();
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                {
                    result = false;
                    if (playlist != null)
                    {
                        // The repeat items act only when a playlist exists; otherwise they return
                        // false and go to super.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                }
                break;

            case R.id.repeat_mode_off:
                {
                    result = false;
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                }
                break;

            case R.id.repeat_mode_single:
                {
                    result = false;
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                }
                break;

            case R.id.share:
                {
                    String text = "";
                    // With a loaded track the text uses the service's now-playing text, ignoring
                    // the no_track text, plus any shareable URL; otherwise the activity list's
                    // current track is described.
                    if ((audioService != null) && (audioService.hasTrack()))
                    {
                        String title = audioService.getNowPlayingText();
                        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        {
                            text = getString(R.string.listening_to, title);
                        }

                        // append the stream URI
                        AudioItem streamItem = audioService.getCurrentItem();
                        if ((streamItem != null) && (streamItem.hasShareableUrl()))
                        {
                            if (text.length() > 0)
                            {
                                text = text + " ";
                            }
                            text = text + streamItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = buildTrackText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                    {
                        text = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    // The shuffle items leave result false, so the selection is also passed to
                    // super.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    result = false;
                }
                break;

            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    result = false;
                }
                break;

            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    result = true;
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the list position and player state even when the activity is
        // killed later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int code, Dialog dialog)
    {
        super.onPrepareDialog(code, dialog);

        switch (code)
        {
            case 2:
                {
                    // The dialog is filled only while it is meant to be shown and its view exists.
                    if ((!showingTrackInfo) || (trackInfoView == null))
                    {
                        return;
                    }

                    // set the title
                    TextView t = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (t != null)
                    {
                        // An empty title shows the track_has_no_title text instead.
                        t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }

                    // set the artist
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View s = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, Shoutcast and description sections follow the same
                    // rule: heading, line and text are hidden together when the value is null or
                    // empty, and shown with the value otherwise.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.GONE);
                        }
                        if (t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.VISIBLE);
                        }
                        if (t != null)
                        {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    // set the album
                    v = trackInfoView.findViewById(R.id.album_heading);
                    s = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.GONE);
                        }
                        if (t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.VISIBLE);
                        }
                        if (t != null)
                        {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    // set the year
                    v = trackInfoView.findViewById(R.id.year_heading);
                    s = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.GONE);
                        }
                        if (t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.VISIBLE);
                        }
                        if (t != null)
                        {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    // set the Shoutcast metadata
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    s = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.GONE);
                        }
                        if (t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.VISIBLE);
                        }
                        if (t != null)
                        {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    // set the description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    s = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.GONE);
                        }
                        if (t != null)
                        {
                            t.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (s != null)
                        {
                            s.setVisibility(View.VISIBLE);
                        }
                        if (t != null)
                        {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after the dialog view has been laid
                                // out; the saved position is only restored when a description is
                                // shown.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
                {
                    // Live streams fetch Shoutcast data from their address, assets are read from
                    // the APK, and any other item gets stream metadata; each path ends in showing
                    // the info dialog or a toast.
                    final AudioItem item = pendingItem;
                    if (item != null)
                    {
                        if (item.source.isLiveStream())
                        {
                            // fetch the Shoutcast info unless the last fetch from this address failed
                            if (isNewHtml(item.uri))
                            {
                                // The fetch runs only if this address has not failed before; the
                                // task is kept in pendingTask so cancel and onDestroy can stop it.
                                pendingItem = item;
                                HtmlFetchTask.ResultListener fetchListener = new HtmlFetchTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(ShoutcastInfo info)
                                    {
                                        // A null result marks the address as bad and still shows
                                        // the dialog, then with title and description only.
                                        if (info == null)
                                        {
                                            // remember the address so it isn't fetched again
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }
                                };
                                HtmlFetchTask fetcher = new HtmlFetchTask(fetchListener);
                                pendingTask = fetcher;
                                fetcher.execute(new String[]{item.uri});
                                return;
                            }

                            // A known bad address skips the network and shows the dialog right
                            // away with empty Shoutcast data.
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        pendingItem = item;
                        // The callback clears the pending fields and posts to the handler, so the
                        // dialog change happens on the UI thread.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        // A null info keeps the item's title and leaves artist,
                                        // album and year empty.
                                        trackInfoTitle = (info != null) ? info.title : item.title;
                                        trackInfoArtist = (info != null) ? info.artist : "";
                                        trackInfoAlbum = (info != null) ? info.album : "";
                                        trackInfoYear = (info != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try
                            {
                                // the asset may be in the playlist's folder
                                String asset = item.uri;
                                // playlist is still null while a restored dialog waits for the load.
                                String folder = playlist != null ? playlist.folder : null;
                                // Trace: folder "f" and asset "a.mp3" open "f/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String file = ((folder != null) && (!"".equals(folder)) ? folder + "/" + asset :
                                    asset);

                                // openFd throws IOException when the asset is missing, which leads
                                // to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                                return;
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                // On failure the pending fields are cleared and the progress
                                // dialog is replaced by a toast.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio294072.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        // Any item that is neither a live stream nor an asset gets its tags read
                        // from its URI.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Without a pending item, for example after a cancel, the progress dialog
                    // closes with a toast.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Audio294072.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subMenuItem;
                // The radio items are checked from the stored modes each time the menu is about to
                // show.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subMenuItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        // OFF and any other repeat mode check the off item.
                        subMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // handles the result of the storage permission request made for setting a ringtone,
    // notification sound or alarm sound
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The codes are the ones requestRingtonePermission passes, so 1, 2 and 3 map to ringtone,
        // notification and alarm; the track index comes from the pending field because the result
        // carries none.
        switch (requestCode)
        {
            case 1:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED))
                    {
                        // An empty grantResults array, as when the request was interrupted, does
                        // nothing.
                        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case 2:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED))
                    {
                        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3:
                {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager
                            .PERMISSION_GRANTED))
                    {
                        setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }

        // clean up after the request has been processed
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are checked: an expanded status expands again and a saved status
        // reloads with the one-day age; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio294072_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // A pending item is saved so onCreate can restart the fetch after recreation.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                // The scroll position is read only while the dialog is showing; otherwise the last
                // stored value is saved.
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a setting changed elsewhere applies
        // when returning.
        playerPrefs = PodcastPreferences.getPlayerType(this);

        // bind this class to the audio service
        if ((!serviceBound) && (!bindRequested))
        {
            // The flag blocks a second bind until onStop unbinds; the START action comes with
            // player type 0.
            bindRequested = true;

            Intent serviceIntent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; its connection callback starts a new sync
        // task.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register the receiver for the audio service
        if (audioServiceReceiver == null)
        {
            // The filter must list every action AudioServiceReceiver handles; an action missing
            // here never reaches it.
            IntentFilter audioServiceFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerAppReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // register the receiver for the set ringtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerAppReceiver(setRingtoneReceiver, ringtoneServiceFilter);
            }
        }

        // register the receiver for the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294072.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerAppReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // bind/rebind the seek bar every time we start
        bindSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio294072_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // cancel a pending task syncing the playlist with the cache service
        if (syncTask != null)
        {
            // The sync task is cancelled so it stops between tracks and skips its redraw.
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbind the audio service
        if (serviceBound)
        {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear UI references
        titleView = null;
        // The view references are cleared so the next start looks them up again and bindSeekBar
        // refreshes the title.
        seekBar = null;

        // Hiding the progress also clears startProgressWhenReady.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // A primary color of -1 leaves the controls background unchanged.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The accent color becomes the normal control color; -1 falls back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the views onCreate expects, such as the controls stub and the
        // recycler view.
        setContentView(R.layout.audio_main);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 on a receiver must say whether it is exported; RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }
}
