/*
 * Shows an audio playlist as a list, drives playback through a bound AudioService, and offers
 * per-track actions such as track info, sharing, downloads and setting a track as ringtone,
 * notification or alarm sound. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by the Audio307843_PlaylistManager service, whose results
 * arrive as broadcasts in PlaylistManagerReceiver. Playback state comes back from the service as
 * broadcasts to AudioServiceReceiver and through polling in progressRunnable, and the controls
 * follow it only while the service holds the same playlist as the screen. Services are bound and
 * receivers registered in onStart and released in onStop, so the two must stay paired. Dialog
 * content, refresh progress and pending permission requests live in fields and are carried across
 * recreation through the saved-instance Bundle.
 */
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

public class Audio307843 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker held statically for every instance of this screen; isParentReachable delegates
     * to it with this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Lower-cases the type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    static private boolean initialized = true;

    /**
     * Builds the share text for one item, always formatted through the listening_to string. With a
     * title, the details follow in parentheses in artist, album, year order, separated by commas,
     * and a shareable URL is appended after a space; for example title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)". Without a title the item's uri is used alone, and
     * a null item formats an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String strItemTitle = item.title;
            if (strItemTitle != null && strItemTitle.length() > 0) {
                String strArtist = item.artist;
                String strAlbum = item.album;
                String strYear = item.year;
                boolean hasArtist = strArtist != null && strArtist.length() > 0;
                boolean hasAlbum = strAlbum != null && strAlbum.length() > 0;
                boolean hasYear = strYear != null && strYear.length() > 0;
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                nowPlayingText = strItemTitle;
                // Parentheses are added only when at least one detail is present, so a bare title
                // never gets an empty pair.
                if (hasDetails) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += strArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + strAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + strYear;
                        }
                    } else {
                        // With no artist, the album leads and the year follows after a comma; with
                        // neither, the year alone fills the parentheses.
                        if (hasAlbum) {
                            nowPlayingText += strAlbum;
                            if (hasYear) {
                                nowPlayingText += ", " + strYear;
                            }
                        } else if (hasYear) {
                            nowPlayingText += strYear;
                        }
                    }
                    nowPlayingText += ")";
                }
                // The URL is added only when the item reports it as shareable; the space keeps it
                // apart from the title and details.
                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Untitled items fall back to their uri, left out if empty; no details or URL are
                // appended in this branch.
                String strFilename = item.uri;
                if (strFilename != null && strFilename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks for runtime permission to write to external storage and sets the sound
     * right away if the permission is already granted.
     */
    private void requestStoragePermission(int type, int index) {
        // The pending pair is read back later by the dialog listeners, onRequestPermissionsResult
        // and onActivityResult; -1 in either means nothing is pending.
        pendingType = type;
        pendingPosition = index;
        // When the permission is missing, the request code handed to requestPermissions is the
        // menu group itself (1 ringtone, 2 notification, 3 alarm), which is how
        // onRequestPermissionsResult knows which sound type to set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the platform says a rationale should be shown, the explanation dialog comes first
            // and the system request is made only from its OK button; Cancel, any other button or
            // cancelling the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio307843.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted, so the sound is set at once. The pair was stored just above, so
            // pendingPosition equals index here; for example type 3 with index 5 sets track 5 as
            // the alarm sound, and the pair then goes back to -1.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file; the answer
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     * Callers pass 86400000 ms, which is 24 hours, or 0.
     */
    private void loadPlaylistFromService(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.LOAD", null, Audio307843.this, Audio307843_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio307843_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Content of the track info dialog, held in fields so onPrepareDialog can fill the view and
     * onSaveInstanceState can carry it across recreation; trackInfoScrollY restores the dialog's
     * scroll offset.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; non-null means a fetch
     * is in flight, and it is saved so onCreate can tell a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask backgroundTask;
    /**
     * Uri of the last live stream whose page fetch gave no usable result; a later info request for
     * that same uri skips the fetch. Declared volatile, so a write made on another thread is seen
     * by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Fills the dialog fields for a live stream and shows the info dialog. The work is posted to
     * the handler created with the activity, so the dialog calls run on the UI thread whatever
     * thread delivered the result. With stream data the title gains the stream name after a blank
     * line and a five-line status block is built; with null or the empty marker only title and
     * description appear.
     */
    private void showTrackInfo(final AudioItem drillDownItem, final ShoutcastInfo shoutcast) {
        // Cleared first because the fetch is over: the cancel listener and onDestroy must not
        // cancel it, and onSaveInstanceState must not record it as pending.
        backgroundTask = null;
        trackInfoItem = null;
        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                public void run() {
                    final Audio307843 activity = Audio307843.this;
                    // removeDialog dismisses the progress dialog and drops its cached instance, so
                    // the next request builds a fresh one.
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    String trackInfoShoutcast = "";
                    // null and the value empty() returns are treated alike; the second test
                    // compares references.
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        activity.trackInfoTitle = drillDownItem.title;
                    } else {
                        String lineEnd = System.getProperty("line.separator");
                        if (shoutcast.getStreamName().length() > 0) {
                            activity.trackInfoTitle = drillDownItem.title + lineEnd + lineEnd + shoutcast.getStreamName();
                        } else {
                            activity.trackInfoTitle = drillDownItem.title;
                        }
                        // online is a number here: 0 selects the offline text and any other value
                        // the online text.
                        String statusText = getString(shoutcast.online
                                == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        String currentListenersText = getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, shoutcast.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, shoutcast.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, shoutcast.bitrate);
                        // The status lines are joined with the platform line separator: status,
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = statusText + lineEnd + currentListenersText + lineEnd +
                                peakListenersText + lineEnd + maxListenersText + lineEnd + bitrateText;
                    }
                    activity.trackInfoShoutcast = trackInfoShoutcast;
                    // Streams carry no file tags, so artist, album and year are cleared and their
                    // sections are hidden by onPrepareDialog.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = drillDownItem.description;
                    // Reset so a newly opened dialog starts at the top rather than at the previous
                    // dialog's scroll.
                    activity.trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog returns early while the flag
                    // is false.
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(drillDownItem.uri);
                }
            });
        }
    }

    /**
     * The same dialog for the tags that a file or asset lookup read. Tags that
     * could not be read leave artist, album and year blank.
     */
    private void showTrackInfo(final AudioItem drillDownItem, final TrackInfo tags) {
        // Same bookkeeping as the stream overload: the finished task and pending item are cleared
        // before the result is shown.
        backgroundTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = drillDownItem.title;
                    trackInfoShoutcast = "";
                    // A null tag result still opens the dialog, with only title and description
                    // filled.
                    trackInfoArtist = (tags != null) ? tags.artist : "";
                    trackInfoAlbum = (tags != null) ? tags.album : "";
                    trackInfoYear = (tags != null) ? tags.year : "";
                    trackInfoDescription = drillDownItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * -1 until onCreate looks it up with AppInfo.getIndex; the index is then passed to
     * AppInfo.getName for the fallback share text.
     */
    int colorIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in serviceConnection and cleared in onDestroy; most actions check it for
     * null because it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private int toolbarColor;
    private View trackInfoView;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private String statusText;

    private MenuItem refreshItem;

    /**
     * True when the track resources need the manager service to load or expand them; it decides
     * whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both list and service are ready, in
     * serviceConnection or updateAdapter.
     */
    private boolean pendingStart;
    /**
     * True while the info dialog is meant to be open; its OK button and its cancel listener clear
     * it.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Set when refresh progress was requested before the menu held the refresh action;
     * onCreateOptionsMenu starts the progress then.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Menu group and track position of a sound request waiting for a permission; -1 means none.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding stays true from bindService until onStop, so onStart does not bind again
     * while a connection is still pending.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Ids for the showDialog mechanism: 2 is the info dialog, 3 the progress dialog whose
     * preparation starts the fetch.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when url is non-null and not the uri whose last fetch failed; a null url counts as not
     * different, so its fetch is skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean isDifferent = (url != null && !url.equals(lastBadHtml));
        return isDifferent;
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track that is
     * playing. If the service's list fails isIdentical against the screen's and sameAs against the
     * new one, the service keeps its own list. Otherwise the playing position carries over: the
     * service's index is reused while it still points at its current item, else that item is
     * looked up in the new list by item, then by uri; a track playing at index 4 found at index 2
     * becomes current index 2.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // -1 or an index whose item differs from what the service is playing means the
                    // cursor is out of step, so the position is searched for instead.
                    int playerPosition = servicePlaylist.getCurrentIndex();
                    if (playerPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playerPosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackFromPlayer = audioService.getCurrentItem();
                        if (currentTrackFromPlayer != null) {
                            playerPosition = newPlaylist.indexOf(currentTrackFromPlayer);
                            if (playerPosition == -1) {
                                playerPosition = newPlaylist.indexOf(currentTrackFromPlayer.uri);
                            }
                        } else {
                            playerPosition = -1;
                        }
                    }
                    // A position not found (-1) leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(playerPosition)) {
                        newPlaylist.setCurrentIndex(playerPosition);
                    }
                }
                // The player state is copied even when the lists are identical, so savePosition
                // later stores the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list yet, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the controls, restores saved state, then picks the playlist source. Non-expandable
     * lists are built here from resources and shown at once; expandable ones are requested from
     * the manager service. If that service is already loading or expanding, the activity only
     * waits for its broadcast and shows the spinner during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio307843_activity_title);
        // Inflated with NO_ID so the inflated layout keeps its own id; if inflation yields nothing
        // the placeholder is hidden.
        ViewStub bottomControlsContainer = (ViewStub)findViewById(R.id.music_controls);
        if (bottomControlsContainer != null) {
            bottomControlsContainer.setLayoutResource(R.layout.music_controls);
            bottomControlsContainer.setInflatedId(View.NO_ID);
            View inflatedView = bottomControlsContainer.inflate();
            if (inflatedView == null) {
                bottomControlsContainer.setVisibility(View.GONE);
            }
        }
        // Looked up only when not already cached, since updatePlayPauseButtons fills the same
        // fields.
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
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its items, so setHasFixedSize lets the
        // RecyclerView skip resizing itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorIndex == -1) {
            colorIndex = AppInfo.getIndex(this);
        }
        boolean needAssetInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running when the activity was destroyed;
            // needAssetInfo then switches the load below to a maximum age of 0.
            if (trackInfoItem != null) {
                needAssetInfo = true;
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
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingStart = false;
        // When the manager service is idle the list is requested now; otherwise a load or
        // expansion is already running and its broadcast will deliver the list.
        if (!Audio307843_PlaylistManager.isLoadingOrExpanding(Audio307843.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio307843_track_types, R.array.Audio307843_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the info dialog open or a fetch pending, 0 is
                // passed instead.
                boolean expandAsNeeded = !(showingTrackInfo || needAssetInfo);
                long maxAge = expandAsNeeded ? 86400000L : 0;
                loadPlaylistFromService(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio307843.this);
                expander.id = "Audio307843/playlist_775909_245788_307843";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(Audio307843.this,
                        R.array.Audio307843_track_files, R.array.Audio307843_track_titles,
                        R.array.Audio307843_track_descriptions, R.array.Audio307843_track_types);
                tracksExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                playlist = tracksExpander.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start works out expandability here; a recreated activity restored both
            // flags from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio307843_track_types, R.array.Audio307843_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion started earlier is shown as running; if the menu isn't built yet the
            // start is deferred through startProgressWhenActionReady.
            if (Audio307843_PlaylistManager.isExpanding(Audio307843.this)) {
                beginRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no palette color yet, so the controls take their tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services and registers the three receivers; each step is guarded by its field so
     * a repeated onStart doesn't bind or register twice, and onStop releases each one.
     * updateProgressUi runs now even if the service isn't bound yet; serviceConnection calls it
     * again on connect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; playback state then reaches the
            // screen through the receivers registered below.
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // The five actions the audio service broadcasts, each matched with the DEFAULT
            // category.
            IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Created as inner instances of this activity so they can read and update its fields.
            setRingtoneReceiver = Audio307843.this.new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = Audio307843.this.new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateProgressUi();
    }

    /**
     * Runs when the activity comes back from stopped. For expandable lists, an EXPANDED status
     * runs the expansion again and SAVED reloads the saved file with a 24 hour age limit; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio307843_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(86400000L);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services and unregisters the receivers. Each flag and
     * field is reset so the next onStart binds and registers afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio307843_PlaylistManager.isSavingOrExpanding(Audio307843.this)) {
                savePlaylistToFile();
            }
        }
        // Cancelling lets the loop in CacheSyncTask stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so setTitleText and updateProgressUi look the views up again; a null seekBar
        // also stops progressRunnable and the position broadcasts from moving it.
        titleView = null;
        seekBar = null;
        // Collapses the spinner and drops any deferred start.
        endRefreshProgress();
    }

    /**
     * Stores the list scroll and the cursor on every pause so updateAdapter can restore the
     * scroll; retainingInstance is cleared and set again by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes everything onCreate reads back. The dialog scroll is taken from the live dialog view,
     * so it is stored only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stored only while a fetch is running; its presence tells onCreate that the fetch was
        // interrupted.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                state.putInt("TrackInfoScrollY", scrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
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
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the menu and then adjusts it: share is forced onto the bar with its icon or
     * removed, and refresh is kept only when needRefreshAction is set. The refresh item is stored
     * so beginRefreshProgress and endRefreshProgress can expand and collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress start requested before the menu existed is carried out now.
            if (startProgressWhenActionReady) {
                beginRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean consumed = super.onCreateOptionsMenu(inflater, menu, false);
        return consumed;
    }

    /**
     * Shuffling tints the button with activeColor; any other mode falls to the SEQUENTIAL case,
     * which restores the default icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and the service's list, updates the button,
     * stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the message when
     * non-empty. When the service's list matches the screen's by sameAs, only the screen's list is
     * reshuffled; a different service list is shuffled itself.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (playlist != null) {
                    samePlaylist = servicePlaylist.sameAs(playlist);
                }
                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so a getShuffleMode call right after reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in activeColor; OFF
     * and any other mode show the repeat icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: pushes the mode to the service and the screen's
     * list, updates the button, stores it under REPEAT_MODE and shows a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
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
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers cancelling the dialog, as with the back key, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens: shuffle on or
     * off, and repeat off, single or all, with off chosen for any mode not listed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int currentItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleSubMenu.findItem(currentItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = repeatSubMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        boolean consumed = super.onPrepareOptionsMenu(menu);
        return consumed;
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need the service; prev and
     * next send service actions only while it plays this list, and otherwise move the screen's own
     * cursor and redraw. Shuffle toggles between its two modes, and repeat cycles from OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands the screen's list to the service first, so it switches the service to
            // this playlist; the track index is the list's current index, or 0 without a list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null)
                index = playlist.getCurrentIndex();
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // isPlayingPlaylist also guarantees audioService is non-null before it is used here.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio307843_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * True unless a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager counts
     * as a phone. It gates the ringtone menu entry and ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service is bound and its list matches the screen's by sameAs; receivers and
     * progress UI ignore the service otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the item exists only the
     * flag is set, and onCreateOptionsMenu starts it.
     */
    private void beginRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenActionReady = false;
        } else {
            // The refresh action isn't available yet; start once the menu is created.
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The flag is cleared as well, so a later menu build doesn't start a progress that already
     * ended.
     */
    private void endRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Handles the options items; anything left with handled false goes to the base class, whose
     * result is returned. The shuffle entries set their mode but leave handled false, so they
     * reach the base class too, and the repeat entries count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The scroll position is saved before the list is rebuilt by expansion.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus its current item's shareable URL; without a service track it
                // uses the screen's current item, and as a last resort the app's name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem servicePlayerItem = audioService.getCurrentItem();
                    if (servicePlayerItem != null && servicePlayerItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += servicePlayerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the stored fields into the view,
     * showing each section's heading, line and text only when its text is non-empty. For the
     * progress dialog it starts the fetch for trackInfoItem, which ends in one of the
     * showTrackInfo overloads that remove this dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == ID_DIALOG_TRACK_INFO) {
            // Returns unless the dialog is wanted and onCreateDialog has inflated its view.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            TextView label;
            label = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (label != null) {
                String titleText;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText = trackInfoTitle;
                } else {
                    // An empty title is shown as the track_has_no_title string.
                    titleText = getString(R.string.track_has_no_title);
                }
                label.setText(titleText);
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is applied in a posted runnable so it happens after the
                    // view has measured the new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            // With no pending item there is nothing to fetch, so only the progress dialog is
            // removed.
            final AudioItem drillDownItem = trackInfoItem;
            if (drillDownItem != null) {
                // Live streams have their page fetched by HtmlFetchTask unless the same uri failed
                // last time; a null or empty result records the uri in lastBadHtml, so the next
                // request for it goes straight to the dialog with no stream section.
                if (drillDownItem.source.isLiveStream()) {
                    if (isDifferentFromLastBad(drillDownItem.uri)) {
                        trackInfoItem = drillDownItem;
                        HtmlFetchTask.ResultListener callback = new HtmlFetchTask.ResultListener() {
                            public void onResult(final ShoutcastInfo shoutcast) {
                                if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                                    lastBadHtml = drillDownItem.uri;
                                }
                                showTrackInfo(drillDownItem, shoutcast);
                            }
                        };
                        backgroundTask = new HtmlFetchTask(callback);
                        backgroundTask.execute(new String[] {drillDownItem.uri});
                    } else {
                        showTrackInfo(drillDownItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = drillDownItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(drillDownItem, info);
                        }
                    };
                    // Assets are opened under the playlist's folder when it has one; folder
                    // "audio" with uri "a.mp3" opens "audio/a.mp3", and the descriptor goes to
                    // AssetInfoTask.
                    if (drillDownItem.isAsset()) {
                        backgroundTask = new AssetInfoTask(callback);
                        try {
                            AssetFileDescriptor descriptor = null;
                            String filename = drillDownItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetPathname = filename;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPathname = assetFolder + "/" + filename;
                            }
                            descriptor = getAssets().openFd(assetPathname);
                            backgroundTask.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            backgroundTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(drillDownItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read by StreamMetadataTask from their uri.
                        backgroundTask = new StreamMetadataTask(callback);
                        backgroundTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else {
                Handler h = handler;
                if (h != null) {
                    h.post(new Runnable() {
                        public void run() {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates each dialog once per removeDialog cycle. The info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children, and both OK and cancel clear
     * showingTrackInfo. The progress dialog is indeterminate and, when cancelled, stops the fetch
     * and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == ID_DIALOG_TRACK_INFO) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
        } else if (id == ID_DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Acts only while a task is still set; the showTrackInfo overloads clear it once a
            // result arrives.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (backgroundTask != null) {
                        backgroundTask.cancel(true);
                        backgroundTask = null;
                        trackInfoItem = null;
                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Shows pause while playing and play otherwise, counting as playing only when the service
     * plays this screen's list.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        bPlaying = bPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (bPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (bPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * callers must pass one of the three.
     */
    private String getSoundLabel(int ringtoneType) {
        int idLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                idLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                idLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                idLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(idLabel);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, toasting the reason on the first failure. The work is sent to
     * SetRingtoneService with the item, the list's folder and the type.
     */
    private void setSound(int index, int ringtoneType) {
        String externalStorage = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorage)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones also need telephony; notification and alarm sounds are sent
                // regardless.
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent svc = new Intent(Audio307843.this, SetRingtoneService.class);
                    svc.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                    svc.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(svc);
                } else {
                    Toast.makeText(Audio307843.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Below API 23 (M) there is no runtime check, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First stage of a two-stage grant: after the user agrees, the system screen for modifying
     * settings opens for this package. Its result arrives in onActivityResult with request code
     * 50, which continues with the storage permission once writing is allowed.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingPosition = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                                startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION_RESULT);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups used by requestStoragePermission, mapping to
     * ringtone, notification and alarm. The sound is set only when the first result is a grant; an
     * empty result array, as an interrupted request gives, sets nothing. Other codes go to the
     * base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * On return from the write settings screen, a request still pending continues with the storage
     * permission if writing is now allowed, and is dropped otherwise. Every result also goes to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION_RESULT) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses a single Toast, so quick mode changes replace the shown text instead of queueing new
     * toasts.
     */
    private void showToast(String message) {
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

    /**
     * Request code for the write settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION_RESULT = 50;

    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Sets activeColor from baseColor, or from the toolbar theme's primary color when baseColor is
     * -1, keeping the old value if the theme attribute is absent. inactiveColor is derived from
     * the theme's secondary color. Transport buttons and the time and title texts take
     * activeColor, shuffle and repeat take inactiveColor until the indicator updates retint them
     * by mode.
     */
    private void applyToolbarColors(int baseColor) {
        if (baseColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            activeColor = baseColor;
        }
        inactiveColor = activeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeId), activeColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color always goes to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Phase of the elapsed-time blink; flips on each tick of blinkTimer.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Empty and without a super call, so the base class's handling of this callback is skipped for
     * this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF when unset, and valueOf throws if the
     * stored text is not a constant name. The list, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A fixed-name preferences file for shuffle and repeat, separate from the per-activity file
     * getPreferences returns, which holds the scroll and cursor.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Receives manager service results. LOADED and EXPANDED both take the manager's current list,
     * reapply the stored modes, sync it with the service and redraw; only LOADED then saves the
     * file, since expandPlaylist asks the manager to save after expanding. NOT_LOADED falls back
     * to expansion from resources, and of the errors only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the playlist field is replaced, because afterwards sameAs would
                // compare against the new list.
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Read before the swap, so the new list takes the stored choices rather than
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio307843_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    // playing is true when the service had no list or one matching the old list;
                    // then the service is switched to the new list object.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateProgressUi();
                    // If the service is paused on this list, the blinking elapsed time is started
                    // again.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) { blinkTimer.start(); }
                    }
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio307843_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist even when the manager returned no
                // list.
                endRefreshProgress();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status text that is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefreshProgress();
                            break;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's list. State changes reset or resume the seek bar, time, buttons and blink, then
     * redraw the list; position changes move the seek bar, text changes update the title, and
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                final String strState = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // Stopped resets progress to 0:00, shows play, and blanks a title other than
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Paused keeps the position and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) { blinkTimer.start(); }
                        break;
                    // Playing restarts the once-a-second polling through updateProgressUi.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the coming track's text and the pause button before any
                    // position is known.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                String statusText = "";
                // An empty text shows no_track; while stopped, a title other than no_track is
                // blanked instead of showing the new text; otherwise the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                           Audio307843.this.statusText != null && !Audio307843.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                } else {
                    statusText = nowPlayingText;
                }
                setTitleText(statusText);
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    /**
     * Looks the view up lazily and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Each tick toggles the elapsed time between visible and invisible; callers that stop the
     * timer set the view visible so it doesn't stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
        }
    });

    /**
     * On connect, switches the cache service to this screen's cache file and starts CacheSyncTask;
     * the task's activity field is set before execute because doInBackground reads everything
     * through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Object ref = ((ServiceBinder)iBinder).serviceRef.get();
            audioCacheService = (AudioCacheService)ref;
            cacheBound = true;
            String cacheName = "Audio307843_cache.dat";
            audioCacheService.switchCache(cacheName);
            // sync the tracks' cache states with their files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio307843.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * On connect, refreshes the progress UI and resumes blinking when paused. A non-empty service
     * list that matches by sameAs is adopted, so screen and service share one object and the
     * adapter shows it; a missing or empty service list is replaced by the screen's. A different
     * non-empty service list is left alone, and the indicators are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            Object ref = ((ServiceBinder)binder).serviceRef.get();
            audioService = (AudioService) ref;
            serviceBound = true;
            updateProgressUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }
            Playlist servicePlaylist = null;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                if (pendingStart) {
                    playTrack(0);
                    pendingStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The list is placed in the manager's static slot before the SAVE intent is sent, since the
     * intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent svc = new Intent("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.SAVE", null, Audio307843.this, Audio307843_PlaylistManager.class);
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio307843_playlist.json");
        Audio307843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * Seeds the manager with a list built by an expander given only the id and current modes, then
     * passes the four resource array ids in the intent. SAVE_AFTER_EXPANDING asks it to write the
     * result, and PLAYLIST_EXPANDED or ERROR arrives in PlaylistManagerReceiver; the spinner
     * starts at once.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.zalmerex.mcmwmixfuleragem.Audio307843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio307843_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio307843/playlist_775909_245788_307843";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio307843_PlaylistManager.setCurrentPlaylist(expander.build());
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio307843_track_files);
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio307843_track_titles);
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio307843_track_descriptions);
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio307843_track_types);
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio307843_playlist.json");
        svc.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        beginRefreshProgress();
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the list's player state and
     * current index, in this activity's private preferences; updateAdapter reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, then scrolls
     * to the saved row. A pending start plays track 0 only if the service is stopped, or paused on
     * another list.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio307843);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (pendingStart) {
            if (playlist != null && audioService != null) {
                boolean playPlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playPlaylist)) {
                    playTrack(0);
                }
                pendingStart = false;
            }
        }
    }

    /**
     * Moves the list cursor to index, then, if the adapter has that item and the service is bound,
     * hands the list to the service and sends the play action with that index. The cursor moves
     * even when it returns early. titleView is cleared so updateProgressUi sets the title from the
     * service; if the service isn't bound, it binds with the same intent instead.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;

        if (playlist != null)
            playlist.setCurrentIndex(index);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent i = new Intent(audioService.getPlayAction(), null, Audio307843.this, audioService.getClass());
        i.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);
        startService(i);
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions such as RecyclerView.NO_POSITION, which is -1, are ignored.
        if (itemPosition < 0)
            return;
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its menu group as the action and the track index as item id, which
     * onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry also
     * needs telephony, and each sound and share entry needs its flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                String titleText = getString(R.string.audio_context_menu_title);
                menu.setHeaderTitle(titleText);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Feature switches checked both when building the context menu and when handling it;
     * shareVisible keeps the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareVisible = true;

    /**
     * Dispatches by group with the item id as track position; -1 and unknown groups go to the base
     * class, and groups that break out of the switch still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case MENU_GROUP_ALARM:
                // Sound entries check write settings first: with it the storage permission step
                // runs; without it the settings screen is requested and onActivityResult resumes
                // the chain.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM, position);
                    } else {
                        requestSettingsPermission(MENU_GROUP_ALARM, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                    return true;
                }
                break;
            // Downloads go through the bound cache service when available, else through a started
            // service intent; the play and queue variants differ only in the last requestDownload
            // argument and the AUTOPLAY extra.
            case MENU_GROUP_PROMPT_DOWNLOAD_THEN_PLAY:
                AudioItem sourceItem = null;
                if (playlist != null) {
                    sourceItem = playlist.getItem(position);
                    if (sourceItem != null && sourceItem.isDownloadable() && !sourceItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(sourceItem.uri, false, true);
                        } else {
                            Intent svc = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", sourceItem.uri);
                            svc.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            startService(svc);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_GROUP_PROMPT_DOWNLOAD_THEN_QUEUE:
                sourceItem = null;
                if (playlist != null) {
                    sourceItem = playlist.getItem(position);
                    if (sourceItem != null && sourceItem.isDownloadable() && !sourceItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(sourceItem.uri, false, false);
                            return true;
                        } else {
                            Intent svc = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", sourceItem.uri);
                            svc.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(svc);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent svc = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        svc.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                        startService(svc);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareContextEnabled) {
                    Intent sendIntent = null;
                    if (playlist == null) {
                        Toast.makeText(Audio307843.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(Audio307843.this, colorIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(Audio307843.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_SKIP:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the track the service is playing from this list; for any
            // other track they break out and return true with no effect.
            case MENU_GROUP_PAUSE:
                boolean openUrl = false;
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService != null) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getPauseAction(), null, Audio307843.this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        if (audioService != null) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent i = new Intent(audioService.getStopAction(), null, Audio307843.this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                    }
                }
                break;
            // Rewind seeks to 0 when the track is current in the service and resets the cache's
            // stored progress for its uri; for other tracks only the stored progress is reset,
            // which needs the cache service. The list redraws only when one of these ran.
            case MENU_GROUP_REWIND:
                openUrl = false;
                if (audioService != null && playlist != null) {
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        openUrl = true;
                    }
                    if (openUrl) {
                        if (audioService != null) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            openUrl = true;
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            openUrl = true;
                        }
                    }
                    if (openUrl) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Groups 1 to 3 double as permission request codes, so those three must stay distinct.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION = 2;
    private final static int MENU_GROUP_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_PROMPT_DOWNLOAD_THEN_PLAY = 11;
    private final static int MENU_GROUP_PROMPT_DOWNLOAD_THEN_QUEUE = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_SKIP = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_REWIND = 18;
    private final static int MENU_GROUP_DELETE = 19;

    /**
     * Polls the service position and reposts itself every 1000 ms while the service plays; it
     * stops once playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                int currentPosition;
                String elapsedString;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(currentPosition);
                        elapsedString = "0:00";
                    } else {
                        seekBar.setProgress(currentPosition);
                        elapsedString = TimeFormatter.format(currentPosition);
                    }
                    setCurrentTimeText(elapsedString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar on each call and enables it only while the service plays this list.
     * With a track, the maximum is the duration, elapsed and total texts are set, with -1 shown as
     * 0:00, and polling starts while playing. The listener seeks only on user moves and only for
     * this list.
     */
    private void updateProgressUi() {
        String totalString;
        String elapsedString;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only while titleView is null, as after
                    // playTrack or onStop cleared it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(0);
                        elapsedString = "0:00";
                    } else {
                        seekBar.setProgress(currentPosition);
                        elapsedString = TimeFormatter.format(currentPosition);
                    }
                    setCurrentTimeText(elapsedString);
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        totalString = "0:00";
                    } else {
                        totalString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Brings the cache entries of the playlist in line with the files on disk and the
     * current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the list, both services and
         * the file check through it.
         */
        Audio307843 activity;

        /**
         * For each tracked item a downloaded flag is cleared when file checks are off or the file
         * is missing, so with caching off every downloaded entry is cleared. Queued entries are
         * requested again when auto download is on, and PLAYING or STREAMING entries other than
         * the playing item become STOPPED. The playing item then takes STREAMING, PLAYING or
         * PAUSED from the service. Without a service only the downloaded check runs; the result
         * says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean checkFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled each step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(source)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(source);
                                if (cacheItem.downloaded && !(checkFiles && activity.isCachedFilePresent(source))) {
                                    activity.audioCacheService.setDownloaded(source, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and is skipped.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(source, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.audioCacheService.isTracked(source)
                                    && activity.audioCacheService.getItem(source).downloaded
                                    && !(checkFiles && activity.isCachedFilePresent(source))) {
                                activity.audioCacheService.setDownloaded(source, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps don't
     * reach it; earlier versions use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
