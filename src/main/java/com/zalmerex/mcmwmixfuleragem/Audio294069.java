package com.zalmerex.mcmwmixfuleragem;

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
 * The activity is its own click listener for the transport and mode buttons wired in onCreate, and
 * its own item-click and context-menu listener for the rows, because refreshPlaylistView passes
 * this as those listeners when it builds the PlaylistAdapter.
 */
public class Audio294069 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the id of the PlaylistExpander in both expandPlaylist and the non-expandable branch
     * of onCreate, so a playlist built from resources and one built for expansion carry the same
     * id.
     */
    private static final String AUDIO_KEY =
        "Audio294069/playlist_775909_245788_294069";
    /**
     * The load, expand and save intents all pass this name, which keeps the file written by
     * savePlaylist the same one that loadPlaylist reads back on the next start or restart.
     */
    private static final String PLAYLIST_FILENAME = "Audio294069_playlist.json";
    /**
     * Handed to the cache service through switchCache as soon as that service connects, before
     * CacheSyncTask starts reading its tracked items.
     */
    private static final String CACHE_FILENAME = "Audio294069_cache.dat";
    /**
     * Context menu group ids. onCreateContextMenu adds entries with one of these as the group id
     * and the track position as the item id, and onContextItemSelected switches on the group id,
     * so the values must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_CACHE_AUTOPLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19;
    /**
     * These serve two roles: the request type stored in pendingRequestType and the request code
     * given to requestPermissions, which onRequestPermissionsResult matches to pick the
     * RingtoneManager type. They equal the menu group values above but are a separate set of
     * codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult uses it to
     * resume the stored sound request when the user comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached, passing "material" as its second argument.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these, onPrepareDialog reads
     * them, and onSaveInstanceState with onCreate carries them across recreation so a restored
     * dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The uri of the last live stream whose info fetch gave null or the empty info;
     * onPrepareDialog skips a new fetch for that exact uri. Marked volatile so a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getIndex, and the share paths
     * pass it to AppInfo.getName for their fallback text.
     */
    int sourceId = -1;
    /**
     * The sound request kept alive while a rationale dialog, the permission prompt or the
     * write-settings screen is pending; -1 means none. Callers pass the playlist position as the
     * sound type, so pendingSoundType actually holds the track position that setTrackAsSound
     * receives.
     */
    private int pendingRequestType = -1;
    private int pendingSoundType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * Starting values until applyColorTheme runs; highlightColor tints the transport controls and
     * active mode indicators, baseColor tints inactive shuffle and repeat indicators.
     */
    private int highlightColor = 0xdfffffff;
    private int baseColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindPending stops
     * onStart and playTrack from issuing a second bind while one is already on its way; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate both the creation of the context menu entries and the handling of a
     * selected entry, so turning one off hides and disables its action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick; a tick shows the current-time text when the flag was true and
     * hides it when false, so the text alternates each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, on its main thread; the dialog code posts through it so
     * showDialog and removeDialog run on that thread whoever calls.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog's ScrollView. It is captured in onSaveInstanceState,
     * restored in onCreate, reset to 0 for each new info and applied by onPrepareDialog after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onStop saves and onRestart reloads or re-expands through that manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both playlist and service exist starts track 0 and clears
     * the flag; onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action, null until the options menu exists or when the refresh item was
     * removed. startProgressWhenReady remembers an animation request made before the menu existed,
     * and onCreateOptionsMenu acts on it.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The track whose info is being fetched; non-null while progress dialog 3 is up. It is saved
     * as a parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * True while the track-info dialog is on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance so
     * both sides share one object; otherwise the two are compared with sameAs.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask pendingLoad;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running background info task; it is set to null once its result is shown or it is
     * cancelled, and the TrackInfoCallback drops any result that arrives after that.
     */
    TrackInfoTask trackInfoTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Started on every cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Player connection. When the service arrives it is reconciled with the activity's playlist
     * and the seek bar, buttons and mode icons are brought up to date.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service through serviceRef; the cast requires the service
            // behind this connection to be an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgressUi();
            // A service that was already paused when bound restarts the blinking of the current
            // time so the paused look matches broadcasts received later.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles playlists. If the service holds a non-empty list that sameAs ours, the
            // activity adopts the service's instance and gives it to the adapter; if the service
            // has none or an empty one, it gets ours. A non-empty different list is left alone, so
            // the service keeps playing it and isPlaylistPlaying stays false.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resets startIndex to 0 and turns auto-play off, matching what every
                        // place here does after handing the service a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that waited for the service starts track 0 now that both sides are
                // ready.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Mode icons follow the stored preferences, not the service's own modes.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache connection. On connect it selects this screen's cache file, then starts the task that
     * reconciles track cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
            // sync the tracks' cache states with their files and the player
            cacheTask = new CacheSyncTask();
            // The task reads playlist, audioService and cacheService through this field, so it
            // must be set before execute.
            cacheTask.activity = Audio294069.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the pending load here keeps nothing pointing at work tied to a service that
            // is gone.
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Each BlinkTimer tick toggles the current-time text, making the paused position blink. It is
     * started on Paused and stopped on Preparing, Playing and Stopped, where the text is forced
     * back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while it plays. A position of -1 means none is known, so
     * the text shows 0:00. The runnable reposts itself through seekBar.postDelayed only while
     * isPlaying is true, so the chain ends on pause or stop and updateProgressUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millisecs = audioService.getPosition();
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        setCurrentTime(TimeFormatter.format(millisecs));
                    } else {
                        seekBar.setProgress(millisecs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Builds share text for a track: title, then artist, album and year in brackets with commas
     * between those present, then the uri for remote items. With title Song, artist A and year
     * 2001 the text is "Song (A, 2001)"; with only an album B it is "Song (B)". A track with no
     * title falls back to its uri, a null item to an empty string, and the result is always the
     * listening_to resource formatted with that text.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean useArtist = ((artist != null) && (artist.length() > 0));
            boolean useAlbum = ((album != null) && (album.length() > 0));
            boolean useYear = ((year != null) && (year.length() > 0));
            title = item.title;
            if (useArtist || useAlbum || useYear) {
                title = title + " (";
                if (useArtist) {
                    title = title + artist;
                    if (useAlbum) {
                        title = title + ", " + album;
                    }
                    if (useYear) {
                        title = title + ", " + year;
                    }
                } else if (useAlbum) {
                    title = title + album;
                    if (useYear) {
                        title = title + ", " + year;
                    }
                } else if (useYear) {
                    title = title + year;
                }
                title = title + ")";
            }
            // Remote tracks get their uri appended after a space, so shared text points at the
            // stream; with no title part the uri alone is used.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = (title + item.uri);
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            title = item.uri;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request first so every later callback can reach it. Three paths follow:
     * permission held, so the sound is set at once and the request cleared; permission missing
     * with a rationale due, so a confirm dialog asks first; permission missing otherwise, so the
     * system prompt opens directly with requestType as its code. Both prompt paths finish in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestType, int soundType) {
        pendingRequestType = requestType;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission; Cancel or any other button drops the stored
                        // request so a later result cannot act on it.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingSoundType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored request type, which
                                // onRequestPermissionsResult maps back to a ringtone, notification
                                // or alarm type.
                                ActivityCompat.requestPermissions(Audio294069.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingSoundType = -1;
                    }
                });
                // Returns without clearing the stored request, which the dialog's OK path and the
                // permission result still need.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            return;
        }
        // Permission is held: the request type chooses the RingtoneManager type and soundType,
        // which here is the track position, picks the track.
        switch (requestType) {
            case REQUEST_RINGTONE: {
                setTrackAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                setTrackAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_SOUND: {
                setTrackAsSound(soundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
            }
        }
        pendingRequestType = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is not older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.LOAD",
                null, this, Audio294069_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows live-stream info. Task and pending item are cleared at once so onSaveInstanceState and
     * a later cancel no longer see them. The rest is posted to the handler so it runs on the main
     * thread: the progress dialog is removed, the fields filled and the info dialog shown, where
     * onPrepareDialog copies them into views.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoText = "";
                    // Null and the object returned by empty() count as no info, leaving only title
                    // and description; the comparison is by reference.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        infoText = "";
                    } else {
                        // With a stream name the title reads as the track title, a blank line,
                        // then the stream name; the status, listener and bitrate lines below are
                        // joined with the same separator.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getStreamName().length() > 0) {
                            trackInfoTitle += (nl + nl + info.getStreamName());
                        }
                        // A nonzero online value selects the online string, zero the offline one.
                        String statusText = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                            info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        infoText = (statusText +
                            nl + currentListeners +
                            nl + peakListeners +
                            nl + maxListeners +
                            nl + bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    // Stream info has no tags, so artist, album and year are blanked and their
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same dialog for the tags that a file or asset lookup read. Tags that
     * could not be read leave artist, album and year blank.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Clearing these before posting means a save during the wait no longer stores the item, so
        // a recreated activity does not fetch it again.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * In SHUFFLE only the tint changes to the highlight color and the drawable stays as it is;
     * SEQUENTIAL and any other value reset the shuffle drawable and use the base color. A missing
     * indicator view makes this do nothing.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(highlightColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the activity's list, shuffling it when turning shuffle on. The service's
     * list gets the same mode and is shuffled too unless matches reports it equal to the
     * activity's list, which was just shuffled. The choice is stored as the enum name under
     * PLAYLIST_MODE, and the toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !playingList.matches(playlist))) {
                playingList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // getShuffleModeSetting reads this back with valueOf, so renaming an enum constant
                // makes a stored older value throw IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the base color, ONE_TRACK the repeat-one icon in the
     * highlight color, ALL_TRACKS the plain icon in the highlight color; other values fall back to
     * the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio294069.this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(
                        Audio294069.this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service first, then to the activity's list, then to the icon and
     * stored preference under REPEAT_MODE. The options menu passes null as the message, which
     * skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id; back or outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder =
            new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when the argument is true and the service is playing this
     * activity's own list; otherwise the play button shows. A Preparing broadcast passes true, yet
     * the play button stays if the lists differ. Button lookups are cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaylistPlaying) {
        boolean isPlaying = isPlaylistPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last uri whose stream info fetch failed; null
     * gives false.
     */
    private boolean hasNewBadHtml(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Asks first, then opens the system screen that grants this package permission to change
     * system settings. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which
     * goes on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int soundType) {
        pendingRequestType = requestType;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingSoundType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; the single Toast is created lazily and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means none: the highlight comes from the primary color of the toolbar theme
     * when that attribute resolves to a nonzero id, otherwise the previous highlight stays.
     * baseColor starts as the highlight and is replaced by the theme's secondary color derived
     * from it. Highlight tints play, pause, previous, next, title and both time texts; base tints
     * the shuffle and repeat indicators.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                highlightColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            highlightColor = swatchColor;
        }
        baseColor = highlightColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            baseColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId),
                highlightColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is
     * valid, the track is not a live stream, and a phone exists or the type is not a ringtone. If
     * all pass, the track, playlist folder and type go to SetRingtoneService; each failed check
     * shows a long toast instead.
     */
    private void setTrackAsSound(int position, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Non-phone devices may still set notification and alarm sounds; only the
                    // ringtone type needs telephony.
                    if (isPhoneAvailable() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this field, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity list's current index, then reads the track from the adapter at the same
     * position; without an adapter, track or service nothing is played. The play intent carries
     * the position as TRACK_INDEX. With no binding yet, the same intent is used to bind, and
     * onServiceConnected refreshes the progress views.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateProgressUi fetch the now-playing text
            // again, since it sets the title only while this field is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only ringtone, notification or alarm types.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resourceId);
    }

    /**
     * statusText keeps the last text shown; it is saved across recreation and compared against
     * no_track by the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty playlist with this screen's id, stored modes and activity class as the
     * manager's current list, then sends EXPAND with the four resource array ids and a request to
     * save afterwards. The refresh animation started here stops on a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294069_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = AUDIO_KEY;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.activityClassName = getClass().getName();
        Audio294069_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio294069_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio294069_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio294069_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio294069_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaybackPosition. A pending refresh starts track 0 when the service is stopped,
     * or paused on a different list, and is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio294069));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This is the activity's own preferences file, separate from the player preferences that
        // hold the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingRefresh && (playlist != null) && (audioService != null)) {
            boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, private to the app.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as OFF. valueOf either returns a constant or throws, so the fallbacks
     * below run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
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
     * Same scheme as the repeat setting: a missing key reads as SEQUENTIAL, and the playlist,
     * service and default fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences settings = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index. onPause and the refresh action call it, so refreshPlaylistView can scroll
     * back to that row.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the activity's list sameAs the service's list; most playback
     * UI updates and broadcasts are gated on this.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = (audioService != null) && (playlist != null) &&
                playlist.sameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * With no TelephonyManager the phone is assumed present; PHONE_TYPE_NONE hides the ringtone
     * entry and blocks setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean result = ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }

    /**
     * Expands the refresh item's action view; without the item yet, the request is remembered and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call because onStop clears it. It enables and fills the
     * bar only when the service plays this list. Max is set to the duration, so progress and seeks
     * are in milliseconds, and the polling runnable starts while playing. Otherwise the bar is
     * disabled.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int millisecs = audioService.getPosition();
                    if (millisecs != -1) {
                        seekBar.setProgress(millisecs);
                        setCurrentTime(TimeFormatter.format(millisecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    millisecs = audioService.getDuration();
                    if (millisecs != -1) {
                        setTotalTime(TimeFormatter.format(millisecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. A user drag seeks the service only
                // if it still plays this list at drag time, while the time text always follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int millisecs, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(millisecs);
                            }
                            setCurrentTime(TimeFormatter.format(millisecs));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager saves whatever list is its current one, so the activity's list is published
     * first and then the SAVE action is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.action.SAVE",
                null, this, Audio294069_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio294069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the freshly loaded playlist to the player service, keeping its current track.
    private void syncServicePlaylist(Playlist newServicePlaylist) {
        // At the call sites the playlist field already holds the new list, so isIdentical checks
        // whether the service has that exact object. If it does, only the state is copied. A
        // service list that is not sameAs the new one is left untouched.
        if ((audioService != null) && (newServicePlaylist != null)) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentServicePlaylist.isIdentical(playlist)) {
                    if (!currentServicePlaylist.sameAs(newServicePlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it points at the item being
                    // played. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by uri. If the service plays X with index -1 and X sits at 2
                    // in the new list, the new index is 2.
                    int newIndex = currentServicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                        !AudioItem.areSame(
                        currentServicePlaylist.getItem(newIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newServicePlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newServicePlaylist
                                    .indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as
                    // loaded.
                    if (newServicePlaylist.isValidIndex(newIndex)) {
                        newServicePlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the live playback state so the new list reports the same Playing, Paused
                // or Stopped state.
                newServicePlaylist.playerState =
                    audioService.getState();
            }
            audioService.setPlaylist(newServicePlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        // analytics hooks; results are not used here
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the track position as the item id, so
        // onContextItemSelected can recover both. Track info is offered only when the item exists,
        // and the ringtone entry also needs a phone.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the theme name it expects.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant now holds and a request is stored,
        // setSoundWithPermission runs again and moves on to the storage permission check;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingSoundType);
                }
            } else {
                pendingRequestType = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the service this list and starts it at the list's current index, or 0
            // without a list. With no service bound yet the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // analytics hooks; results are not used here
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, previous goes through the service; otherwise
                // only the local current index moves and the rows redraw, so the selection shifts
                // without playing anything.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode nextLoop = getRepeatModeSetting();
                switch (nextLoop) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateContextMenu; -1 means the entry is not
        // one of these and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean triggerAnalytics = false;
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // Where write-settings is already allowed the flow goes straight to the
                    // storage permission check; otherwise the system screen comes first and
                    // onActivityResult continues.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(position);
                        if (currentTrack != null) {
                            String message = describeNowPlaying(currentTrack);
                            // describeNowPlaying returns a formatted resource string, so this
                            // app-name fallback applies only if that string comes out empty.
                            if (message.length() == 0) {
                                message =
                                    getString(R.string.listening_to,
                                        AppInfo.getName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // The info dialog's onPrepareDialog reads pendingItem to choose and start
                        // the right fetch, so it must be set before showDialog.
                        item2.source.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    // Only remote, non-live items are cached. A bound cache service is called
                    // directly; otherwise a DOWNLOAD intent starts it, and the third argument of
                    // requestDownload and the AUTOPLAY extra carry the same flag.
                    if ((item2 != null) && item2.isRemote() && !item2.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item2.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                "com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        triggerAnalytics = true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_CACHE: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if ((item2 != null) && item2.isRemote() && !item2.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(item2.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                "com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_CACHE: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME: {
                playTrack(position);
                triggerAnalytics = true;
                break;
            }
            // Pause and stop act only when the service plays this list and the position is
            // playable; the action then applies to whatever the service is playing.
            case CONTEXT_MENU_PAUSE: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // If the service plays this list and the track is playable, playback seeks to 0 and
            // the cached progress for the uri resets; otherwise only the cached progress resets,
            // and only with a bound cache. The rows redraw when something changed.
            case CONTEXT_MENU_RESTART: {
                if ((audioService != null) && (playlist != null)) {
                    boolean playableTrack = playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(position);
                    boolean restartNeeded = false;
                    if (playableTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        restartNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        restartNeeded = true;
                    }
                    if (restartNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // A bound cache service deletes the file directly; otherwise a DELETE intent carries
            // the uri.
            case CONTEXT_MENU_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (triggerAnalytics) {
            // analytics hooks; results are not used here
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group returns true even when its checks led to no action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294069_activity_title);

        // The controls layout is inflated before the button lookups below, since those run
        // findViewById on the whole window. NO_ID leaves the inflated root with the id from its
        // own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view and layout manager must exist before refreshPlaylistView or playTrack
        // run, since both read them without a null check on the view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppInfo.getIndex(this);
        }

        boolean needExpand = false;
        // needExpand turns true when track info was on screen or still being fetched, and that
        // choice decides the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            needExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needExpand;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needExpand = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is already loading or expanding, as after a rotation, no second request
        // is sent; the broadcast for the running one will arrive.
        pendingRefresh = false;
        if (!Audio294069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio294069_track_types,
                    R.array.Audio294069_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // && binds tighter than ?:, so a fresh screen accepts a saved playlist up to
                // 86400000 ms (24 hours) old, while one restoring track info passes 0.
                loadPlaylist(!showingTrackInfo &&
                    !needExpand ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays with
                // stored modes, and shown without the manager.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = AUDIO_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio294069_track_files,
                    R.array.Audio294069_track_titles,
                    R.array.Audio294069_track_descriptions,
                    R.array.Audio294069_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeSetting();
                resourceExpander.repeatMode = getRepeatModeSetting();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running manager job, expandability is computed here; after
            // recreation it came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio294069_track_types,
                        R.array.Audio294069_track_files);
            }
            if (Audio294069_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 shows track info; its views are filled later by onPrepareDialog. OK and
            // cancel both clear showingTrackInfo so a recreated activity does not reopen it.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it
            // interrupts the task, clears the pending item and removes the dialog so the next
            // showDialog(3) builds a fresh one.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays on the toolbar with its icon; with sharing off it is removed.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists, and an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a running info fetch so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = false;
        int id = item.getItemId();
        // This entry always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isProcessed = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll row first so the refreshed list can return to it.
            savePlaybackPosition();
            expandPlaylist();
            // analytics hooks; results are not used here
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            isProcessed = true;
        } else if (id == R.id.share) {
            String nowPlaying = "";
            // Prefers the service's now-playing text unless it is the no_track placeholder,
            // appending the uri for remote items; without a track it describes the list's current
            // item, and with nothing at all it names the app.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if ((item2 != null) && item2.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item2.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem item2 = playlist.getCurrentItem();
                nowPlaying = describeNowPlaying(item2);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppInfo.getName(this, sourceId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            isProcessed = true;
        } else {
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                isProcessed = true;
            } else if (id == R.id.repeat_mode_off) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isProcessed = true;
                }
            } else if (id == R.id.repeat_mode_single) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isProcessed = true;
                }
            } else if (id == R.id.repeat_mode_all) {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isProcessed = true;
                }
            } else if (id == R.id.shuffle_mode_off) {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } else if (id == R.id.shuffle_mode_on) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
        }
        if (!isProcessed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position and player state even if the activity is killed
        // afterwards.
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when the value is non-empty, and otherwise hides all three.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out; an
                            // immediate scrollTo would act on an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Managed dialogs are prepared again when a recreated activity restores them, so a
            // saved pendingItem restarts the fetch here.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream info unless the uri already failed, in which case the
                // dialog opens at once with the empty info. A failed fetch records the uri so the
                // next request skips it.
                if (item.source.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        HtmlFetchTask.ResultListener listener =
                        new HtmlFetchTask.ResultListener() {
                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                if ((info == null) || (info == ShoutcastInfo.empty())) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    // The callback checks trackInfoTask so a result arriving after cancel or
                    // destroy is dropped.
                    TrackInfoCallback taskListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            if (trackInfoTask != null) {
                                showTrackInfo(item, info);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset tracks are opened from the playlist folder when one is set,
                            // such as folder/track for folder "folder"; an open failure shows the
                            // dialog with title and description only.
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks read their tags from the uri in the
                        // background.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(taskListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingItem = menu.findItem(R.id.shuffle_mode);
        if (settingItem != null) {
            SubMenu subMenu = settingItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entries that match the stored settings each time the menu
                // opens; an unknown repeat value leaves OFF checked.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int checkedItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        settingItem = menu.findItem(R.id.repeat_mode);
        if (settingItem != null) {
            SubMenu subMenu = settingItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                    }
                }
                MenuItem item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // A grant applies the stored request with pendingSoundType as the track position;
                // a denial does nothing.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Every result clears the stored request, including codes handled by the base class.
        pendingRequestType = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists resync: a list that was expanded is expanded again, a saved
        // one is reloaded if under 24 hours old, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio294069_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here must match those read in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0 unless a binding exists or is pending; the
        // cache service binds whenever not bound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null, and onStop unregisters and nulls
        // them, so each start registers one of each.
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter(
                "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects this disables the seek bar; onServiceConnected calls it
        // again.
        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio294069_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // These views are looked up again after restart, as setTrackTitle and updateProgressUi
        // check for null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int highlightColor) {
        // A main color of -1 leaves the controls' background alone; the highlight color goes to
        // applyColorTheme, where -1 means the theme's color.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(highlightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Matches the two ringtone-service broadcasts registered in onStart; neither branch changes
     * any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists get the stored shuffle and
     * repeat modes, are synced into the service, shown and given fresh mode icons. A list that was
     * not loaded is expanded from resources, and only an expanding error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list; a service with no list also counts as matching.
                boolean playlistMatchesService =
                    (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio294069_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());
                    // The loaded list is saved again after the stored modes were applied to it.
                    savePlaylist();
                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    expandPlaylist();
                } else if ("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    boolean playlistMatchesService =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().sameAs(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                    Playlist newPlaylist = Audio294069_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateShuffleIcon(getShuffleModeSetting());
                        updateRepeatIcon(getRepeatModeSetting());
                        if (playlistMatchesService) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else if ("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
                } else if ("com.zalmerex.mcmwmixfuleragem.Audio294069.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String statusString = intent.getStringExtra(
                        "com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // The status extra must be a PlaylistStatus constant name, since valueOf
                        // throws on any other.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }
                            default: {
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player views from service broadcasts, and drops all of them when the service is
     * not playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on an unknown
                // name and on null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and pause button, stops blinking and resets
                    // progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // updateProgressUi restarts the one-second polling that stopped when playback
                    // paused or stopped.
                    case Playing: {
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets progress and shows play, and blanks the title unless it
                    // already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                    }
                }
                // Rows redraw after each state change so per-track play state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int millisecs = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millisecs);
                    setCurrentTime(TimeFormatter.format(millisecs));
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track. While stopped, a non-empty title is blanked
                // unless the current text is already no_track; so stopping over a playing title
                // yields an empty title.
                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs off the main thread over the playlist's tracks that the cache tracks. A downloaded
     * entry whose file is missing is marked not downloaded, and with caching disabled the file
     * check is forced false, so every downloaded entry is marked that way.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio294069 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean deleteEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playlistMatches =
                        playlist.sameAs(audioService.getPlaylist());
                    // When the service plays another list, the comparison is against
                    // AudioItem.empty() and the current-track branch below is skipped because
                    // playlistMatches is false.
                    AudioItem currentTrack = playlistMatches ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = deleteEnabled &&
                                            (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(
                                            activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, for
                                // remote non-live tracks only.
                                if (autoDownloadEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        activity.cacheService
                                            .requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistMatches || !isCurrent) {
                                        activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // when paused; a stopped service leaves its state as is.
                            if (playlistMatches && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                            .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService
                                        .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem =
                                    activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = deleteEnabled &&
                                            (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(
                                            activity.cacheService.getFilePath(uri)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only if the task was not cancelled and some entry changed.
            boolean cacheChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) receivers are registered as not exported, so only broadcasts from
     * this app reach them; earlier releases use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
