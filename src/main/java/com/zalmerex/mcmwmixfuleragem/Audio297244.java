/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService and AudioCacheService from the control bar, list rows, the options
 * menu and row context menus. onStart binds both services and registers three receivers. The
 * player connection then reconciles this page's playlist with the service's list, and the cache
 * connection starts a CacheSyncTask that realigns each track's cache state. Playlist-manager
 * broadcasts (load and expand results) and player broadcasts (state, position, now-playing text,
 * errors) update the shared playlist field and the control views, while onStop saves, cancels,
 * unbinds and unregisters in reverse. Track info goes through two managed dialogs: preparing the
 * progress dialog starts a background lookup, whose result reaches showTrackInfo, which fills the
 * info fields and shows the info dialog.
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
 * Implements the control-button click listener and the adapter's item-click and context-menu
 * callbacks, so taps on the control bar, on list rows and on row context menus all land in this
 * activity and act on the same playlist and service fields.
 */
public class Audio297244 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // dialog ids

    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog id for the indeterminate progress dialog; onPrepareDialog for this id is what
     * actually starts the track-info lookup for pendingItem, so showing it is the only trigger for
     * a lookup.
     */
    private static final int PROG_TRACK = 3;

    // request codes

    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * Each request code also selects the sound type. requestRingtonePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
     * RingtoneManager, and the same code is kept in pendingRequestCode while the write-settings
     * screen is open.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // context menu groups

    private static final int RINGTONE_MENU = 1;
    /**
     * Context-menu group ids are read back with getGroupId in onContextItemSelected, while the
     * item id carries the playlist index. onCreateContextMenu here adds only the info, ringtone,
     * notification, alarm and share groups. TRACK_INFO_MENU is a menu group, not the dialog id
     * TRACK_INFO_DIALOG.
     */
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_MENU_TRACK = 11;
    private static final int DOWNLOAD_MENU_PLAYLIST = 12;
    private static final int CANCEL_DOWNLOAD_TRACK = 13;
    private static final int PLAY_TRACK = 14;
    private static final int QUEUE_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int BEGINNING_TRACK = 18;
    private static final int DELETE_TRACK = 19;

    private static boolean isFirstRun = true;

    /**
     * Static, so every instance of this activity asks the same checker in isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // toolbar override color

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * and restored with the instance state, and is compared with the no-track string so that a
     * stopped player does not blank that message.
     */
    private String statusText;

    // service and service run state

    private AudioService audioService;
    /**
     * Non-null only between onStart, which creates and registers it once, and onStop, which
     * unregisters it and sets it back to null; the null check in onStart prevents a second
     * registration.
     */
    private AudioServiceReceiver audioReceiver;

    // caching

    private boolean cacheBound;
    /**
     * Set by cacheConnection and null until bound. While it is null, the download and delete
     * context actions fall back to sending intents to AudioCacheService, and CacheSyncTask does
     * nothing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Both follow the same pattern as audioReceiver: created and registered in onStart when null,
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The sync started when the cache service connects; onStop cancels it with interruption and
     * drops the reference, so a restart starts a new one on the next connection.
     */
    private CacheSyncTask cacheSyncTask;

    // views

    private View trackInfoView;

    // details data

    int trackInfoScrollY;
    /**
     * Content of the track-info dialog: the two showTrackInfo methods fill these fields,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * across recreation under their TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // item for which we are currently getting track info

    AudioItem pendingItem;

    // pending track task

    TrackInfoTask pendingTrackTask;

    // uri whose track info could not be fetched

    volatile String lastBadHtml;

    // expandable

    private boolean playlistIsExpandable;
    /**
     * When true, the next player connection or refreshList call plays track 0 and clears the flag,
     * so the request is used once.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    // layout

    protected RecyclerView recyclerView;
    /**
     * Used both to scroll back to the saved listIndex in refreshList and to read the first fully
     * visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    // menu

    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it survives recreation under the
     * StartProgressWhenActionReady key.
     */
    private boolean progressRefreshing;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from
     * Playlist.isExpandable, and it is also restored from the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog should be showing. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the view only while it is set, and onCreate uses it to choose the age
     * limit for the playlist load.
     */
    boolean showingTrackInfo;

    // audio data

    private Playlist playlist;

    private BackgroundTask.StatusListener cacheListener;

    // player views

    private SeekBar seekBar;
    /**
     * Found lazily by the helpers through findViewById and reused afterwards. onStop nulls
     * trackTitleView and seekBar, so both are looked up again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppInfo.getName when a share has no track text. -1 means it has not been
     * read yet, so onCreate fetches it only once per instance.
     */
    int shareFallbackId = -1;

    // pending permission request

    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode: the playlist index that waits on a storage permission grant
     * or on the write-settings screen. Both fields are -1 when nothing is pending, and each
     * outcome (grant, refusal, cancel, result) resets them together.
     */
    private int pendingPermissionRequest = -1;

    // player

    private PlayerType playerType = PlayerType.STREAM;

    // toast

    private Toast toast = null;

    // colors used for the player controls, derived from the toolbar theme

    private int baseColor = -536870913;
    /**
     * Replaced in applyToolbarTheme. accentColor falls back to baseColor when the toolbar theme
     * attribute does not resolve, and the shuffle and repeat indicators switch between the two
     * colors to show their state.
     */
    private int accentColor = -536870913;

    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called, so onStart does not start a second bind while one is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // menu requests

    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags decide both which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    // blink state of the current time view

    private boolean timeHidden = false;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the
     * track-info results and the asset-failure path use it to remove the progress dialog and show
     * the info dialog there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    // service automatically bound and connected

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference and binds the control views, then
        // reconciles the playlists. A non-empty service list that matches this page's list
        // replaces the page's list, so both share one object. A missing or empty service list is
        // given the page's list instead. A non-empty list that does not match is left alone. In
        // both handoffs the start index goes to 0 and autoplay is turned off, so the connection
        // itself does not start playback.
        @Override
        public void onServiceConnected (ComponentName name,
                                        IBinder service) {
            Playlist connected;

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            bindPlayerUi();

            // on connect, if paused, start the timer blinking

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // if connected to same playlist, match that list

            if (playlist != null && audioService != null) {
                connected = audioService.getPlaylist();
                if (connected != null && connected.size() != 0) {
                    // if it is the same as our list, since not empty, overwrite current list

                    if (playlist.matches(connected)) {
                        // From here the page and the service hold the same object, so the
                        // service's current index and player state show up directly in this page's
                        // rows.
                        playlist = connected;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // get the current adapter and set the playlist so UI reflects match

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(connected);
                        }
                    }
                } else {
                    // connected has no songs, nothing to merge since no new info
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service plays the first track now that one is
                // bound, then clears the flag so it fires once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // update state UI

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the bound flag changes here; the audioService reference itself is cleared in
        // onDestroy.
        @Override
        public void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to this page's own cache file and then starts a
     * CacheSyncTask. The task is started only after switchCache, so its isTracked and getItem
     * lookups read this page's entries. On disconnect the bound flag is cleared so onStart binds
     * again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name,
                                        IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // set our cache file so caches are separate for this audio page

            audioCacheService.switchCache("Audio297244_cache.dat");
            // sync the tracks' cache states with their files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio297244.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    // toggles the current time view on and off

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible and records which
        // one. Because of this, stopping the timer must also set VISIBLE, as the Preparing,
        // Stopped and Playing cases of the player receiver do; otherwise the time could stay
        // hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeHidden) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    // runnable to synchronize seekBar to current position every second

    private Runnable seekUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so a pause or
        // stop ends the loop and bindPlayerUi starts it again. A position of -1 means no position
        // is available and shows 0:00.
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // update again in 1 second

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lowercases the type name and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded list replaces this
     * page's playlist after the saved repeat and shuffle modes are applied to it, is merged with
     * the service's list and is shown again. A failed load falls back to expanding from resources,
     * and an expansion error only ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context,
                               Intent intent) {
            String action;
            boolean autoPlay;
            PlaylistStatus status;
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String statusExtra;

            action = intent.getAction();

            // autoPlay is computed before the playlist field is replaced. The service gets the new
            // list only if it has none, or if its list matches this page's previous list, so a
            // service playing a list that does not match is left alone.
            if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // record if we should hand the list to the service

                autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(Audio297244.this.playlist));

                // The modes are read from preferences first, because the loaded list's own modes
                // are overwritten with them just below.
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                // get loaded playlist

                loaded = Audio297244_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio297244.this.playlist = loaded;
                    Audio297244.this.playlist.repeatMode = repeatMode;
                    Audio297244.this.playlist.shuffleMode = shuffleMode;

                    // Merging keeps the service's current track as the new list's current index,
                    // so reloading does not lose the playing position in the list.
                    mergePlaylist(Audio297244.this.playlist);

                    // and redisplay this as the playlist
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // save the updated playlist since may have been merged
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(Audio297244.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Rebinds the seek bar and buttons, since isPlayingThisPlaylist may have
                    // changed with the new list object.
                    bindPlayerUi();

                    // if paused, start the timer blinking

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // let's fetch the list again
                expandPlaylist();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, with three differences: the merged list is not
                // saved here, because expandPlaylist already asked the manager to save after
                // expanding; the control views are not rebound; and the refresh progress is hidden
                // at the end.
                autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(Audio297244.this.playlist));

                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                // get loaded playlist

                loaded = Audio297244_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio297244.this.playlist = loaded;
                    Audio297244.this.playlist.repeatMode = repeatMode;
                    Audio297244.this.playlist.shuffleMode = shuffleMode;

                    mergePlaylist(Audio297244.this.playlist);

                    // and redisplay this as the playlist

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (autoPlay) {
                        audioService.setPlaylist(Audio297244.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when no list came back, so an expansion that produced nothing still
                // ends the spinner.
                hideRefreshProgress();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name. valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI, by stopping the refresh progress; saving and
                // loading errors are ignored here.
                statusExtra = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // we have to hook the service to display its state

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player broadcasts to the controls, but only while the service's list matches
         * this page's list, so playback of a different list does not move this page's seek bar,
         * title or buttons.
         */
        @Override
        public void onReceive (Context context,
                               Intent intent) {
            String action;
            String state;
            String nowPlaying;
            AudioService.PlaybackState playbackState;
            int position;
            String errorMessage;

            // get the action

            action = intent.getAction();

            // if not playing this playlist, nothing to do

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string, so every STATE_CHANGED
                // broadcast has to carry the STATE extra with a PlaybackState constant name.
                playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the position to zero before a
                    // duration is known; the seek bar's maximum is set later, when the Playing
                    // case calls bindPlayerUi.
                    case Preparing:
                        // if there is a service, let's get its track title

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop the blinking and show the time

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // reset the seek bar position

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // reset current time

                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset to zero.
                    case Stopped:
                        // reset the seek bar position

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // reset current time

                        setCurrentTimeText("0:00");

                        // update buttons

                        updatePlayPauseButtons(false);

                        // stop the blinking and show the time

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the status text unless it is the no track text

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A stopped player blanks the title, except when the title currently
                            // shows the no-track message, which is kept.
                            setTrackTitle("");
                        }
                        break;
                    // bindPlayerUi reads the new track's duration into the seek bar's maximum and
                    // restarts the once-a-second position updater.
                    case Playing:
                        // seek bar
                        bindPlayerUi();

                        // play/pause button
                        updatePlayPauseButtons(true);

                        // stop the blinking and show the time

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing ends the updater loop on its own, because seekUpdater only
                    // reschedules itself while the service is playing; the blinking time marks the
                    // pause instead.
                    case Paused:
                        // update UI to reflect we are paused
                        updatePlayPauseButtons(false);
                        // start the blinking timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so they can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is written straight to the seek bar, whose maximum bindPlayerUi
                // takes from getDuration, and is formatted for the current-time label; the extra
                // defaults to 0 when missing.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // update the current time text

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. A real text is replaced by
                // an empty one while the player is stopped and the title shows something other
                // than no-track, which keeps the blank title set by the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // don't override the stopped status text
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                // display the error message

                errorMessage = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context,
                               Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context,
                               Intent intent) {
            String action;

            action = intent.getAction();
            if (!"com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // task used to sync up the cache state with the playlist and the player

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads the activity's playlist, player
         * service and cache service through this reference.
         */
        Audio297244 activity;

        @Override
        protected final void onCancelled () {
        }

        /**
         * Walks this page's playlist on a background thread and corrects the cache entries. A
         * downloaded flag is cleared when caching is off or the file is gone; queued entries are
         * requested again when auto-download is on; stale playing or streaming marks are reset to
         * STOPPED; and the service's current track gets its live state. The result tells whether
         * anything changed, so onPostExecute redraws the list only then.
         */
        @Override
        protected final Object doInBackground (Object[] params) {
            boolean dirty;
            String uri;
            boolean isCurrentTrack;
            AudioItem currentItem;
            boolean playing;
            int size;
            AudioItem item;
            CacheItem.CacheState cacheState;
            CacheItem cacheItem;

            dirty = false;
            // Taken once at the start, so the loop works on these references even if the
            // activity's fields are reassigned during the run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            // Without a list or a bound cache service nothing is compared, and the result is
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                // get settings prior to loop for efficiency

                boolean keepAll = CacheSettings.isCacheEnabled();
                boolean allQueued = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    playing = playlist.matches(audioService.getPlaylist());
                    // if not playing, use a blank item so that none are ever current
                    currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    size = playlist.size();
                    // The loop also stops early once onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // if marked as downloaded but not on disk, set downloaded false
                                if (cacheItem.downloaded && !(keepAll && activity.isCachedFile(uri))) {
                                    // Example: with caching enabled and the file present, the flag
                                    // stays. With caching disabled the flag is cleared whether or
                                    // not the file exists.
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }

                                cacheState = cacheItem.state;
                                // With auto-download on, a queued entry is requested again,
                                // skipping non-downloadable items and live streams. Otherwise, a
                                // playing or streaming mark on any track that is not the service's
                                // current track of this list is reset to STOPPED.
                                if (allQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // update any playing state if we are playing this file

                            if (playing && isCurrentTrack) {
                                // The current track then gets STREAMING or PLAYING while the
                                // service plays, or PAUSED while it is paused. Any other player
                                // state skips this track's update and does not mark the result as
                                // changed.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // no player, so just sync the downloaded flags
                    size = playlist.size();
                    // Without a player there is no current track, so only the downloaded flags are
                    // checked, with the same rule as above.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(keepAll && activity.isCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        /**
         * A cancelled task, or one whose activity has no list view, skips the redraw; otherwise a
         * changed result redraws all rows once.
         */
        @Override
        protected final void onPostExecute (Object o) {
            Boolean dirty;

            // if not cancelled and status changed, refresh the list

            dirty = (Boolean) o;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // returns "Now Playing" text with track
    
    private String buildNowPlayingText (AudioItem item) {
        String text;
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        
        // Builds "title (artist, album, year)" with only the parts present, separated by comma and
        // space, then appends the uri after a space when the item has a shareable url. Without a
        // title, the bare uri is used. Example: title A, no artist, album B and year Y give "A (B,
        // Y)".
        text = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The uri is appended after the parenthesised details, so shared text carries a
                // link the receiver can open.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        
        // The listening_to wrapper is applied even when text is empty, so a null item still yields
        // the resource's wording.
        text = getString(R.string.listening_to, text);
        
        return text;
    }
    
    /**
     * Stores the request code and index first, because the dialog buttons and
     * onRequestPermissionsResult read them later. Without the storage permission, it either shows
     * a rationale dialog whose OK button asks for it, or asks directly. With the permission, it
     * starts the sound job at once and clears the pending fields.
     */
    private void requestRingtonePermission (int requestCode, 
                                            int index) {
        pendingRequestCode = requestCode;
        pendingPermissionRequest = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request with explanation
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog,
                                                 int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions (Audio297244.this,
                                                new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionRequest = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            } else {
                // The system answer arrives in onRequestPermissionsResult under this same code,
                // where pendingPermissionRequest supplies the index.
                ActivityCompat.requestPermissions (this, 
                        new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        requestCode);
            }
        } else {
            // requested permission has been granted, call method so we can set ringtone
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    startSetRingtone (index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    startSetRingtone (index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    startSetRingtone (index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * Shows an explanation whose OK button opens the system write-settings screen for this package
     * with request code 50. onActivityResult then checks again and continues through
     * requestRingtonePermission with the pending fields stored here; the cancel and negative paths
     * clear them.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int index) {
        pendingRequestCode = requestCode;
        pendingPermissionRequest = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,
                                         int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionRequest = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from API 23; on earlier versions this returns true.
     */
    private boolean canWriteSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as available. Only a device that reports PHONE_TYPE_NONE
     * counts as having no phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable () {
        TelephonyManager phoneManager;

        // check if phone available and if so, show phone options

        phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a tap
     * outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog (String message, 
                                       DialogInterface.OnClickListener acceptListener, 
                                       DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, acceptListener)
                .setNegativeButton(android.R.string.cancel, acceptListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // true if the cached copy of the uri exists on disk

    private boolean isCachedFile (String uri) {
        // Needs the bound cache service to map the uri to its file path; a null or empty uri, or
        // no service, returns false without touching the disk.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    // hands the playlist to the service, keeping the current track of the service's matching list

    private void mergePlaylist (Playlist newPlaylist) {
        Playlist connected;
        int currentIndex;
        AudioItem currentItem;

        // Does nothing without a bound service or a new list. If the service's list is a different
        // object that does not match the new list, the method returns before handing anything
        // over, so the service keeps its list. For a matching list, the service's current item is
        // located in the new list, first by item and then by uri, and becomes the new list's
        // current index.
        if (audioService != null && newPlaylist != null) {
            connected = audioService.getPlaylist();
            if (connected != null) {
                Playlist.isDebugEnabled();
                // A list that is this page's playlist object itself skips the search for the
                // current track, but still gets the service's playback state.
                if (!connected.isIdentical(playlist)) {
                    if (!connected.matches(newPlaylist)) {
                        return;
                    }

                    currentIndex = connected.getCurrentIndex();
                    // The service list's own index is used only when the item at that index is the
                    // service's current item. Example: index 3 holding the current item gives
                    // index 3 in the new list. If index 3 holds some other item and the current
                    // item is at 5 in the new list, 5 is used.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(connected.getItem(currentIndex), audioService.getCurrentItem())) {
                        // search for current track by item or uri
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // if found, set it as the current item
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index of -1, or one outside the new list, leaves the new list's
                        // current index as it was.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service has a list, so savePlaybackState
                // stores what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no list at all, in which case the new list is
            // handed over as is.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes the result of a live-stream info lookup. It clears the pending fields at once, so
     * cancelling the progress dialog no longer tries to cancel a finished task. Then, on the
     * handler, it removes the progress dialog, builds the title and listener summary, blanks the
     * tag fields and shows the info dialog with the scroll position reset.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        pendingTrackTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastText;
                    String newLine;

                    // remove the progress bar

                    removeDialog(PROG_TRACK);

                    // A null result, or the shared empty instance compared by reference, shows
                    // only the item's title with no status section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // no info - just set what we can
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        // Example with a stream name: the item title, two line separators, then
                        // the stream name, so the name appears as a second paragraph.
                        newLine = System.getProperty("line.separator");

                        // add the stream title, if available

                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine +
                                    info.getStreamName();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // by its string resource.
                        shoutcastText =
                                getString(info.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // show the info dialog

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    shouldFetchTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same dialog for the tags that a file or asset lookup read. Tags that
     * could not be read leave artist, album and year blank.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo tags) {
        pendingTrackTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog destroys the managed progress dialog instead of only hiding it,
                    // so the next lookup builds and prepares it from scratch.
                    removeDialog(PROG_TRACK);
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Example: if lastBadHtml holds uri U, another info request for U skips the network lookup and
     * shows the empty result, while any other non-null uri is fetched.
     */
    private boolean shouldFetchTrackInfo (String uri) {
        // don't fetch again for the uri that already failed

        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the mode to this page's list and to the service's list, shuffling when switching to
     * SHUFFLE. It then updates the indicator, stores the mode under PLAYLIST_MODE and shows the
     * optional toast. A null or empty message skips the toast, as the options-menu entries do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleString) {
        Playlist playlist;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // if change to shuffle and playlists are not in same order, shuffle the service list

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service list matches this page's list, so a shared list is not
                // shuffled a second time right after the shuffle above.
                if (this.playlist == null || !playlist.matches(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAudioPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (shuffleString != null && shuffleString.length() > 0) {
            showToast(shuffleString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView;

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only retints the current drawable with baseColor. SEQUENTIAL and any other
            // value restore the shuffle icon in accentColor, so the active mode stands out by
            // color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service, this page's list, the indicator and the REPEAT_MODE preference, so
     * getSavedRepeatMode reports the new mode even while no list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatString != null && repeatString.length() > 0) {
            showToast(repeatString);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon;
            // ALL_TRACKS keeps the repeat icon. Both active modes end up tinted with baseColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the pause button only when playing is passed and the service is on this page's list;
     * in all other cases play is shown, so playback of another list leaves this page offering
     * play. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons (boolean playing) {
        boolean playingThisPlaylist;

        playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One toast is reused with its text replaced, so quick repeated shuffle or repeat taps update
     * the same toast.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // colors the player controls from the toolbar text color, or from the toolbar theme if -1

    private void applyToolbarTheme (int color) {
        int themeId;

        // With -1, the base color becomes the primary color of the toolbar theme when that
        // attribute resolves; when it does not, the previous baseColor stays. Any other value,
        // such as a text color from onToolbarSwatchReady, is used directly.
        if (color == -1) {
            themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        // The accent starts equal to the base color and is replaced by the theme's secondary
        // color, with the base color as its fallback, when a toolbar theme exists.
        accentColor = baseColor;
        themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), baseColor);
        }

        // Playback buttons, title and time labels take the base color. Shuffle and repeat start
        // with the accent color, and their indicator updates later switch an active mode to the
        // base color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(baseColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(baseColor);
        }
    }

    /**
     * The view is looked up only while the cached reference is null, so a layout without this view
     * is searched again on each call and the text is dropped.
     */
    private void setCurrentTimeText (String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText (String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById (R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives a missing view and is put
     * back after recreation.
     */
    private void setTrackTitle (String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startSetRingtone (int index, 
                                   int ringtoneType) {

        // need to check for storage access

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks in order: external storage mounted, a playlist, a valid index with an item,
            // not a live stream, and a phone for the ringtone type. The first failed check shows a
            // long toast. Otherwise the item, the list's folder and the type go to
            // SetRingtoneService, which reports back by broadcast.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // plays track at index

    private void playTrackAt (int index) {
        PlaylistAdapter adapter;
        AudioItem audioItem;
        Intent intent;

        // set current track in playlist

        if (playlist != null) {
            // The current index is set first, even with no service bound, so a later play-button
            // press, which sends getCurrentIndex, starts at this track.
            playlist.setCurrentIndex(index);
        }

        // get audio item at index

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index, so the adapter has to hold this
        // page's playlist for both indexes to agree.
        audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        // if item available, start service with correct action at item

        if (audioItem != null && audioService != null) {
            // The service gets this list with autoplay off, and the play intent carries the chosen
            // index as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio297244.this,
                    audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);

            startService(intent);

            // Cleared so that bindPlayerUi reloads the title from the service's now-playing text.
            trackTitleView = null;

            // bind service in case we aren't yet

            if (!serviceBound) {
                // If not yet bound, binds with the same play intent and the connection callback
                // runs bindPlayerUi; if already bound, the views are rebound at once.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }
    
    // translate ringtone type into the corresponding display name
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        
        // Throws IllegalArgumentException for any type other than alarm, notification or ringtone,
        // so only the three RingtoneManager types may reach it.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(stringId);
    }

    /**
     * A fixed file name separate from the per-activity preferences in which savePlaybackState
     * keeps the list position; the shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode () {
        Playlist.ShuffleMode mode;

        mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Reads PLAYLIST_MODE with SEQUENTIAL as the default for a missing key; valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // if null, try playlist, then service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode () {
        Playlist.RepeatMode mode;

        mode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // Reads REPEAT_MODE with OFF as the default for a missing key; valueOf throws
            // IllegalArgumentException for a stored name that is not a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // if null, try playlist, then service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the list into it. It then scrolls
     * back to the saved row, and handles a pending refresh by playing track 0 when the player is
     * stopped, or paused on a list that does not match.
     */
    private void refreshList () {
        PlaylistAdapter adapter;
        int index;
        boolean matches;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, // item click listener
                    this, // track context menu listener
                    playlist,
                    R.layout.audio_list_row_audio297244));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll into view

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // listIndex is written by savePlaybackState and is 0 when never saved.
        if (settings != null) {
            index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // if refresh pending, play the first track when idle or paused on another list

        if (refreshPending && playlist != null && audioService != null) {
            // Example: the player is paused on this page's own list, so nothing plays and the
            // paused track is kept; if it is paused on a list that does not match, track 0 of this
            // list starts.
            matches = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                playTrackAt(0);
            }

            // Cleared even when nothing was played, so the pending request is used only once.
            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible. With
     * a list, it also stores the player state name and the current index. Nothing is stored until
     * the layout manager exists.
     */
    private void savePlaybackState() {
        int index;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        // get the first completely visible item as current index

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // binds the player UI components

    private void bindPlayerUi () {
        int position;
        int duration;
        String positionString;

        // Always fetches the seek bar again, because onStop clears it. The bar is enabled, filled
        // and given a listener only while the service plays this page's list; otherwise it is only
        // disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The maximum comes from getDuration, so the progress values from position
                // broadcasts and from seekUpdater fit on the same scale.
                if (audioService.hasTrack()) {
                    // set the max to the duration

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // set the current position if possible

                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }

                    setCurrentTimeText(positionString);

                    // set the total time value

                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second updater, which keeps rescheduling itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar,
                                                   int progress,
                                                   boolean fromUser) {
                        // Only user drags seek. Progress set by the updater or by broadcasts
                        // reports fromUser as false, so it never loops back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });

                // update button state in case it has been reset

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A disabled bar keeps whatever progress it had.
                seekBar.setEnabled(false);
            }
        }
    }

    // returns true if the service is playing this playlist

    private boolean isPlayingThisPlaylist () {
        // Most playback controls here check this before acting; a null service or null list gives
        // false, and otherwise Playlist.matches decides.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void startPlaylistLoad (long maxAgeMillis) {
        Intent intent;

        // Asks the playlist manager to load this page's saved JSON file no older than the given
        // age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
        // leads to an expansion.
        intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.LOAD", null, this,
                Audio297244_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio297244_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        // Sets the manager's current playlist to one built from this page's id, the automatic
        // expansion mode, the saved modes and this class name. It then starts the manager's expand
        // action with the four track resource arrays and the save-after-expanding extra. The
        // result comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
        intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio297244_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio297244/playlist_775909_245788_297244";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        // This expander gets no resource arrays, unlike the one in onCreate; the arrays travel as
        // extras on the intent below.
        Audio297244_PlaylistManager.setCurrentPlaylist(expander.build());

        // start the service

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297244_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297244_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297244_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297244_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio297244_playlist.json");

        // we save after we expand

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown last; if the menu is not built yet, this only sets progressRefreshing for
        // onCreateOptionsMenu.
        showRefreshProgress();
    }

    private void showRefreshProgress () {
        // Expands the refresh item's action view as the busy indicator when the menu exists,
        // otherwise keeps the request for later.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressRefreshing = false;
        } else {
            // if not ready, start in progress when the menu is created
            progressRefreshing = true;
        }
    }

    private void hideRefreshProgress () {
        // Collapses the busy indicator and clears the deferred request, so a menu built later does
        // not show progress again.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressRefreshing = false;
    }

    private void savePlaylist () {
        Intent intent;

        // start service to save the playlist

        intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.action.SAVE", null, this,
                Audio297244_PlaylistManager.class);
        // The list itself is handed over through the manager's static current-playlist slot, not
        // through the intent; only the file name travels as an extra.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio297244_playlist.json");

        // record the playlist

        Audio297244_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the dialog and status
     * fields, and then chooses how the playlist appears. An expandable list is loaded from its
     * saved file through the manager, a fixed list is built from resources at once, and a load or
     * expansion already running is left to finish, with only its progress shown again.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        boolean trackInfoActive;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio297244_activity_title);

        // inflate the music controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout file instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareFallbackId == -1) {
            shareFallbackId = AppInfo.getIndex(this);
        }

        // restore state

        if (savedInstanceState != null) {
            // A saved pending item also counts as active info, which changes the load age chosen
            // below.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Cleared on every create, so nothing plays automatically unless something sets it again.
        refreshPending = false;

        if (!Audio297244_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio297244_track_types,
                    R.array.Audio297244_track_files);
            if (playlistIsExpandable) {
                // Expandable lists keep the refresh action. Example: a fresh start with no info
                // dialog loads with the 86400000 ms limit; a restore while info is shown or
                // pending loads with 0.
                needRefreshAction = true;

                // load the saved playlist, accepting any age while track info is up

                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built from the four resource arrays with the
                // saved modes and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio297244/playlist_775909_245788_297244";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio297244_track_files,
                        R.array.Audio297244_track_titles,
                        R.array.Audio297244_track_descriptions,
                        R.array.Audio297244_track_types);
                resources.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resources.shuffleMode = getSavedShuffleMode();
                resources.repeatMode = getSavedRepeatMode();
                resources.activityClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // On a cold start while a load is running, the expandable flag is computed again; a
            // restore keeps the saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio297244_track_types,
                        R.array.Audio297244_track_files);
            }
            if (Audio297244_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Keeps the share item as an always-shown icon or removes it, keeps the refresh item only when
     * a refresh is possible, and shows progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // update the share item

        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // if refresh is eligible, then display refresh

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRefreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, so the menu agrees
     * with the indicator buttons each time it opens. For repeat, ONE_TRACK and ALL_TRACKS map to
     * their own entries, and any other mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem submenuItem;
        Playlist.RepeatMode repeatMode;
        int shuffleItemId;
        int repeatItemId;

        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null) {
                shuffleItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                submenuItem = submenu.findItem(shuffleItemId);

                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();

            if (submenu != null) {
                repeatMode = getSavedRepeatMode();

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                submenuItem = submenu.findItem(repeatItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled; 
        Intent intent;
        Intent shareIntent;
        String text;
        String title;
        AudioItem audioItem;
        
        handled = false;

        // Repeat entries need a playlist and count as handled only then. Shuffle entries and
        // unknown ids are passed to the base class after any change.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text, ignoring the no-track text,
            // plus the current item's shareable uri. Without a service track it uses this list's
            // current item, and with neither it uses the app name through shareFallbackId.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                            audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, shareFallbackId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it once the expanded
            // list arrives.
            case R.id.refresh:
                // record position, then refresh the playlist

                savePlaybackState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        
        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String text;
        int index;
        int groupId;
        AudioItem audioItem;
        int stringId;
        boolean changed;

        // The item id is the playlist index and the group id the action, as onCreateContextMenu
        // sets them; an id of -1 goes to the base class.
        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        switch (groupId) {
            // pendingItem has to be set before showDialog, because preparing PROG_TRACK reads it
            // to choose and start the lookup.
            case TRACK_INFO_MENU:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();

                        // set pending item so that the progress dialog fetches its track info

                        pendingItem = audioItem;
                        showDialog(PROG_TRACK);
                    }
                }
                return true;
            // Without the system write-settings right, that right is requested first; otherwise
            // the flow goes straight to the storage permission step. The notification and alarm
            // cases below follow the same path.
            case RINGTONE_MENU:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                }
                return true;
            case NOTIFICATION_MENU:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                return true;
            case ALARM_MENU:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                }
                return true;
            // Shares the selected row's text rather than the playing track, with the same app-name
            // fallback as the options menu.
            case SHARE_MENU:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, shareFallbackId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this,
                                    stringId,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText (this,
                                stringId,
                                Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Live streams and non-downloadable items are skipped. The track download passes true
            // where the playlist variant below passes false, matching the AUTOPLAY extra used by
            // the intent fallback when the cache service is not bound.
            case DOWNLOAD_MENU_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case DOWNLOAD_MENU_PLAYLIST:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Needs a bound cache service; there is no intent fallback for cancelling.
            case CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case PLAY_TRACK:
            case QUEUE_TRACK:
                // play and queue both play the track
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case PAUSE_TRACK:
                // only pause if pausing the current song

                if (audioService != null && playlist != null && isPlayingThisPlaylist() &&
                        playlist.isPlayable(index)) {
                    // Acts only when this page's list is playing and the index is playable. The
                    // index only gates the action, and the pause applies to whatever the service
                    // is playing; STOP_TRACK below works the same way.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;
            case STOP_TRACK:
                // only stop if stopping the current song

                if (audioService != null && playlist != null && isPlayingThisPlaylist() &&
                        playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                return true;
            // For the playing list, seeks to 0 and resets the cache's stored progress for that
            // uri. For a list that is not playing, only the stored progress is reset, which needs
            // the cache service. Rows are redrawn only when something changed.
            case BEGINNING_TRACK:
                if (audioService != null && playlist != null) {
                    changed = false;
                    if (isPlayingThisPlaylist() && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // restart at beginning

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // if not current, set start position at beginning

                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case DELETE_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // tell cache service to delete the file

                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the uri to the service.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio297244_activity_title);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player with a START intent (bindService binds without starting it) and binds the
     * cache service, registers each of the three receivers once, and then binds the control views
     * to whatever service is already known.
     */
    @Override
    protected void onStart () {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // connect to the audio service and/or create it

            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);

            // The connection result arrives in playerConnection, which sets serviceBound and
            // reconciles the playlists.
            bindService(intent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for broadcast events

        if (audioReceiver == null) {
            // TRACK_CHANGED is registered but has no branch in AudioServiceReceiver, which handles
            // the other four actions.
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }

        bindPlayerUi();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady (int backgroundColor, int textColor) {
        LinearLayout linearLayout;

        // A background color of -1 leaves the control bar's color unchanged. The text color is
        // always passed on, so -1 there falls back to the theme colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // apply to music controls

            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * List position and player state are stored on every pause, so a later create can scroll back
     * to the same row.
     */
    @Override
    protected void onPause () {
        super.onPause();

        // save position and app state

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up; otherwise the key is
        // missing and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // save the text status so we can reapply on restore

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop () {
        super.onStop();

        // save the playlist

        if (playlistIsExpandable && !Audio297244_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding, since an
            // expansion saves its own result.
            savePlaylist();
        }

        // if we have a cache sync task running, stop it

        if (cacheSyncTask != null) {
            // Cancelled with interruption so the loop in doInBackground stops at its next check
            // and onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, unregistering and dropping the view references let onStart rebuild all of
        // them on the next start.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister from intents events

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // disconnect from views

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // make sure pending callbacks don't fire

        if (pendingTrackTask != null) {
            // Cancels any running info lookup and drops the pending item and the service reference
            // with the activity.
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart () {
        PlaylistStatus status;

        super.onRestart();

        // After returning to the screen, a list the manager has already expanded is expanded
        // again, and a saved list is reloaded with the 86400000 ms limit. Lists that cannot be
        // expanded are left as they are.
        if (playlistIsExpandable) {
            // refresh ads

            AdManager.refresh();

            status = Audio297244_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick (View v) {
        Intent playIntent;

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this page's list to the service and sends its current index, or 0
                    // without a list. The analytics helpers are called the same way after each
                    // play.
                    if (audioService != null) {
                        // set the playlist on the audio service

                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                        playIntent = new Intent(audioService.getPlayAction(),
                                null,
                                Audio297244.this,
                                audioService.getClass());

                        playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                        playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);

                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio297244.this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        playIntent = new Intent(audioService.getStopAction(),
                                null,
                                Audio297244.this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next drive the service only while it plays this page's list.
                    // Otherwise they just move this list's current index and redraw the rows, or
                    // toast when there is no list.
                    if (isPlayingThisPlaylist()) {
                        playIntent = new Intent(audioService.getPrevAction(),
                                null,
                                Audio297244.this,
                                audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        playIntent = new Intent(audioService.getNextAction(),
                                null,
                                Audio297244.this,
                                audioService.getClass());
                        startService(playIntent);
                    } else if (playlist != null) {
                        // force a move to the next one
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two shuffle modes based on the saved one, with a toast
                    // naming the new state.
                    if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for
                    // each step.
                    switch (getSavedRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick (int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position >= 0) {
            playTrackAt (position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the row index as its item id and the action as its group, which
     * onContextItemSelected reads back. An invalid index or no playlist gives an empty menu, and
     * the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu,
                                   int index) {
        AudioItem audioItem;

        if (playlist != null && playlist.isValidIndex(index)) {
            // menu header is info title

            audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // if phone is available and ringtones are active, add it

            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds each managed dialog once; their content is filled in onPrepareDialog, which runs
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // show the details dialog created from the loaded view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialog,
                                                 int id) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case PROG_TRACK:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // only listen to cancel of the task if the task is still active

                        if (pendingTrackTask != null) {
                            // Cancelling acts only while a lookup is pending; once a result
                            // arrives, showTrackInfo has already cleared the task and removes the
                            // dialog itself.
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingItem = null;
                            removeDialog(PROG_TRACK);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    
    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * is non-empty. For the progress dialog, this is where the lookup for pendingItem is chosen
     * and started.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        TextView text;
        View heading;
        View line;
        ScrollView scroll;

        super.onPrepareDialog(id, dialog);

        // update the dialog data from current item
        
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    // show, hide and set title, artist, album, year, shoutcast and description

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the no-title string instead of hiding the
                        // row.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // set the heading, line and text and hide if none

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // set the heading, line and text and hide if none

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // set the heading, line and text and hide if none

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // set the heading, line and text and hide if none

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // set the heading, line and text and hide if none

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // scroll to the saved scroll position

                            scroll = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                            if (scroll != null) {
                                final ScrollView scrollView = scroll;
                                // Posted so the scroll runs after the new text has been laid out
                                // in the dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROG_TRACK:
                // Live streams ask their server for listener info unless the uri already failed.
                // Assets are read through an AssetFileDescriptor under the playlist's folder, and
                // anything else goes through StreamMetadataTask. Each started task is stored in
                // pendingTrackTask so that cancel and onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // streams get their info from the shoutcast server

                        if (shouldFetchTrackInfo(item.uri)) {
                            // The callback closes over item, not pendingItem, so its result
                            // belongs to the track that was asked for even if pendingItem changes
                            // meanwhile.
                            pendingItem = item;
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            pendingTrackTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                            return;
                        }

                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetSourceTask = new AssetInfoTask(listener);
                        pendingTrackTask = assetSourceTask;
                        try {
                            // get the asset

                            String filename = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" as is.
                            String path = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + filename : filename;
                            assetSourceTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException ie) {
                            // An asset that cannot be opened still ends in the info dialog,
                            // showing only the title and description.
                            ie.printStackTrace();

                            pendingTrackTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamMetadataTask streamSourceTask = new StreamMetadataTask(listener);
                    pendingTrackTask = streamSourceTask;
                    streamSourceTask.execute(new String[] {item.uri});
                } else {
                    // Without a pending item the progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROG_TRACK);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from pendingPermissionRequest, stored when the request
                    // began. An empty result array leaves the sound unset. The pending fields are
                    // cleared for every code, including codes passed to the base class.
                    startSetRingtone (pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone (pendingPermissionRequest, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone (pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear pending operation fields
        pendingRequestCode = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // right is now granted, the stored request goes on to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionRequest != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionRequest);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionRequest = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, the overload with flags registers the receivers as not exported, so
        // only broadcasts from this app reach them; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
