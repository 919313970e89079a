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
 * Acts as the click listener for the transport and mode buttons, and as the row-click and
 * context-menu listener that PlaylistAdapter calls for each track row. In both adapter callbacks
 * the integer passed in is the track's index in `playlist`.
 */
public class Audio294071 extends AndromoActivity
                     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the SharedPreferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list scroll
     * position and the saved player state go to getPreferences(MODE_PRIVATE) instead, which is a
     * separate file.
     */
    private static final String SETTINGS_FILE = "com.zalmerex.mcmwmixfuleragem.AudioActivity";
    /**
     * File name given to the playlist manager for every LOAD, SAVE and EXPAND request, so all
     * three act on the same stored playlist.
     */
    private static final String EXPANDED_PLAYLIST_FILENAME = "Audio294071_playlist.json";
    /**
     * Cache file the cache service switches to as soon as it connects, before the sync task reads
     * any cache records.
     */
    private static final String EXPANDED_CACHE_FILENAME = "Audio294071_cache.dat";

    /**
     * Multiplied out to milliseconds where used: 1 * 24 * 60 * 60 * 1000L = 86,400,000. The long
     * literal makes the final multiply long.
     */
    private static final int DefaultPlaylistExpirationDays = 1;

    /**
     * Dialog id shared by showDialog, onCreateDialog and onPrepareDialog for the finished
     * track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog. Its onPrepareDialog step is what actually
     * starts the track-info fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean isFirstLaunch = true;

    /**
     * One checker instance shared by every instance of this activity, consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, and only when a real (non -1) toolbar color arrives.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put into the title view. It is saved across recreation and compared
     * against the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and set to null only in onDestroy. onServiceDisconnected and
     * onStop clear serviceBound but keep this reference, so many null checks here test the
     * reference and not the binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service connecting and onStop or a disconnect. It stops onStart from
     * binding a second time.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache/player reconciliation task started on each cache-service connection. It is
     * cancelled in onStop.
     */
    private Audio294071.PlaylistSyncTask trackInfoTask;

    // for Track Info
    private View trackInfoView;
    /**
     * Vertical scroll of the description area in the track-info dialog. It is captured in
     * onSaveInstanceState and reapplied by onPrepareDialog after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's model. fillTrackInfo or showTrackInfo write them,
     * onPrepareDialog reads them, and they survive recreation through the saved-instance Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is saved as a
     * Parcelable so a recreated activity can resume the fetch, and it is cleared when a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared by isNewHtml against a live-stream URI, and round-tripped through the Bundle under
     * the key "LastBad7Html". Both spellings of that key must stay identical.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resource arrays describe a playlist the manager service must expand. It
     * decides between manager-driven loading and building the list locally, and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag.
     * onCreate sets it false.
     */
    private boolean pendingRefresh;
    private boolean isRetaining;

    protected RecyclerView trackRecycler;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * The refresh action item, kept so the spinner can be expanded and collapsed. It is null when
     * the menu has no refresh item or is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is only true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * The activity's playlist. After a service connection or a manager broadcast it may be the
     * same object the playback service uses, so changes to its mode or cursor can reach the
     * service directly.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask pendingMetadataTask;

    // Music
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index from AppInfo.getIndex, filled in onCreate while it is still -1. It is used to pick the
     * app name for share text.
     */
    int sourceType = -1;
    /**
     * Pending ringtone request: type 1 ringtone, 2 notification, 3 alarm, plus the track index,
     * with -1 meaning none. The type also serves as the runtime-permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both colors start as a translucent white and are replaced by applyTheme. Highlight is used
     * for transport controls and times, base for the shuffle and repeat indicators.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int baseColor = 0xDFFFFFFF;
    /**
     * serviceBound and serviceStarting together keep onStart and playTrack from issuing a second
     * bind while one is in progress. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches that decide which context-menu entries onCreateContextMenu adds and which
     * selections onContextItemSelected acts on.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    // blink state of the current time view
    private boolean showRingtoneItemUnused = false;

    /**
     * Created with the constructing thread's looper, the main thread for an activity. Runnables
     * posted to it therefore touch dialogs and views on the UI thread even when a fetch task calls
     * back from elsewhere.
     */
    private final Handler handler_audio = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService. The
            // cast assumes the bound service returns that binder type.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when we connect gets the blinking time display at
            // once, matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Reconciles the two playlists. If the service holds a non-empty list with the same
            // content, the activity adopts the service's object so both share one instance. If the
            // service has no list or an empty one, it receives ours. If it holds a different
            // non-empty list, neither side changes.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.sameAs(serviceList))
                    {
                        playlist = serviceList;
                        // Resetting startIndex and turning off auto-play means that binding alone
                        // never starts playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was available is carried out here by
                // starting the first track.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are redrawn from the persisted preferences, not from the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Same binder convention as the player connection, returning the AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Switching to this screen's cache file must come first, because the sync task queries
            // cache records right after.
            cacheService.switchCache(EXPANDED_CACHE_FILENAME);
            // sync the tracks' cache states with their files and the player
            trackInfoTask = new PlaylistSyncTask();
            trackInfoTask.activity = Audio294071.this;
            trackInfoTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingMetadataTask = null;
        }
    };

    /**
     * Each tick of the timer toggles the current-time view between visible and invisible, which
     * makes the paused position flash. stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(showRingtoneItemUnused ? View.VISIBLE : View.INVISIBLE);
                showRingtoneItemUnused = !showRingtoneItemUnused;
            }
        }
    });

    /**
     * Keeps the seek bar and current time in step while audio plays. Each run re-posts itself one
     * second later only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public final void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // A position of -1 means the service has no position. The label then falls
                    // back to "0:00" instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. It starts from the title and adds whichever of album,
     * artist and year are non-empty in parentheses, joined by ", ", then appends the URI when the
     * item is shareable. The result goes through the listening_to format string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String label = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                int hasAlbum = 0;
                int hasArtist = 0;
                int hasYear = 0;
                if (album != null && album.length() > 0)
                    hasAlbum = 1;
                if (artist != null && artist.length() > 0)
                    hasArtist = 1;
                if (year != null && year.length() > 0)
                    hasYear = 1;

                // For example, title "Song", no album, artist "Band" and year "1999" takes the
                // artist branch and gives "Song (Band, 1999)". With only year "1999" the result is
                // "Song (1999)", and with all three it is "Song (Album, Band, 1999)".
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0)
                {
                    String text = title + " (";
                    if (hasAlbum != 0)
                    {
                        text = text + album;
                        if (hasArtist != 0)
                            text = text + ", " + artist;
                        if (hasYear != 0)
                            text = text + ", " + year;
                    }
                    else if (hasArtist == 0)
                    {
                        if (hasYear != 0)
                            text = text + year;
                    }
                    else
                    {
                        text = text + artist;
                        if (hasYear != 0)
                            text = text + ", " + year;
                    }
                    title = text + ")";
                }

                // For a shareable item the URI follows the title after a single space, giving for
                // example "Song (Band) " followed by the URI.
                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    label = title + item.uri;
                }
                else
                    label = title;
            }
            else
            {
                // With no title the URI alone becomes the label. With neither, the label stays
                // empty and only the surrounding listening_to text remains.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Step two of setting a ringtone, notification or alarm sound. It stores the request, then
     * asks for external-storage write permission if needed, either after a rationale dialog or
     * directly, using the type as the request code. If permission is already granted it applies
     * the sound now and clears the pending request.
     */
    private void requestWriteStorageAndSet(int type, int trackId)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type becomes the request code, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio294071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                // The pending fields stay set while the dialog or the system prompt is open. The
                // negative, cancel and permission-result paths each reset them.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // The private codes map to RingtoneManager types here: 1 to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value applies nothing but still clears the
        // pending request.
        switch (type)
        {
            case 1:
                setRingtoneFromTrack(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.LOAD", null, this, Audio294071_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog model for a live stream. With real station info the title gains two line
     * breaks and the stream name, and the station block is five lines: online state, current and
     * unique listeners, peak, maximum and bitrate. Without info only the title and description are
     * set. Artist, album and year are always blanked on this path.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // Treats both null and the shared empty() instance as "no station data". The comparison is
        // by reference, against whatever object empty() returns.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title "Radio" with stream name "Jazz FM" gives "Radio", a blank line,
            // then "Jazz FM". An empty stream name leaves just "Radio".
            trackInfoTitle = info.getStreamName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamName() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result path for live-stream fetches. It drops the loader and pending item at once, on the
     * caller's thread, so a cancel arriving later finds nothing to cancel. The dialog switch is
     * then posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler_audio != null)
        {
            handler_audio.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // for it rebuilds it and runs onPrepareDialog again. That prepare step is what
                    // starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // Resets the description scroll for a new result, so only a rotation restore
                    // brings back an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same dialog for the tags that a file or asset lookup read. Tags that
     * could not be read leave artist, album and year blank.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags)
    {
        // Same clearing as the live-stream overload, so onDestroy and the progress dialog's cancel
        // listener no longer see a running task.
        trackInfoLoader = null;
        pendingItem = null;
        if (handler_audio != null)
        {
            handler_audio.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the base color. SHUFFLE keeps the current drawable and
     * tints it with the highlight color. Any other value resets to the base-colored shuffle icon
     * and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = baseColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, reshuffling on
     * SHUFFLE. It then redraws the indicator, persists the mode name under PLAYLIST_MODE and shows
     * an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle off only changes the mode flag. The list is not restored to its
            // original order here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // isIdentical is checked, not sameAs. Equal but separate lists still each get
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.isIdentical(playlist)))
                serviceList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously on the calling thread, so the new mode is on disk
                // before getShuffleMode reads it back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Picks the repeat icon and tint. OFF is the plain icon in the base color, ONE_TRACK the
     * repeat-one icon highlighted, ALL_TRACKS the plain icon highlighted. Unknown values reset to
     * base and return early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = baseColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's list, redraws the icon, persists it
     * under REPEAT_MODE and shows an optional toast. It is called from the repeat button cycle and
     * the options menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, so that listener must switch on `which`. Back or an
     * outside tap does not press a button and goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play or pause. "Playing" counts only when the caller says so and the
     * service is working on this screen's playlist, so audio from another list leaves the play
     * button visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistPlaying();
        // show the right button: play or pause
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the URL is null or empty. Otherwise it checks the
     * file path the cache service maps the URL to. It is called from PlaylistSyncTask's background
     * thread.
     */
    private boolean cachedFileExists(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new. onPrepareDialog uses it to decide whether to start an HTML fetch
     * for a live stream.
     */
    private boolean isNewHtml(String html)
    {
        boolean result = false;

        if ((html != null) && !html.equals(lastBadHtml))
            result = true;
        return result;
    }

    /**
     * Step one of setting a sound on devices that gate system settings. OK opens the system
     * "modify system settings" screen for this package with request code 50, and onActivityResult
     * resumes from there. Cancel or dismiss drops the pending request.
     */
    private void requestWriteSettingsAndSet(int type, int trackId)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                        // The pending type and track stay set through this screen, because
                        // onActivityResult needs them to continue to the storage-permission step.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its place. If the service's list is a
     * different object with different content, the service keeps its own list and nothing is
     * pushed. If the content matches, the service's current track is located in the new list and
     * its player state is copied across before the swap.
     */
    private void syncPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.isDebugEnabled();
                if (!serviceList.isIdentical(newPlaylist))
                {
                    if (!serviceList.sameAs(newPlaylist))
                        return;

                    // The service list's own index is trusted only if it still points at the item
                    // the service reports as current. Otherwise the current item is searched for
                    // in the new list, first as an item and then by URI.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            // For example, the service list says index 3 but its current item now
                            // sits at position 5 of the reloaded list. indexOf returns 5 and the
                            // new list's cursor is set there.
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentTrack.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // A lookup that finds nothing returns -1, fails isValidIndex, and leaves the
                    // new list's cursor as it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for identical, matching or missing service lists. When the service had no
            // list, the new one is pushed without any index or state carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast and only swaps its text, so rapid mode changes replace the visible message
     * instead of queueing several.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the two UI colors and applies them. An action color of -1 means "derive it": the
     * toolbar theme's primary color becomes the highlight. If no toolbar theme attribute exists,
     * the previous highlight (initially the white default) is kept. The base color is the theme's
     * secondary color relative to the highlight, or the highlight itself when there is no toolbar
     * theme.
     */
    private void applyTheme(int action_color)
    {
        if (action_color == -1)
        {
            int index = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (index != 0)
            {
                Context toolbarTheme = ThemeUtils.themedContext(this, index);
                action_color = ThemeUtils.getPrimaryColor(toolbarTheme);
                highlightColor = action_color;
            }
        }
        else
            highlightColor = action_color;

        baseColor = highlightColor;
        int index = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (index != 0)
        {
            Context toolbarTheme = ThemeUtils.themedContext(this, index);
            baseColor = ThemeUtils.getSecondaryColor(toolbarTheme, highlightColor);
        }

        // Highlight goes to play, pause, prev, next, the title and both time labels. Base goes
        // only to the shuffle and repeat indicators, so their highlighted states stand out against
        // it.
        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView text_view;

        text_view = (TextView) findViewById(R.id.track_title);
        if (text_view != null)
            text_view.setTextColor(highlightColor);

        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null)
            text_view.setTextColor(highlightColor);

        ImageView image_view;

        image_view = (ImageView) findViewById(R.id.prev);
        if (image_view != null)
            image_view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        image_view = (ImageView) findViewById(R.id.next);
        if (image_view != null)
            image_view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        image_view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image_view != null)
            image_view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

        image_view = (ImageView) findViewById(R.id.indicator_repeat);
        if (image_view != null)
            image_view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);

        text_view = (TextView) findViewById(R.id.time_total);
        if (text_view != null)
            text_view.setTextColor(highlightColor);
    }

    /**
     * Final step of setting a sound. It checks that external storage is mounted, that a playlist
     * exists, that the index is valid and that the item is not a live stream. A ringtone
     * additionally needs telephony hardware. Only then does it start SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Each failed check shows its own long
     * toast.
     */
    private void setRingtoneFromTrack(int position, int type)
    {
        AudioItem chosenItem;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    chosenItem = playlist.getItem(position);
                else
                    chosenItem = null;

                if (chosenItem != null)
                {
                    if (!chosenItem.source.isLiveStream())
                    {
                        // Notification and alarm sounds skip the phone check, so devices without
                        // telephony can still set them.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", chosenItem);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and caches it. onStop does not clear this cache, unlike titleView
     * and seekBar.
     */
    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * Starts a track by index. It moves the activity list's cursor, gets the row's item from the
     * adapter, pushes the playlist to the service and sends the service's play action with
     * TRACK_INDEX. Nothing is sent when the adapter has no item there or audioService is null.
     */
    private void playTrack(int trackIndex)
    {
        PlaylistAdapter adapter;
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service's now-playing text.
            titleView = null;
            // Reached when audioService is still set but the binding flag was cleared, as after
            // onStop or a disconnect. The same intent is used to rebind, and onServiceConnected
            // then refreshes the seek bar, so this path returns early.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    /**
     * Always yields "audio_event". The "Audio" literal is lower-cased before the suffix is added.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String getSetTypeLabel(int type)
    {
        String result;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Records the text in statusText before touching the view, so the value can be saved even when
     * the title view cannot be found.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first
     * registers an empty expander-built playlist carrying the current shuffle and repeat
     * preferences as the manager's current playlist, then sends EXPAND with the array resource ids
     * and a save-after-expanding flag. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294071_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used in onCreate's local build, so both ways of producing this
        // screen's playlist label it the same.
        expander.id = "Audio294071/playlist_775909_245788_294071";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio294071_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294071_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294071_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294071_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294071_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the RecyclerView. It creates the adapter on first use and
     * swaps the list on later calls. It then scrolls to the row saved by savePlaybackState and, on
     * a pending refresh, may start the first track. It does nothing before onCreate has set
     * trackRecycler.
     */
    private void refreshList()
    {
        if (trackRecycler == null)
            return;
        if (trackRecycler.getAdapter() == null)
        {
            trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294071));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (trackLayoutManager != null)
            {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // On a pending refresh, start the first track if the service is stopped,
        // or paused on another playlist
        if (pendingRefresh && playlist != null && audioService != null)
        {
            // A null service list makes this false, which feeds the paused-on-another-list test
            // below.
            boolean sameAsService = playlist.sameAs(audioService.getPlaylist());

            // For example, a service paused on a different playlist returns true here and track 0
            // of this list starts. Paused on this same list returns false, so the paused track is
            // kept.
            if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
            {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Opens the named, app-private preferences file used for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Because a missing key yields that default, the
     * fallbacks below run only when the preferences object is null. valueOf throws
     * IllegalArgumentException on a stored name that is not a constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf and fallback
     * behaviour as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            String playlistMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Persists the first fully visible row, mapping -1 (none fully visible) to 0, plus the
     * activity list's player state name and current index. It writes nothing at all when there is
     * no layout manager.
     */
    private void savePlaybackState()
    {
        int firstVisible;

        if (trackLayoutManager != null)
        {
            firstVisible = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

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
     * True when the service's playlist has the same content as this screen's, whether or not audio
     * is actually playing. A service paused on this list still returns true. A null service or
     * null local list returns false.
     */
    private boolean isPlaylistPlaying()
    {
        boolean result = false;
        if (audioService != null)
        {
            if (playlist != null)
            {
                if (playlist.sameAs(audioService.getPlaylist()))
                    result = true;
            }
        }
        return result;
    }

    /**
     * Both the timer and the view must exist. The view is forced visible because the last tick may
     * have left it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available. It returns false only when the
     * device reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * If the refresh item exists, it shows the spinner now. Otherwise it remembers the request in
     * progressWhenReady for onCreateOptionsMenu, which covers expansions started during onCreate
     * before the menu is built.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Rewinds the bar and the label to the start, re-finding the bar if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always clears the deferred request, so a spinner stopped before the menu existed will not
     * appear later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        progressWhenReady = false;
    }

    /**
     * Syncs the seek bar with the service. The bar is looked up again on every call, and it is
     * enabled only when the service is on this playlist. It then sets the maximum and position,
     * the two time labels and the title if none is cached, starts the ticker while playing,
     * installs the drag listener and updates the play/pause buttons. Otherwise the bar is
     * disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int position;
                    int totalDuration;
                    String trackTime;
                    String trackTotal;

                    // The seek bar's range is the track duration in the same units getPosition and
                    // seekTo use, so progress values pass straight through to the service.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        // Use the label supplied by the service
                        setTitleText(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    // A position of -1 shows as the start, both on the bar and as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        trackTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        trackTime = "0:00";
                    }
                    setCurrentTimeText(trackTime);

                    totalDuration = audioService.getDuration();
                    // A duration of -1 shows "0:00" for the total time.
                    if (totalDuration != -1)
                        trackTotal = TimeFormatter.format(totalDuration);
                    else
                        trackTotal = "0:00";
                    setTotalTimeText(trackTotal);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags are handled, so the ticker's own setProgress calls do
                        // not cause seeks. The label follows the finger even when the service has
                        // since moved to another list, but a seek is sent only while it is still
                        // on this one.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or on another list, leaving the bar inert and
            // the buttons unchanged.
            seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist, then asks the manager
     * to write it to the shared file. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.action.SAVE", null, this, Audio294071_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILENAME);
        Audio294071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Both icons reflect the persisted preferences, so they stay correct even before a playlist
     * exists.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * A negative index from the adapter is ignored. Otherwise the track starts immediately.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a track. The menu item id is the track index and the group id
     * selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int itemId)
    {
        if (playlist != null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry exists only when the item could be read. A missing item
                // still gets the sound and share entries, under a generic header.
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony hardware, matching the check
            // setRingtoneFromTrack makes later.
            if (showRingtoneItem && hasPhoneService())
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationItem)
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmItem)
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareItem)
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294071_activity_title);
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
        // The list of parent activity class names comes from a string-array resource rather than
        // from code.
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
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen, request code 50. If the grant now exists,
     * it continues with the storage-permission step for the remembered type and track. If not, it
     * drops the pending request. Other codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    requestWriteStorageAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service through start intents.
     * Prev and next go to the service only when it is on this playlist, otherwise they just move
     * the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                int type;

                // Play first gives the service this screen's list, then starts it at the list's
                // current index, or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                if (playlist != null)
                    type = playlist.getCurrentIndex();
                else
                    type = 0;
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", type);
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service is on another list, prev only moves this list's cursor and redraws
            // the rows, so the next play starts from the new position.
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles based on the persisted mode, not the list's field, so the button and the
            // options menu always agree.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Carries out a context-menu action on the track whose index is the item id. An id of -1 and
     * unknown groups go to the superclass. Every listed group returns true, even when its guard
     * blocks any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        int group_id = item.getGroupId();

        switch (group_id)
        {
            case 1:
                if (showRingtoneItem)
                {
                    // Settings-write permission comes first. When it is missing, the
                    // write-settings dialog runs and onActivityResult continues to the storage
                    // step. The same two-step order is used for notification and alarm sounds.
                    if (canWriteSettings())
                        requestWriteStorageAndSet(1, itemId);
                    else
                        requestWriteSettingsAndSet(1, itemId);
                }
                break;

            case 2:
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                        requestWriteStorageAndSet(2, itemId);
                    else
                        requestWriteSettingsAndSet(2, itemId);
                }
                break;

            case 3:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                        requestWriteStorageAndSet(3, itemId);
                    else
                        requestWriteSettingsAndSet(3, itemId);
                }
                break;

            case 4:
                if (showShareItem)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem localItem = playlist.getItem(itemId);
                        if (localItem != null)
                        {
                            String title = formatTrackLabel(localItem);
                            // Falls back to "listening to" the app's name when the formatted label
                            // is empty.
                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppInfo.getName(this, sourceType));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // Setting pendingItem before showDialog is required, because the progress
                        // dialog's onPrepareDialog reads it to choose and start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem item_2 = playlist.getItem(itemId);
                    if (item_2 != null && item_2.isRemote() && !item_2.source.isLiveStream())
                    {
                        // With the cache service bound the download is requested directly.
                        // Otherwise an explicit DOWNLOAD intent starts the service, with AUTOPLAY
                        // set to true here. Group 12 is the same request with false. Live streams
                        // and non-remote items are skipped.
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(item_2.uri, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item_2.uri);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem item_2 = playlist.getItem(itemId);
                    if (item_2 != null && item_2.isRemote() && !item_2.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(item_2.uri, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item_2.uri);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audio_item = playlist.getItem(itemId);
                    if (audio_item != null)
                        cacheService.cancelDownload(audio_item.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, and stop in group 17, act only when the service is on this list and the
                // chosen row is its current track, so long-pressing another row cannot pause
                // unrelated audio.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // restart the track from the beginning
                if (audioService != null && playlist != null)
                {
                    boolean handled_3 = false;
                    // Restarting the current track seeks the player to 0 and resets its saved
                    // cache progress. Any other track only has its cache progress reset, which
                    // needs the cache service. The rows are redrawn only when one of these
                    // happened.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        handled_3 = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        handled_3 = true;
                    }

                    if (handled_3)
                    {
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audio_item = playlist.getItem(itemId);
                    if (audio_item != null)
                    {
                        // Deletes directly through the bound cache service, or with a DELETE
                        // intent that starts the service when it is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audio_item.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audio_item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen and decides where the playlist comes from. It inflates the controls, wires
     * the listeners and the RecyclerView, and restores the dialog and spinner state. Then, unless
     * the manager is already loading or expanding, it requests a load of an expandable playlist or
     * builds a fixed one locally. If the manager is busy, it waits for the broadcast, showing the
     * spinner during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294071_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which tells the stub to leave the inflated layout's own root id in
            // place.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        trackRecycler = (RecyclerView) this.findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        // sourceType is an instance field initialised to -1, so on a new instance this always
        // fills it.
        if (sourceType == -1)
            sourceType = AppInfo.getIndex(this);

        boolean hadPendingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Keys read here must match those written in onSaveInstanceState, including
            // "GettingTrackInfo" and the spelling "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was in progress. The progress dialog is restored
            // by the framework and its onPrepareDialog restarts the fetch from this item.
            if (pendingItem != null)
                hadPendingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        if (!Audio294071_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294071_track_types, R.array.Audio294071_track_files);
            if (playlistExpandable)
            {
                long age = 0;
                needRefreshAction = true;
                // With an info dialog showing or pending, the load is sent with a maximum age of
                // 0. Otherwise it uses one day (86,400,000 ms).
                if (!showingTrackInfo && !hadPendingTrackInfo)
                    age = DefaultPlaylistExpirationDays * 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(age);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294071/playlist_775909_245788_294071";
                // The fixed playlist takes its files, titles, descriptions and types directly from
                // the four parallel resource arrays.
                expander = expander.withResources(this, R.array.Audio294071_track_files, R.array.Audio294071_track_titles, R.array.Audio294071_track_descriptions, R.array.Audio294071_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch during a manager operation, the expandability flags are
            // recomputed. After recreation they were already restored from the Bundle.
            if (savedInstanceState == null)
            {
                boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio294071_track_types, R.array.Audio294071_track_files);
                playlistExpandable = playlistIsExpandable;
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio294071_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llDetails = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, llDetails);

        WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // getRotation is a 0-3 Surface rotation constant.
        Display d = w.getDefaultDisplay();
        if (d != null)
            rotation = d.getRotation();

        // -1 asks applyTheme to derive the highlight from the toolbar theme. onToolbarSwatchReady
        // may apply the colors again later.
        applyTheme(-1);
    }

    /**
     * Creates the two app dialogs. The info dialog's inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children. Closing it by OK or cancel
     * clears showingTrackInfo, which stops later saves from restoring it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, clears the pending item and
                // removes the dialog. When no loader is set, the cancel does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Builds the options menu. Share is pinned to the action bar with its icon, or removed. The
     * refresh item is kept only for expandable playlists, and a spinner request made before the
     * menu existed is replayed now. The superclass is given the inflater and menu through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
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
        // Loads the content ad into the same container onCreate used, for ads that load after
        // creation.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the loader stops a fetch that would otherwise post a dialog for a destroyed
        // activity. Clearing audioService lets the service instance go.
        super.onDestroy();
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles options items. Refresh saves the scroll and player state, then expands the playlist.
     * The repeat items need a playlist and otherwise fall through to the superclass. Share builds
     * its text from the service, the local list or the app name. Stop sends the service's stop
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        String title;
        Intent intent;

        switch (item.getItemId())
        {
            // Always reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                title = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Share text prefers what the service is playing, skipping its no_track
                    // placeholder, and adds the item's URI when shareable. For example, "Song"
                    // plus a shareable URI gives the listening_to text, a space, then the URI.
                    String track_title = audioService.getNowPlayingText();

                    if (track_title != null && track_title.length() > 0 && !track_title.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, track_title);
                    AudioItem item_1 = audioService.getCurrentItem();
                    if (item_1 != null && item_1.hasShareableUrl())
                    {
                        if (title.length() > 0)
                            title = title + " ";
                        title = title + item_1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    title = formatTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppInfo.getName(this, sourceType));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;

            // Both shuffle items apply the mode and then leave handled false, so the item is also
            // offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items return the superclass's answer.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on every pause means the scroll position and player state are stored before any
        // recreation or process death.
        savePlaybackState();
        isRetaining = false;
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it fills the title, using a no-title
     * string when empty, and each section with its heading and divider, hiding a section when its
     * text is empty. For the progress dialog it starts the right fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // After the dialog was closed, or before onCreateDialog inflated its view, the views
            // are left as they are.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View border = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (border != null)
                    border.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (border != null)
                    border.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            border = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (border != null)
                    border.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (border != null)
                    border.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            border = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (border != null)
                    border.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (border != null)
                    border.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            border = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (border != null)
                    border.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (border != null)
                    border.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            border = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (border != null)
                    border.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll is applied after the dialog lays out. Scrolling
                        // before layout would have no content height to scroll within.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (border != null)
                    border.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem localItem = pendingItem;
            if (localItem != null)
            {
                // Live streams get a station-page fetch through HtmlFetchTask when isNewHtml says
                // the URI is not the remembered one. Otherwise the dialog opens at once with empty
                // station data.
                if (localItem.source.isLiveStream())
                {
                    if (isNewHtml(localItem.uri))
                    {
                        pendingItem = localItem;
                        HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo info)
                            {
                                showTrackInfo(localItem, info);
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoLoader = task;
                        // The fetch result arrives through the listener, which calls
                        // showTrackInfo. That method clears the loader and swaps the progress
                        // dialog for the info dialog.
                        task.execute(new String[]{localItem.uri});
                        return;
                    }
                    showTrackInfo(localItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = localItem;
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        showTrackInfo(localItem, info);
                    }
                };
                // Assets are opened from the APK's assets. When the playlist has a non-empty
                // folder it is prefixed, so folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                if (localItem.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoLoader = task;
                    try
                    {
                        String uri = localItem.uri;
                        String expansionFolder = playlist != null ? playlist.folder : null;
                        if (expansionFolder != null && !"".equals(expansionFolder))
                            uri = expansionFolder + "/" + uri;
                        AssetFileDescriptor fd = getAssets().openFd(uri);
                        task.execute(new AssetFileDescriptor[]{fd});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler_audio != null)
                        {
                            handler_audio.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(localItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track goes to StreamMetadataTask with its URI, and its tags return
                // through the TrackInfo overload of showTrackInfo.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                trackInfoLoader = task;
                task.execute(new String[]{localItem.uri});
                return;
            }
            // With no pending item, as after a restore without one, the progress dialog is
            // removed. The removal is posted so it runs after this prepare call returns.
            if (handler_audio != null)
            {
                handler_audio.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes, so the menu
     * opens showing the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenu_item = subMenu.findItem(menuItemId);
                if (submenu_item != null)
                    submenu_item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch (repeatMode)
                {
                    // Listing default with OFF means any unexpected repeat value checks the "off"
                    // entry.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenu_item = subMenu.findItem(menuItemId);
                if (submenu_item != null)
                    submenu_item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer. Request codes 1 to 3 are the pending types set by
     * requestWriteStorageAndSet, and a grant applies the sound to the remembered track. The
     * pending request is cleared afterwards in every case, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty results array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are rechecked on return. EXPANDED status triggers a fresh
        // expansion, SAVED a load with a one-day maximum age, and any other status leaves the list
        // as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus result = Audio294071_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (result == PlaylistStatus.SAVED)
            {
                long age = DefaultPlaylistExpirationDays * 24 * 60 * 60 * 1000L;
                requestPlaylistLoad(age);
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
        // Marks a configuration-change recreation; onPause clears the mark.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog model and flags under the keys onCreate reads. pendingItem is written only
     * when a fetch is pending. The scroll offset is read from the live scroll view only while the
     * info dialog is showing, so otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Connects the screen to its services on each start. It binds the player with the START action
     * unless a bind is done or under way, binds the cache service, registers the three receivers
     * if not yet registered, then syncs the seek bar from whatever state the service already has.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            // Both the bind intent here and the play button's intent send player type 0; the
            // playerType read above is not put into either.
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered only when their field is null. onStop unregisters
        // them and nulls the field, so each start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerAppReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, playlistFilter);
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and drops
     * the cached title view and seek bar so the next lookup finds current views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio294071_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling before unbinding the cache service stops the task's loop at its next
        // isCancelled check, limiting cache calls made after the binding goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleView also makes the next updateSeekBar take its title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Receives the toolbar colors once they are known. A theme color of -1 leaves the controls'
     * background alone. The action color is passed on, where -1 again means "derive from the
     * toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarThemeColor, int action_color)
    {
        if (toolbarThemeColor != -1)
        {
            toolbarColor = toolbarThemeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(action_color);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the superclass inflates during onCreate.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the persisted shuffle and repeat modes, sync it into the service and
     * redraw the list. LOADED also saves the list and refreshes the seek bar and blinking, while
     * EXPANDED stops the spinner. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist service_playlist;
                Playlist loaded_playlist;
                // Whether the service was on the old local list is worked out before `playlist` is
                // replaced. A service with no list counts as a match, and a missing service as
                // none.
                boolean sameAsService = false;

                if (audioService != null)
                {
                    service_playlist = audioService.getPlaylist();
                    if (service_playlist == null)
                        sameAsService = true;
                    else
                        sameAsService = service_playlist.sameAs(playlist);
                }
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

                loaded_playlist = Audio294071_PlaylistManager.getCurrentPlaylist();
                if (loaded_playlist != null)
                {
                    playlist = loaded_playlist;
                    // Modes stored inside the loaded file are overwritten by the preferences, so
                    // the screen's toggles always win.
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // sameAsService can only be true when audioService was non-null at the check
                    // above. The service is handed the new list even if syncPlaylistToService
                    // declined to push it.
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restores the flashing time display when the service is paused on this list.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The local playlist does not exist or is too old
                expandPlaylist();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist service_playlist;
                Playlist expanded_playlist;
                boolean sameAsService = false;

                if (audioService != null)
                {
                    service_playlist = audioService.getPlaylist();
                    if (service_playlist == null)
                        sameAsService = true;
                    else
                        sameAsService = service_playlist.sameAs(playlist);
                }
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();

                expanded_playlist = Audio294071_PlaylistManager.getCurrentPlaylist();
                if (expanded_playlist != null)
                {
                    playlist = expanded_playlist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode = defaultShuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // The local playlist was saved
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio294071.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion stops the spinner, since it is the only
                        // operation that started one; save and load errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies the playback service's broadcasts to the controls. Every broadcast is ignored while
     * the service is working on another playlist, so a different screen's playback never changes
     * this one's title or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // While a track prepares, the pause button shows, blinking stops and the time
                    // returns to "0:00", before the service reports a position.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop keeps the title when it is already empty or shows no_track. Only
                        // a real track title is blanked.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTitleText("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row playing indicators follow the
                // service.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra is taken as position 0.
                    int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. A real text that
                // arrives while the service is stopped blanks the title instead of showing a track
                // that is not playing, unless the current status is already no_track.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            trackTitle = "";
                        }
                    }
                }
                setTitleText(trackTitle);
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player, off the
     * UI thread. It returns a Boolean that is true if any record changed, and onPostExecute
     * redraws the list only in that case. The loop checks isCancelled between tracks, so onStop
     * can cut it short.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        Audio294071 activity;

        @Override
        protected final Object doInBackground(Object[] unused)
        {
            boolean updatedState = false;

            Playlist localPlaylist = activity.playlist;
            AudioService localAudioService = activity.audioService;
            if (localPlaylist != null && activity.cacheService != null)
            {
                String url;
                AudioItem item;

                // Caching being disabled counts as the file being absent, so every downloaded flag
                // is cleared while storage is off.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownload();
                if (localAudioService != null)
                {
                    boolean playlistMatches = localPlaylist.sameAs(localAudioService.getPlaylist());
                    // When the service is on another list, the empty item stands in for the
                    // current track so that no row matches it.
                    AudioItem currentTrack = playlistMatches ? localAudioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = localPlaylist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++)
                    {
                        item = localPlaylist.getItem(index);
                        if (item != null)
                        {
                            url = item.uri;
                            boolean trackMatches = item.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(url))
                            {
                                // Clear the downloaded flag when the cached file is gone
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded loses the flag when the cache is
                                // disabled or its file has gone.
                                if (cacheItem.downloaded && !(storageAvailable && activity.cachedFileExists(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    updatedState = true;
                                }
                                CacheItem.CacheState nowPlayingState = cacheItem.state;
                                // With auto-download on, queued remote non-live tracks have their
                                // downloads requested now. Local files and live streams stay
                                // queued.
                                if (canDownload && nowPlayingState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((nowPlayingState == CacheItem.CacheState.PLAYING || nowPlayingState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !trackMatches))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updatedState = true;
                                }
                            }
                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while it plays, PAUSED when paused. A stopped service leaves
                            // the record as it is.
                            if (playlistMatches && trackMatches)
                            {
                                if (localAudioService.isPlaying())
                                {
                                    if (localAudioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedState = true;
                                }
                                else if (localAudioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updatedState = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked; play states are
                    // left untouched.
                    int playlistSize_1 = localPlaylist.size();
                    for (int index = 0; index < playlistSize_1 && !isCancelled(); index++)
                    {
                        item = localPlaylist.getItem(index);
                        if (item != null)
                        {
                            url = item.uri;
                            if (activity.cacheService.isTracked(url) && activity.cacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.cachedFileExists(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                updatedState = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(updatedState);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean built in doInBackground. A cancelled task skips the
            // redraw even if it changed records.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.trackRecycler != null)
            {
                RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On Android 13 and later, receivers are registered as not exported, so only broadcasts from
     * this app reach them. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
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
