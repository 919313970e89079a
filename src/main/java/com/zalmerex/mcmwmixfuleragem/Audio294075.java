/*
 * Shows a list of audio tracks with playback controls (play, pause, previous, next, seek, shuffle
 * and repeat) and per-track actions: track information, sharing, caching, and setting a track as
 * ringtone, notification or alarm sound. Playback runs in AudioService and caching in
 * AudioCacheService; the activity binds to both in onStart, unbinds in onStop, and learns about
 * changes through broadcast receivers registered and unregistered in those same two callbacks. The
 * playlist is either built directly from resource arrays in onCreate or loaded and expanded by
 * Audio294075_PlaylistManager, which hands the result back through its static current playlist
 * plus a broadcast. The activity keeps its own playlist reference and uses sameAs to check whether
 * the service is playing that list, because the controls only drive the service when it is.
 * Shuffle and repeat modes live in shared preferences and are copied into whichever playlist
 * objects exist.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.Manifest;
import android.app.AlertDialog;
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
 * Acts as the adapter's row-click and context-menu listener and as the click listener for every
 * control button, so row callbacks and button handling all land in this class.
 */
public class Audio294075 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Theme index, -1 until onCreate fills it from AppInfo.getIndex; it only picks the app name
     * used in share text when no track text is available.
     */
    int themeId = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether the title must be
     * blanked when playback stops.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads a saved playlist, whether onRestart reloads or re-expands, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts as soon as both the service and the playlist are available
     * (in onServiceConnected or refreshAdapter), and the flag is then cleared; onCreate resets it
     * to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two are sameAs, so index and state changes are then shared with the player.
     */
    private Playlist playlist;
    private BackgroundTask loadTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Views looked up lazily by their setters and then cached. onStop nulls titleView and seekBar,
     * and playTrackAt also nulls titleView, so the next refresh looks them up again and re-reads
     * the now-playing text.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound request that waits across permission dialogs and the system settings screen: the type
     * (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB tints for the controls. applyThemeColors replaces both from the theme or the toolbar
     * swatch; the active tint marks enabled modes and the inactive tint marks disabled ones.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioCacheService audioCacheService;
    /**
     * True between the cache service connecting and onStop or a disconnect; it keeps onStart from
     * binding the cache service twice.
     */
    private boolean cacheConnected;
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound is set once the connection callback runs, while serviceBindRequested is set as
     * soon as bindService is called. onStart binds only when both are false, so a bind still in
     * flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu entries and the share action. All five start true, and this
     * class only reads them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean timeVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from task
     * callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * refreshMenuItem is the toolbar refresh item whose action view shows progress.
     * startProgressWhenReady remembers a request to animate made before the menu existed.
     * needRefreshAction decides whether the refresh item is kept at all. Both booleans survive
     * recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Fields used by the dialog showing information about a track
    private View trackInfoView;
    /**
     * State of the track-info dialog, saved in onSaveInstanceState and restored in onCreate so the
     * dialog returns with the same text and scroll offset. trackInfoItem is the track whose info
     * is still being fetched and trackInfoTask the running lookup; both are cleared when a result
     * is shown.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written by a runnable posted from the fetch error callback and read by isNewHtml. A stream
     * address equal to it is not fetched again; the dialog is shown with empty stream status
     * instead.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the playback service, used both by onStart and by playTrackAt when it has to
     * bind.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder is expected to be this app's ServiceBinder holding a reference to the
            // service; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Seek bar, times and buttons are redrawn first, now that position and duration can be
            // read from the service.
            refreshPlayerUi();

            // A paused player starts the blinking of the current time, matching the Paused branch
            // of AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // A service with no list, or an empty one, takes this playlist without starting
            // playback. A service already holding a sameAs list keeps its own object, and the
            // activity and adapter switch to that object so the current index and player state
            // stay shared. A service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.sameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A start requested before the connection existed is carried out now.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // The indicators follow the stored modes rather than the service, because the stored
            // modes are what the next toggle reads.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each time it connects, a sync task reconciles the
     * playlist's cache records.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Same binder cast as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheConnected = true;
            // Selects this activity's cache record file before the sync task starts, so isTracked
            // and getItem in that task read this list's entries.
            audioCacheService.switchCache("Audio294075_cache.dat");
            // sync the tracks' cache states with their files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio294075.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            loadTask = null;
        }
    };

    /**
     * Builds the share text for a track. It takes the title, then a bracket listing whichever of
     * artist, album and year are set, joined by ", ", then a space and the uri for remote items.
     * Example: title "Song", artist "Ann", no album, year "1999", remote uri u gives "Song (Ann,
     * 1999) u"; with none of the three set, the bracket is left out. A track without a title uses
     * its uri alone, and a null item gives an empty string. The result is always formatted through
     * the listening_to string.
     */
    private java.lang.String getListeningText(AudioItem item) {

        String nowListeningTo = "";

        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    t = t + " (";
                    if (hasArtist) {
                        t = t + artist;
                        if (hasAlbum) {
                            t = t + ", " + album;
                        }
                        if (hasYear) {
                            t = t + ", " + year;
                        }
                    } else if (hasAlbum) {
                        t = t + album;
                        if (hasYear) {
                            t = t + ", " + year;
                        }
                    } else if (hasYear) {
                        t = t + year;
                    }
                    t = t + ")";
                }
                if (item.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t = t + item.uri;
                }
                nowListeningTo = t;
            } else {
                String filepath = item.uri;
                if (filepath != null && filepath.length() > 0) {
                    nowListeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowListeningTo);
    }

    /**
     * Entry point for setting a sound once writing settings is allowed. The request is stored
     * first because the storage-permission answer arrives later, in onRequestPermissionsResult,
     * keyed by a request code that is the type itself (1, 2 or 3). Without the permission, a
     * rationale dialog appears when the platform asks for one, otherwise the system prompt appears
     * at once. With the permission, the sound is set immediately and the pending request is
     * cleared.
     */
    private void setAudioWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // One listener serves both buttons of showConfirmDialog, so the
                                // button id decides what happens; anything except OK abandons the
                                // request.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio294075.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the request type to the RingtoneManager kind. A type outside 1 to 3 sets
            // nothing but still clears the pending request.
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. It answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the
     * second answer leads to expandPlaylist. The max age is passed through in milliseconds:
     * onCreate and onRestart pass 86400000, which is 24 hours, and onCreate passes 0 while
     * restoring the info dialog or a running lookup.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.LOAD",
                null,
                this,
                Audio294075_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294075_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream, using the status a fetch returned. The lookup
     * fields are cleared at once, but the UI work runs in a posted runnable because this is called
     * from a task callback. The runnable dismisses the progress dialog, builds the title and
     * status text, blanks artist, album and year, and shows dialog 2, whose views onPrepareDialog
     * fills from these fields.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // A non-empty stream name goes below the title after a blank line; for
                        // example, title "Radio" and name "Name" give "Radio", two line breaks,
                        // then "Name".
                        if (shoutcastInfo.getStreamName().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + shoutcastInfo.getStreamName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (an online value of 0 means
                        // offline), current and unique listeners, peak, maximum and bitrate,
                        // separated by the platform line separator.
                        shoutcastText = getString(shoutcastInfo.online == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top; only a recreated one restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same dialog for the tags that a file or asset lookup read. Tags that
     * could not be read leave artist, album and year blank.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
        // Same flow as the stream version: the lookup fields are cleared immediately and the
        // dialog is filled on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;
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
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, saves it,
     * and optionally shows a toast. SHUFFLE reorders the activity's list, and also the service's
     * list unless matches reports it alike to the activity's, so a shared list is not shuffled
     * twice. SEQUENTIAL only changes the mode field. The saved value is what the indicator, the
     * menu check marks and the next toggle read.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.matches(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf in getSavedShuffleMode. commit
                // writes synchronously, so a read right after sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only SEQUENTIAL resets the drawable; SHUFFLE keeps the current drawable and changes only its
     * tint, so the two modes differ by color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, redraws the indicator,
     * saves the enum name under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon with the active tint. ALL_TRACKS shows the plain repeat
     * icon with the active tint. OFF and any other value show the plain icon with the inactive
     * tint. The icon shape therefore marks ONE_TRACK, and the tint separates ALL_TRACKS from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which receives DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE as its id. Dismissing with back or an outside touch calls the cancel
     * listener instead.
     */
    private void showConfirmDialog(String title,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).
                setMessage(title).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. A playing service counts only when its
     * playlist is this activity's (isPlaylistActive); otherwise play is shown even while the
     * service plays another list. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null text other than the one recorded by the last failed fetch; null is
     * never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A named preferences file for shuffle and repeat, separate from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writing system settings is granted on a system screen, not through a runtime prompt. After
     * OK, the settings screen for this package opens with request code 50, and onActivityResult
     * resumes the stored request once canWriteSettings reports true. Any other answer drops the
     * request.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(android.provider.Settings.
                                        ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is given the new text and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the two control tints and applies them. A color of -1 means none was supplied: the
     * active tint then comes from the primary color of the toolbar theme, and stays unchanged if
     * that theme attribute is absent. Any other value is used as given. The inactive tint starts
     * equal to the active one and, when a toolbar theme exists, is replaced by a secondary color
     * derived from it. Transport buttons and the title and time texts get the active tint. Both
     * mode indicators get the inactive tint whatever the saved modes, until the indicator update
     * methods next run.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, resId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, resId), activeColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Validates the request and hands the work to SetRingtoneService. Checks run in this order:
     * external storage mounted, a playlist, a valid index, not a live stream, and, for ringtones
     * only, a phone radio; each failure shows a long toast. The intent carries the item, the
     * playlist's folder and the RingtoneManager type. The type must be one of the three kinds
     * getSoundTypeName handles, because it throws for anything else.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; missing views are ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the given index current and asks the service to play it. The adapter is read only to
     * confirm the position has an item; with no item or no service, only the activity's index
     * moves. The service receives this playlist, the play action and the index, and titleView is
     * dropped so the next refresh re-reads the now-playing text. If the service is not bound yet,
     * the same intent is used to bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the localized name of a RingtoneManager sound type for use in toasts; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * statusText is updated before the view lookup, so it is saved and restored even when the
     * player layout is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. First, a
     * playlist built by the expander, carrying the id, the saved modes and this class name, is
     * placed in the manager's static slot. Then the intent names the four resource arrays and the
     * file to save to afterwards. The refresh animation runs until PlaylistManagerReceiver gets
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status; onStop also stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio294075_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294075/playlist_775909_245788_294075";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio294075_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294075_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294075_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294075_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294075_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294075_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list. On the first call it creates the adapter, with this
     * activity as item and context-menu listener and the row layout; later calls swap the playlist
     * into the existing adapter. The list then scrolls to the row saved by savePlaybackState, or
     * row 0 if none was saved. When pendingRefresh is set and both service and playlist exist, the
     * first track plays if the service is stopped, or paused on a different list; the flag is
     * cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio294075));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            boolean isActive = playlist.sameAs(p);
            if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                playTrackAt(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the activity preferences, with OFF as the default. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback to the
     * playlist, then the service, then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = (playlist != null ? playlist.repeatMode :
                    (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }

        return mode;
    }

    /**
     * Works like getSavedRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = (playlist != null ? playlist.shuffleMode :
                    (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index.
     * The row falls back to 0 when no row is fully visible, for example when one row is taller
     * than the list. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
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

    /**
     * The main test of whether the controls act on the service: true only when both exist and the
     * service's playlist is sameAs this activity's.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 this permission is granted at install time, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE rules it out. The
     * result hides the ringtone menu entry and refuses ringtone requests.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, the progress action view expands now. Otherwise the request is
     * remembered, and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean supportsMenuItem = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            supportsMenuItem = false;
        }
        startProgressWhenReady = supportsMenuItem;
    }

    /**
     * Also drops any remembered request, so a later menu creation does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up on
     * each call because onStop clears it. When the service plays this playlist, the bar is enabled
     * with the duration as its maximum, a position of -1 shows as 0:00, and a playing service
     * starts the once-a-second progressUpdater. Otherwise the bar is disabled. The new change
     * listener seeks the service only for user drags made while this playlist is active, and the
     * time text follows any user drag.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Toggles the visibility of the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the stored visibility and then flips it, so successive ticks alternate
        // hidden and shown. Ticks change nothing until currentTimeView has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The manager reads the playlist from its static slot, so the slot must be set before the SAVE
     * intent is sent. Completion arrives as PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.action.SAVE",
                null, this, Audio294075_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294075_playlist.json");
        Audio294075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track if possible
    private void syncServicePlaylist(Playlist newList) {
        // Hands a freshly loaded list to the service while keeping its place. Both receivers
        // assign the new list to playlist before calling, so the identity test compares the
        // service's list with the new one. If the service holds an unrelated list, nothing
        // changes. Otherwise the current index comes from the service's list, or, if that index is
        // -1 or no longer points at the service's current item, from where that item (then its
        // uri) sits in the new list. Example: the item is stale at 3 and found at 5, so 5 becomes
        // current. The player state is copied last.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.sameAs(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;  // No custom window color
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" parent key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * writing is now allowed and a request is pending, it continues through
     * setAudioWithPermission, which may still ask for storage access; otherwise the request is
     * dropped. The base class always receives the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the playlist to the service and plays its current
     * index (0 without a playlist) with player type 0; pause and stop only send their actions to a
     * bound service. Previous and next go to the service when this playlist is active. Otherwise
     * they only move the activity's current index and redraw the list, or show a toast when there
     * is no playlist. Shuffle toggles based on the saved mode; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each step with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles a track menu choice: the group id names the action and the item id is the track
     * index; -1 and unknown groups go to the base class. Groups 11 and 12 request a download (11
     * with autoplay), 13 cancels it, 16 and 17 pause or stop the track if it is current in the
     * active list, 18 resets its progress to 0, 19 deletes its cached file, 14 and 15 play it, 1
     * to 3 set it as a sound, 4 shares it, and 6 opens the info lookup. Cache work uses the bound
     * cache service, or an intent when none is bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        final int group = item.getGroupId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Stays null unless a branch builds an intent; the share branch starts an activity only
        // when one was built.
        Intent intent = null;
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.source.isLiveStream();
                        trackInfoItem = item2;
                        // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                        // lookup for trackInfoItem, so the field must be set before the dialog is
                        // shown.
                        showDialog(3);
                    }
                }
                return true;
            case 11:
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The last argument is autoplay, which is true only for group 11.
                            audioCacheService.requestDownload(item2.uri, false, group == 11);
                        } else {
                            intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", group == 11);
                            startService(intent);
                        }
                        // A downloadable track in group 11 leaves the switch here, so the
                        // analytics calls at the end run; every other path of these two groups
                        // returns true below.
                        if (group == 11) {
                            break;
                        }
                    }
                }
                return true;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                return true;
            case 16:
            case 17:
                // Acting only on the current track of the active list means a menu opened on
                // another row cannot pause or stop whatever is playing.
                if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(group == 16 ?
                            audioService.getPauseAction() :
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean audioStopped = false;
                    // For the playing track the service seeks to 0 and the cached progress is also
                    // reset when the cache service is bound. Any other track only has its cached
                    // progress reset, which requires the cache service. The list is redrawn only
                    // when something was reset.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        audioStopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        audioStopped = true;
                    }
                    if (audioStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first here; storage permission is checked
                    // afterwards, in setAudioWithPermission.
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String nowListeningTo = getListeningText(item2);
                            if (nowListeningTo.length() == 0) {
                                nowListeningTo = getString(R.string.listening_to,
                                        AppInfo.getName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Sets up the player controls and the list, restores dialog and menu state, and starts getting
     * a playlist. The controls are inflated from a ViewStub, and each button that exists gets this
     * activity as click listener. If the playlist manager is idle, an expandable playlist is
     * loaded from its saved file and a fixed one is built from the resource arrays and bound at
     * once. If the manager is busy, its broadcast will deliver the list, and only the refresh
     * animation is resumed while it expands. Volume keys, the content ad, rotation and tints are
     * set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio294075_activity_title);

        boolean showingDialog = false;

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so findViewById for the control bar still
            // finds it by that id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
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
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Configure RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which lets the RecyclerView skip
        // resizing itself when rows change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getIndex(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            // The key must match exactly the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was running; together with a showing dialog, it
            // makes the playlist load below pass a max age of 0.
            gettingTrackInfo = trackInfoItem != null;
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

        pendingRefresh = false;
        // The manager's state is checked before anything is started, so a load or expansion still
        // running from before recreation is not started a second time.
        if (!Audio294075_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio294075_track_types,
                    R.array.Audio294075_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while a dialog or lookup is being restored; otherwise 86400000 milliseconds,
                // which is 24 hours.
                loadPlaylist(showingDialog || gettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio294075/playlist_775909_245788_294075";
                Playlist.PlaylistExpander withTracks = expander.withResources(this,
                        R.array.Audio294075_track_files,
                        R.array.Audio294075_track_titles,
                        R.array.Audio294075_track_descriptions,
                        R.array.Audio294075_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getSavedShuffleMode();
                withTracks.repeatMode = getSavedRepeatMode();
                withTracks.activityClassName = getClass().getName();
                // A fixed playlist needs no manager round trip, so it is built with the saved
                // modes and bound to the list right away.
                playlist = withTracks.build();

                // Create the adapter that will return a view for each track item
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio294075_track_types,
                        R.array.Audio294075_track_files);
                // On a fresh start during a running load, whether the refresh item appears is
                // computed again from the resources; after recreation the restored value is kept.
                needRefreshAction = playlistExpandable;
            }
            if (Audio294075_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume buttons to set music volume by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; the rotation is recorded only when a default
        // display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    // Creates the track information dialog and the dialog shown while it is being retrieved
    @Override
    protected Dialog onCreateDialog(int id) {

        // Creates the managed dialogs. Dialog 3 is an indeterminate progress dialog: cancelling it
        // cancels the running lookup, forgets the item and removes the dialog, so it is rebuilt
        // fresh next time. Dialog 2 is the info dialog: its view is inflated on every creation and
        // kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK or cancel clears
        // showingTrackInfo, so the dialog is not restored after recreation.
        Dialog dialog = null;

        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu. When enabled, share is always shown in the toolbar with its icon;
     * otherwise it is removed. Refresh is kept only when needRefreshAction is set, and a progress
     * request made before the menu existed is carried out now. The base class's three-argument
     * overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track lookup and drops the service reference; both service connections
     * were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The shuffle items do their work but stay unprocessed, so the base class also receives them;
     * the repeat items count as handled only when a playlist exists. Refresh saves the list
     * position before expanding again. Share prefers the service's now-playing text, skipping the
     * no_track placeholder and appending the uri for remote tracks. It then falls back to the
     * activity's current track, and finally to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share: {
                String nowListeningTo = "";
                // The service's text is used whenever it has a track, even when that track belongs
                // to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 &&
                            !t.equals(getString(R.string.no_track))) {
                        nowListeningTo = getString(R.string.listening_to, t);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowListeningTo.length() > 0) {
                            nowListeningTo += " ";
                        }
                        nowListeningTo = nowListeningTo + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowListeningTo = getListeningText(item2);
                }
                if (nowListeningTo.length() == 0) {
                    nowListeningTo = getString(R.string.listening_to,
                            AppInfo.getName(this, themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                startActivity(intent);
                processed = true;
                break;
            }
        }

        if (!processed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Saves the list position and player state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    // Used to display the track information text or error message
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs before they show. In the info dialog, each section (artist,
        // album, year, stream status, description) has a heading, a line and a text, and an empty
        // value hides all three. For the progress dialog, the lookup for trackInfoItem starts
        // here. A live stream whose address is new gets a status fetch, while one that failed last
        // time shows the dialog at once with empty status. An asset's tags are read from its file
        // descriptor, and any other track's metadata from its uri. Results and failures reach the
        // UI through posted runnables.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the description
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item2 = trackInfoItem;
                if (item2 != null) {
                    if (item2.source.isLiveStream()) {
                        // The item stays in trackInfoItem while the fetch runs, so a recreation
                        // during the fetch saves it.
                        if (isNewHtml(item2.uri)) {
                            trackInfoItem = item2;
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                                volatile AudioItem item3;

                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item2, info);
                                }

                                @Override
                                public void onError(final String html, int code) {
                                    // Gets the address whose status page could not be fetched;
                                    // onResult(null) follows and shows the dialog.
                                    trackInfoItem = null;
                                    trackInfoTask = null;

                                    // The field carries the track into the runnable posted below.
                                    item3 = item2;
                                    if (html != null) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Dismisses the progress dialog and fills the info
                                                    // fields from the track's own data, with an empty
                                                    // title and status. The failing html is recorded for
                                                    // isNewHtml. Only the error text being non-null
                                                    // leads here.
                                                    removeDialog(3);
                                                    trackInfoTitle = "";
                                                    trackInfoArtist = item3.artist;
                                                    trackInfoAlbum = item3.album;
                                                    trackInfoYear = item3.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item3.description;
                                                    lastBadHtml = html;
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                            // The task is stored before it executes, so cancelling the progress
                            // dialog can stop it.
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[] {item2.uri});
                        } else {
                            showTrackInfo(item2, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item2;
                        TrackInfoCallback downloadListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item2, info);
                            }
                        };
                        if (item2.isAsset()) {
                            AssetInfoTask audioTask = new AssetInfoTask(downloadListener);
                            trackInfoTask = audioTask;
                            try {
                                String pathname = item2.uri;
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set; a playlist still loading (null) gives no folder.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    pathname = audioFolder + "/" + pathname;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // catch clears the lookup and shows a toast instead of the dialog.
                                AssetFileDescriptor afd = getAssets().openFd(pathname);
                                audioTask.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio294075.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(downloadListener);
                            trackInfoTask = streamMetadataTask;
                            // Non-asset, non-live tracks are read from their uri by a metadata
                            // task, which reports through the same callback as the asset path.
                            streamMetadataTask.execute(new String[] {item2.uri});
                        }
                    }
                } else {
                    // No selected item: the progress dialog is removed and an error toast replaces
                    // it.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio294075.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the menu entries that match the saved modes every time the menu opens, so they stay
     * in step with changes made through the indicator buttons; the repeat entry defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem(getSavedShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types used by setAudioWithPermission. A grant sets the sound
     * for the stored track index. An empty result array, as delivered when the request is
     * interrupted, or a denial sets nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity returns from stopped, an expandable playlist is refreshed: an EXPANDED
     * status expands again, and a SAVED status reloads the file with a 24-hour max age. Other
     * statuses do nothing. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio294075_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and title state for onCreate to restore. The scroll offset is read from
     * the view only while the info dialog is showing; otherwise the key is absent and onCreate
     * uses 0. The lookup item is saved only while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player with the START action and player type 0, unless it is bound or already
     * binding. Also binds to the cache service and registers the three receivers, each only if not
     * already registered; onStop undoes all of this. The player type preference is read again on
     * each start. The final refresh uses whatever service reference the activity still holds.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Covers every broadcast AudioServiceReceiver handles; an action missing from this
            // filter would never reach the receiver.
            IntentFilter iif = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            iif.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, iif);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iif = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            iif.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, iif);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iif = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iif.addAction("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.ERROR");
            iif.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, iif);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views. Clearing serviceBindRequested lets the next onStart bind again. The refresh
     * animation is stopped because PLAYLIST_EXPANDED cannot arrive while the receiver is
     * unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio294075_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, and the control bar background is left as it is. The
     * returned color becomes the active tint, where -1 again means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int returnedColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(returnedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class asks for the layout; audio_main supplies the recycler, the ad layout and the
     * control stub that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Redraws the position once a second while the service plays. It reschedules itself only while
     * playing, and stops once seekBar is null (cleared in onStop) or the service is gone, until
     * refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // 1 second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles each track's cache record with the files on disk and with the player, off the
     * main thread. activity must be set before execute, as the cache connection does. The result
     * is a Boolean that is true when any record changed, which makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio294075 activity;

        /**
         * For each tracked track, a record marked downloaded is unmarked unless caching is enabled
         * and its file exists. With a service present, queued tracks are downloaded when
         * auto-download is on and the track is downloadable and not live. Otherwise, a PLAYING or
         * STREAMING record that is not the service's current item is set to STOPPED, and the
         * current item gets STREAMING, PLAYING or PAUSED from the service. Without a service only
         * the downloaded check runs. Example: if track 2's file is gone, it is unmarked and the
         * result is true.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean needUiUpdate = false;
            // The playlist and audio service are read once, so the main thread replacing either
            // during the loop does not affect it.
            if (playlist != null && activity.audioCacheService != null) {
                boolean removeOldFiles = CacheSettings.isCacheEnabled();
                boolean downloadNewFiles = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean serviceActive = playlist.sameAs(audioService.getPlaylist());
                    // An inactive list compares against an empty item, and serviceActive is false,
                    // so no track receives a live state.
                    AudioItem serviceItem = (serviceActive ?
                            audioService.getCurrentItem() :
                            AudioItem.empty());
                    int count = playlist.size();
                    needUiUpdate = false;
                    for (int index = 0; index < count; index++) {
                        boolean isFileForServiceItem;
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;
                            isFileForServiceItem = playlistItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean doDelete = false;
                                    if (removeOldFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (filename != null && filename.length() > 0) {
                                                doDelete = new File(activity.audioCacheService.getFilePath(filename)).exists();
                                            }
                                        }
                                    }
                                    if (!doDelete) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        needUiUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadNewFiles && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(playlistItem.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!serviceActive || !isFileForServiceItem) {
                                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                            needUiUpdate = true;
                                        }
                                    }
                                }
                            }
                            if (serviceActive && isFileForServiceItem) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(filename, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    needUiUpdate = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    needUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // activity.audioService is null
                    int i = playlist.size();
                    needUiUpdate = false;
                    for (int index = 0; index < i; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String filename = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean doDelete = false;
                                    if (removeOldFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (filename != null && filename.length() > 0) {
                                                doDelete = new File(activity.audioCacheService.getFilePath(filename)).exists();
                                            }
                                        }
                                    }
                                    if (!doDelete) {
                                        activity.audioCacheService.setDownloaded(filename, false);
                                        needUiUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(needUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean)obj;
            if (!isCancelled() && bool) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Accepts any intent and does nothing with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while this activity's playlist is the
     * service's; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * STATE_CHANGED carries the state name, and valueOf throws for a missing or unknown one.
         * Stopped resets the bar and time, stops blinking and blanks a real title; Preparing shows
         * the now-playing text and the pause button; Playing does a full refresh; Paused shows
         * play and starts blinking the time. The list is redrawn after every state change.
         * POSITION_CHANGED moves a known bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
         * shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");  //clear player status
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // When the service is already stopped and a real title is showing, a late text
                    // blanks the title, matching what the Stopped state did.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the manager's static
     * current playlist, apply the saved modes, sync it into the service, rebind the adapter and
     * redraw the indicators. LOADED also saves the list and refreshes the controls and blinking;
     * EXPANDED stops the refresh animation even when no list arrived. NOT_LOADED starts an
     * expansion, and among the errors only ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or was following the old one; such a service is given the new list
                // explicitly below.
                boolean serviceActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio294075_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    savePlaylist();
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceActive = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newList = Audio294075_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (serviceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294075.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone results; neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * From Android 13 (API 33), a receiver registered at runtime must state whether other apps may
     * reach it. NOT_EXPORTED limits these receivers to broadcasts from this app and the system,
     * and older releases use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
