/*
 * Shows one playlist of audio tracks in a list, with transport controls, a seek bar and
 * context-menu actions, and keeps it in step with a bound playback service and a bound cache
 * service. If the track resources need no expansion, onCreate builds the playlist at once.
 * Otherwise the playlist manager service loads or expands it, and PlaylistManagerReceiver takes
 * the result, hands it to the player through syncPlaylistWithService and refreshes the adapter.
 * onStart binds both services and registers three receivers; onStop saves the playlist, unbinds
 * and unregisters. Track info runs showDialog(3), then onPrepareDialog starts a fetch, then
 * showDialog(2), with pending state kept in fields that survive rotation.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter; updateAdapter passes this activity to the adapter for all three
 * roles.
 */
public class Audio294074 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Class variables

    private static boolean firstRun = true;


    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Instance variables

    private String statusText;

    // Audio cache service

    private AudioCacheService cacheService;
    /**
     * True from the cache connection's callback until onStop or a disconnect; onStart binds the
     * cache service only while it is false, which stops a second bind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheHelper;
    /**
     * Last non -1 swatch color from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    // Broadcast receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache-state sync started each time the cache service connects; onStop cancels it so it does
     * not run against an unbound service.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * is what stops a double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Inflated once when dialog 2 is first created. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so both do nothing until it exists.
     */
    private View trackInfoView;

    // Track info dialog contents

    int trackInfoScrollY;
    /**
     * These trackInfo strings hold the contents of dialog 2. The metadata callback or
     * setShoutcastTrackInfo fills them, onPrepareDialog reads them, and the bundle saves and
     * restores them so a rotated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the playlist must be built through the playlist manager service. It decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or updateAdapter call starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose action view is expanded to show progress. It is null before the
     * menu exists or when the menu has no refresh action, and showProgress then defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a showProgress call made while refreshItem was null, so onCreateOptionsMenu can
     * start the progress once the item exists. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible. It drives both the dialog contents and the forced
     * playlist reload after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds a playlist that is sameAs this one,
     * it is replaced by the service's object so both share index and state.
     */
    private Playlist currentPlaylist;
    /**
     * Taken from the binder on connection and cleared only in onDestroy, so it can stay non-null
     * after an unbind.
     */
    private AudioService audioService;
    /**
     * Item whose track info dialog is being prepared. It is parcelled as "GettingTrackInfo", and a
     * restored value forces a fresh playlist load in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared in isNewBadHtml: a live stream with this exact uri skips the HTML fetch and
     * shows empty stream info. It is saved in the instance state.
     */
    volatile String lastBad7Html;

    /**
     * Cached title view. Resetting it to null makes the next bindSeekBar rewrite the title from
     * the service.
     */
    private TextView trackTitleView;


    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo.getIndex, and the share fallbacks use
     * it to get the app name.
     */
    int colorIndex = -1;
    /**
     * Placeholder until applyTheme sets the real color; the inactive color is derived from this
     * one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;



    /**
     * Type of the pending sound request (1 ringtone, 2 notification, 3 alarm) or -1 for none.
     * setAsSound also passes it as the permission request code, which onRequestPermissionsResult
     * maps back.
     */
    private int pendingRequest = -1;
    /**
     * Playlist position for the pending sound request, or -1. It is cleared together with
     * pendingRequest on every cancel or finish path.
     */
    private int pendingPosition = -1;


    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a quick run of mode changes replaces the text instead
     * of stacking toasts.
     */
    private Toast toast = null;

    // Context menu and action options

    private boolean ringtoneEnabled = true;
    /**
     * These flags gate the context-menu entries and their handlers; shareActionEnabled separately
     * controls the share item in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Display rotation read during onCreate.
     */
    private int lastRotation = -1;

    /**
     * serviceBound is true between onServiceConnected and unbind. bindRequested covers the gap
     * between bindService and the callback, so neither onStart nor playTrack binds twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Connection to the playback service. On connect it wires the seek bar and decides whose
     * playlist the service and activity share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced to reach the
            // service object, so a different binder type would fail here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called after audioService is set, because bindSeekBar disables the bar while the
            // service is null.
            bindSeekBar();
            // A paused player makes the current-time text blink, matching the Paused branch of
            // AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // currentPlaylist is still null while the manager loads the playlist;
            // PlaylistManagerReceiver then does the sync instead.
            if (currentPlaylist != null && audioService != null) {

                // Use the service playlist when it is the same as ours, else hand ours to the service.

                Playlist playlist = audioService.getPlaylist();
                // Three cases. If the service has a non-empty sameAs playlist, the activity adopts
                // it. If the service's playlist is non-empty but different, both are left alone.
                // If the service has none or an empty one, it gets ours without autoplay.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.sameAs(playlist)) {
                        // Adopting the service's object lets later index and state changes made by
                        // the service show in the adapter without copying.
                        currentPlaylist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Consumes a pending request to start track 0 now that a service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService is the object the context menu and PlaylistCacheTask use for downloads
            // and cache state.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at this activity's own cache data file before any queries.
            cacheService.switchCache("Audio294074_cache.dat");
            // sync the tracks' cache states with their files and the player
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio294074.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)", plus a space and the uri when the item has a shareable url. That
     * text then goes into the listening_to string. An item with no title gives just its uri, and a
     * null item gives an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String itemTitle = "";


        if (audioItem != null) {
            itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                // There is a title. Look for some details.

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // A field counts as present only when it is non-null and non-empty.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {

                    // There is something worth appending.

                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {

                        // Append with album at least.

                        itemTitle = itemTitle + album;
                        // Artist and year follow the album with ", ". With no album the artist
                        // leads and the year follows it, and with neither the year stands alone.
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {

                        // Append with artist at least.

                        itemTitle = itemTitle + artist;
                        if (hasYear) {

                            // Append with artist and year.

                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {

                        // Append with year only.

                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }

                // Add the URI if the item shows it.

                if (audioItem.hasShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + audioItem.uri;

                }
            } else {

                // There is no title. Either the item is empty or else it is showing a URI.

                itemTitle = "";
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, even when the item was null
        // and itemTitle is empty.
        String notification = getString(R.string.listening_to, itemTitle);

        return notification;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type reported to the analytics layer of the base activity.
        return getString(R.string.Audio294074_activity_title);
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
        // Names of the classes that count as this activity's parents, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker to see whether a parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the settings permission is now granted,
     * the stored sound request is retried through setAsSound, which may still ask for storage
     * permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPosition != -1) {
                    setAsSound(pendingRequest, pendingPosition);
                }
            } else {
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the two mode indicators. Prev and next act on the service
     * when it holds this playlist, or else only move the activity playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {

            // Get the view ID.

            int id = view.getId();
            // Play hands the activity playlist to the service and starts the current index, or
            // index 0 when there is no playlist; the PLAYER_TYPE extra is always 0 here.
            if (id == R.id.play) {

                // Without a bound service the play button does nothing.
                if (audioService != null) {

                    // Start playing a track.

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int idx = 0;
                    if (currentPlaylist != null) {
                        idx = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics helpers are called here as they are after other playback actions.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service action; the broadcast receiver updates the
                // buttons later.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist is true only when audioService is non-null, so the service
                // class can be read in this branch.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Moves only the activity playlist's cursor and redraws the list; nothing is
                    // played.
                    currentPlaylist.previous();


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // MANUAL tells the playlist the advance came from the user rather than from a
                    // track ending.
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows the new state as a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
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
    }

    /**
     * The item id is the playlist position and the group id selects the action, as set by
     * onCreateContextMenu. Groups 11 to 19 are also handled here. Every handled group returns true
     * even when its checks skip the action, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Get the menu item ID.

        int position = menuItem.getItemId();
        // -1 is not a valid position, so the menu event goes straight to the superclass.
        if (position != -1) {

            // Get the group ID.

            switch (menuItem.getGroupId()) {

                // Setting a system sound needs the write-settings permission first; without it,
                // requestWriteSettings stores the request and onActivityResult resumes it.
                case 1:

                    // Set ringtone.

                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    // Set notification sound.

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:

                    // Set alarm sound.

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    // Shares text built from the selected item, falling back to the app name if
                    // that text is empty.
                    if (shareEnabled) {
                        // Start a share activity.

                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String textToSend = getNowPlayingText(audioItem);

                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);

                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog then starts the
                // matching metadata fetch.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(position);
                        if (item != null) {
                            item.source.isLiveStream();

                            pendingItem = item;

                            //noinspection deprecation
                            showDialog(3);
                        }
                    }

                    break;
                }

                // Downloads a track and plays it when done. Only downloadable, non-live items
                // qualify. If the cache service is not bound, an explicit DOWNLOAD intent starts
                // it with the same uri and autoplay flag.
                case 11:

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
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

                // Same as group 11 but with autoplay off, so the file is only cached.
                case 12:

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the event is consumed and
                // nothing happens.
                case 13:

                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;

                // Both groups play the chosen position through playTrack.
                case 14:
                case 15:

                    // Play the selected track.

                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service holds this playlist and the position is playable;
                // autoplay is turned off first.
                case 16:

                    // Pause current playlist.

                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);


                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                        }
                    }
                    break;

                // Stop has the same guard as pause.
                case 17:

                    // Stop current playlist.

                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                        }
                    }
                    break;

                // Resets a track to 0:00. When the service holds this playlist it also seeks the
                // player to 0. The cached progress is zeroed whenever the cache service is bound.
                // The list is redrawn only if something changed.
                case 18:

                    // Reset the track position to 0:00.

                    if (audioService != null && currentPlaylist != null) {
                        boolean canUpdateAdapter = false;
                        if (currentPlaylist.sameAs(audioService.getPlaylist()) && currentPlaylist.isPlayable(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService!= null){
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            }
                            canUpdateAdapter = true;
                        }else{
                            if(cacheService!= null){
                                cacheService.setProgress(currentPlaylist.getUri(position), 0);
                                canUpdateAdapter = true;
                            }
                        }
                        if(canUpdateAdapter){



                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        }

                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // the cache service if it is not bound.
                case 19:
                    if(currentPlaylist != null){
                        AudioItem item = currentPlaylist.getItem(position);
                        if (item != null){
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);

                            } else {
                                Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);


            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }


    /**
     * Sets up the controls and list, restores saved state, then either builds the playlist
     * directly or asks the playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedStateInstance) {

        // Call the superclass.

        super.onCreate(savedStateInstance);


        setToolbarTitle(R.string.Audio294074_activity_title);

        // Set up the music controls.

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the ViewStub with the controls layout; NO_ID keeps the id declared by the
        // layout's root instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet, because updatePlayButtons may already
        // have found them.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Create the recycler view.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reads the color index once per instance; later calls keep the first value.
        if (colorIndex == -1) {
            colorIndex = AppInfo.getIndex(this);
        }

        // Set when a track info fetch was in progress at save time, so the playlist is reloaded
        // with max age 0.
        boolean needsTracksCaptured = false;

        // Restore the previous activity state (typically on rotate).

        if (savedStateInstance != null) {

            // Restore track info details.

            showingTrackInfo = savedStateInstance.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedStateInstance.getString("LastBad7Html");

            pendingItem = (AudioItem) savedStateInstance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needsTracksCaptured = true;
            }

            // Restore track information strings.

            trackInfoTitle = savedStateInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedStateInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedStateInstance.getString("TrackInfoArtist");
            trackInfoYear = savedStateInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedStateInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedStateInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedStateInstance.getInt("TrackInfoScrollY", 0);


            // Restore status text.

            statusText = savedStateInstance.getString("StatusText");
            if (statusText != null) {
                // Restores the title text shown before recreation.
                setTrackTitle(statusText);
            }


            // Restore key UI state.

            startProgressWhenReady = savedStateInstance.getBoolean("StartProgressWhenActionReady");


            needRefreshAction = savedStateInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedStateInstance.getBoolean("PlaylistIsExpandable");
        }


        // A recreated activity never starts track 0 on its own.
        refreshPending = false;

        // If the manager is not busy, this instance decides how to get the playlist. Otherwise it
        // leaves the running job alone and only restores the progress indicator.
        if (!Audio294074_PlaylistManager.isLoadingOrExpanding(this)) {

            // Not currently busy loading or saving a playlist.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294074_track_types, R.array.Audio294074_track_files);
            if (playlistExpandable) {

                // Set up to load, expand and save an expandable playlist.

                needRefreshAction = true;

                // Determine the max age of the saved playlist.

                long maxAge;
                // 0 forces the saved playlist to be treated as stale. The other value is 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, so a file up to a day old is reused.
                if (showingTrackInfo || needsTracksCaptured) {

                    // Use 0 and force a refresh of the playlist.

                    maxAge = 0;
                } else {

                    // Allow the playlist to be up to 24 hours old.

                    maxAge = 24 * 60 * 60 * 1000;
                }

                // Start loading an existing playlist.

                startPlaylistLoad(maxAge);

            } else {

                // Expanding the playlist is not needed.
                // Create and populate the playlist directly into the adapter.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as in expandPlaylist, so sameAs can match playlists built by either
                // path.
                expander.id = "Audio294074/playlist_775909_245788_294074";
                expander = expander.withResources(this, R.array.Audio294074_track_files, R.array.Audio294074_track_titles,
                        R.array.Audio294074_track_descriptions, R.array.Audio294074_track_types);


                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

                // Modes come from the stored preferences, so the built playlist starts in the
                // user's last modes.
                expander.shuffleMode = getShuffleMode();

                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The playlist is built synchronously here, so the adapter can be filled at once.
                currentPlaylist = expander.build();

                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start (no bundle) still works out expandability
            // so the refresh action appears; a recreated activity keeps its restored flags.
            if (savedStateInstance == null) {


                // We were not previously running. Determine the playlist expandability.

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294074_track_types, R.array.Audio294074_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if expansion of a playlist is currently pending.

            if (Audio294074_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Allow adjustment of the music volume.

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Preserve the initial display rotation.

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to take the primary color of the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the fetch progress; onPrepareDialog fills both
     * each time they are shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {

            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog alertDialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear the flag so the dialog is not shown again
                            // after recreation.
                            public void onClick(DialogInterface xdialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return alertDialog;
            }

            // Indeterminate progress while metadata is fetched. Cancelling it aborts the fetch,
            // clears the pending item and removes the dialog, so it is rebuilt next time.
            case 3: {

                //  Display a progress dialog.

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            //noinspection deprecation
                            Audio294074.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }


            // Do the default.

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar when enabled, and the
     * refresh item is kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Get the menu inflater.

        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the share action.

        if (shareActionEnabled) {
            // Shows the share action always on the toolbar with the share icon.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // Remove the share action.

            menu.removeItem(R.id.share);
        }

        // Show or hide the refresh action.

        if (needRefreshAction) {

            // Keeps the refresh item so showProgress can expand it, and starts the progress now if
            // it was requested before the menu existed.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgress();
            }
        } else {

            refreshItem = null;
            // refreshItem is reset so showProgress defers instead of using an item that is no
            // longer in the menu.
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Call the superclass.

        super.onDelayedAdLoad();

        // Load ads.

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback does not touch this finished activity, then drops
     * the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {

        // Call the superclass.

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Repeat changes need a playlist. The shuffle items apply the mode but leave handled false, so
     * the superclass also receives them. Only unhandled items reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Get the menu item ID.

        boolean handled = false;

        switch (menuItem.getItemId()) {

            case R.id.repeat_mode_off:

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:

                // This item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:

                // The scroll position is saved first, so updateAdapter can restore it once the
                // expanded playlist arrives.
                savePosition();

                // Start a download to refresh the playlist.

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text prefers the service's now-playing text, unless it equals the no_track
            // string, and appends the current item's uri when shareable. Without a service track
            // it uses the activity's current item. An empty result falls back to the app name.
            case R.id.share:
                // Start a share activity.

                Intent shareIntent = null;
                String textToSend = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (textToSend.length() > 0) {
                                textToSend = textToSend + " ";
                            }

                            textToSend = textToSend + audioItem.uri;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    textToSend = getNowPlayingText(currentItem);

                }

                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, AppInfo.getName(this, colorIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);

                startActivity(shareIntent);
                handled = true;

                break;

            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;

                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries for the current modes. For repeat, ONE_TRACK maps to
        // repeat_mode_single, ALL_TRACKS to repeat_mode_all, and OFF or any other value to
        // repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Pass through.

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed in setAsSound. They map to the
     * RingtoneManager values 1 (ringtone), 2 (notification) and 4 (alarm). A grant runs
     * setRingtone; after every code, known or not, the pending request is cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onPause() {
        // Call the superclass.

        super.onPause();

        // Saving the scroll position on pause lets updateAdapter restore it later.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the fetch that will later
     * open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Call the superclass.

        super.onPrepareDialog(dialogId, dialog);

        // See which dialog is being prepared.

        if (dialogId == 2) {


            // The view is filled only while the info should be shown and after dialog 2 has been
            // created.
            if (showingTrackInfo && trackInfoView != null) {

                // Show the title text or a default "no title" label.

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show the artist info or hide it.

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream info, description) has a heading, a
                // line and a text. All three are shown when the value is non-empty and set to GONE
                // otherwise.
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

                // Show the album info or hide it.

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

                // Show the year info or hide it.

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

                // Show the Shoutcast info or hide it.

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

                // Show the description or hide it.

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

                        // Set the scroll position.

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
        } else if (dialogId == 3) {


            // Copied to a final local because the callbacks below capture it, and pendingItem
            // changes when they run.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream gets its metadata from an HTML fetch, unless its uri equals
                    // lastBad7Html, in which case empty stream info is shown at once.
                    if (isNewBadHtml(item.uri)) {

                        // Download the HTML from the page to get the stream metadata.

                        pendingItem = item;
                        HtmlFetchTask.ResultListener responseHandler = new HtmlFetchTask.ResultListener() {
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showShoutcastInfo(item, shoutcastInfo);
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(responseHandler);
                        // Kept so a cancelled progress dialog or onDestroy can stop the fetch.
                        trackInfoTask = fetchTask;
                        //noinspection unchecked
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    } else {
                        showShoutcastInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                } else {

                    pendingItem = item;
                    TrackInfoCallback infoHandler = new TrackInfoCallback() {
                        // Runs when metadata arrives. It drops the fetch state and dialog 3, fills
                        // the trackInfo fields, using "" for fields with no info, and opens dialog
                        // 2 scrolled to the top.
                        public void onTrackInfo(TrackInfo info) {

                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            // Show the track info.

                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            //noinspection deprecation
                            showDialog(2);
                        }
                    };

                    // Fetch the track info.

                    if (item.isAsset()) {
                        try {

                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            trackInfoTask = assetTask;

                            String fullFileName = item.uri;
                            String dir = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                fullFileName = dir + "/" + fullFileName;
                            }


                            //noinspection unchecked
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullFileName)});

                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch state is cleared and dialog
                            // 3 is removed from a posted runnable, after the current dialog call
                            // returns.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their metadata read from the uri by a background task.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(infoHandler);
                        trackInfoTask = metadataTask;
                        //noinspection unchecked
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after a cancel, so the progress dialog just closes
                // once this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist a restart re-runs the manager: EXPANDED expands again, and
        // SAVED reloads the file if it is at most a day old.
        super.onRestart();


        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio294074_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Restart from the expanded playlist.

                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {

                // Restart from the saved playlist.

                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedStateInstance) {
        super.onRestoreInstanceState(savedStateInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedStateInstance) {

        // Call the superclass.

        super.onSaveInstanceState(savedStateInstance);

        // Store key UI state.

        if (pendingItem != null) {
            savedStateInstance.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedStateInstance.putString("LastBad7Html", lastBad7Html);

        savedStateInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog view only while it is shown; otherwise the
        // bundle holds no value and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {

            // Store the scroll position.

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedStateInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedStateInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedStateInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedStateInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedStateInstance.putString("TrackInfoYear", trackInfoYear);
        savedStateInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedStateInstance.putString("TrackInfoDescription", trackInfoDescription);

        savedStateInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        savedStateInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        savedStateInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the status text.

        savedStateInstance.putString("StatusText", statusText);


    }

    /**
     * Binds the playback and cache services and registers the receivers that keep the UI in step
     * with them.
     */
    @Override
    protected void onStart() {

        // Call the superclass.

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        // Create and bind to the audio service.

        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            // The START action with PLAYER_TYPE 0 is what the service receives through the bind
            // intent.
            Intent serviceIntent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if it is not running.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors;
            // the receiver acts on them only while the service holds this playlist.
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

        // Set up a SetRingtone broadcast receiver.

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerAppReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Set up a playlist manager broadcast receiver.

        if (playlistManagerReceiver == null) {
            // Results of load, expand and save requests sent to the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerAppReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the player connection exists, so the bar starts disabled until
        // onServiceConnected calls bindSeekBar again.
        bindSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();


        // The playlist is saved before unbinding, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio294074_PlaylistManager.isSavingOrExpanding(this)) {

            // Save any expandable playlist.

            savePlaylist();
        }

        // The cache task reads the services through the activity, so it is cancelled before they
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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


        // Dropping the cached title view makes the next bindSeekBar set the title again.
        trackTitleView = null;


        // A null seekBar stops progressUpdater from rescheduling itself, so the one-second updates
        // end while the activity is stopped.
        seekBar = null;
        hideProgress();
    }

    /**
     * -1 means there is no swatch color; the controls background then keeps its current color, but
     * the theme colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorPrimary) {

        // Save the swatchColor and apply it to the controls view.

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Process theme colors based on the colorPrimary for the theme.

        applyTheme(colorPrimary);


    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions come from rows without a valid position and are ignored.
        if(position < 0) return;

        // Play the selected track.

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. The group ids match the cases in onContextItemSelected,
     * and each item id carries the row position. Nothing is added for an invalid position or with
     * no playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Create a menu.

        if(currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info); // For individual track.
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs the device to have a phone radio.
            if(ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }






    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }





    // Private methods

    private String getTypeLabel(int type){
        String typeLabel;
        switch (type){
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return typeLabel;
    }

    /**
     * Needs write access to external storage. If denied, it shows a rationale or asks straight
     * away, using the sound type as the request code, and finishes in onRequestPermissionsResult.
     * If granted, it maps menu types 1 to 3 to RingtoneManager types and clears the pending
     * request.
     */
    private void setAsSound(int type, int position){
        pendingRequest = type;
        pendingPosition = position;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequest because the dialog outlives this
                                // call; its value is still the type set above.
                                ActivityCompat.requestPermissions(Audio294074.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer or any other button drops the pending request.
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingPosition = -1;

                    }
                });
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type){
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Hands the item to SetRingtoneService in the background. It needs mounted external storage, a
     * playlist, a valid position and a non-live item. Each failed check shows a toast instead.
     */
    private void setRingtone(int position, int type) {

        // Verify external storage is mounted.

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (currentPlaylist != null) {

                // Get the selected item from the current playlist.

                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if(audioItem.source.isLiveStream()){
                        String typeLabel = getTypeLabel(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG)
                                .show();
                    }else {
                        // Notification and alarm sounds are allowed on devices without phone
                        // service; only the ringtone needs one.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Set the ringtone or sound to this item in the background.

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The playlist folder goes with the item so the service can locate
                            // bundled files.
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {

            // The label names the sound type in the storage error message.
            String typeLabel = getTypeLabel(type);

            // External storage is not mounted. Show an error.

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG)
                    .show();
        }
    }

    // Methods to start services

    private void expandPlaylist() {

        // Start the playlist manager to expand a playlist from resources.

        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294074_PlaylistManager.class);

        // Add the playlist expansion params as Playlist object.

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio294074/playlist_775909_245788_294074";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio294074_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the playlist expansion params as resource IDs.

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294074_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294074_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294074_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294074_track_types);

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294074_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress while the playlist is expanded.

        showProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, treating it as missing when older than
     * maxMillis; the result returns as a broadcast.
     */
    private void startPlaylistLoad(long maxMillis) {

        // Start the playlist manager to load the saved playlist.

        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.LOAD", null, this, Audio294074_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294074_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(intent);
    }

    // Utility methods

    private boolean isCurrentPlaylist() {
        boolean sameAs = false;

        // Is the audio service playlist the same as the activity playlist?

        if (audioService != null && currentPlaylist != null) {
            sameAs = currentPlaylist.sameAs(audioService.getPlaylist());
        }

        return sameAs;
    }

    /**
     * True for any non-null uri other than lastBad7Html; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service reports.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track. If the
     * service's playlist differs from currentPlaylist and is not sameAs the new one, nothing
     * changes. Otherwise the index is kept when the service's item at it is its current item, or
     * found in the new list by item, then by uri. Example: a stale index 3 with the playing item
     * at 5 in the new list gives 5.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isIdentical(currentPlaylist)) {
                    if (!servicePlaylist.sameAs(playlist)) {
                        return;
                    }

                    // Carry the current track of the service over to the new playlist.

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player state so the adapter can show it on the new playlist.
                playlist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the checks above passed; startIndex is
            // reset as at every handover.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * For a live stream, the stream name goes under the title after two line separators. The
     * stream text lists online status, current and unique listeners, peak, maximum and bitrate,
     * one per line. Missing or empty info leaves that text empty, and the fields that do not apply
     * are set to "".
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getStreamName().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch callback, so the dialog changes are posted to the main handler.
     * The fetch state is cleared at once, so a later cancel has nothing to stop.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it is treated as granted.
     */
    private boolean canWriteSettings(){
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the sound request and asks to open the system screen for this package. A positive
     * answer starts it with request code 50, which onActivityResult checks; a negative answer, any
     * other button or a cancel clears the request.
     */
    private void requestWriteSettings(final int pendingRequest, final int pendingPosition){
        this.pendingRequest = pendingRequest;
        this.pendingPosition = pendingPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio294074.this.pendingRequest = -1;
                        Audio294074.this.pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                        Audio294074.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio294074.this.pendingRequest = -1;
                        Audio294074.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio294074.this.pendingRequest = -1;
                Audio294074.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored; others replace the text of the single reused Toast.
     */
    private void showToast(String message){
        if(message != null && message.length() > 0) {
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
     * Sets the control colors. -1 means take the primary color of the toolbar theme, and with no
     * such theme the previous activeColor stays. The inactive color for the mode indicators is
     * derived from the active one where a theme exists.
     */
    @SuppressWarnings("deprecation")
    private void applyTheme(int colorPrimary) {

        // Set the active color. The inactive color is derived from it.

        if (colorPrimary == -1) {

            // Use the toolbar theme color.


            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                Context context = ThemeUtils.themedContext(this, themeAttr);
                colorPrimary = ThemeUtils.getPrimaryColor(context);

                activeColor = colorPrimary;
            }
        } else {
            activeColor = colorPrimary;
        }

        // Without a toolbar theme the inactive color equals the active one.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            Context context = ThemeUtils.themedContext(this, themeAttr);
            inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
        }

        // Assign the colors to the transport controls.

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }



    /**
     * Looks up the total-time view once and reuses it.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }





    /**
     * Sets the playlist index, takes the item from the adapter and, if there is one and a service
     * exists, hands over the playlist and sends a play intent for that index. If the service is
     * not bound, it binds with the same intent and leaves the seek bar to the connection callback.
     */
    private void playTrack(int index) {

        // Change the current index in the currentPlaylist.

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }


        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {

            // Play the selected track.

            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Forces bindSeekBar to refresh the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            bindSeekBar();
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {

        // Save the playlist in a background service.

        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.action.SAVE", null, this, Audio294074_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294074_playlist.json");
        Audio294074_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Builds the name "audio_event".
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }



    //----------------------------------------------------------------------
    // Playlist mode helpers
    //----------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(val);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(val);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file, kept apart from the activity-private preferences that savePosition
     * writes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, and with a playlist
     * also its player state and current index. updateAdapter reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;

            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused or the list is refreshed.
                    editor.commit();
                }
            }
        }
    }



    /**
     * Creates the adapter once and afterwards only swaps its playlist; then scrolls to the saved
     * row and handles a pending auto-start.
     */
    private void updateAdapter() {

        // Return if there is no view.

        if (recyclerView == null) {
            return;

        }
        // Populate the recyclerView

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist, R.layout.audio_list_row_audio294074));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Set the saved position in the view.

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);

            }
        }
        // Track 0 starts when the service is stopped, or when it is paused on a different
        // playlist. Java precedence reads this as isStopped() || (isPaused() && !sameAs).
        if (refreshPending && currentPlaylist != null && audioService != null) {

            // Start playing the first track if the service is idle or paused on another playlist.


            boolean sameAs = currentPlaylist.sameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }



    /**
     * The pause button shows only while the service is playing this playlist; otherwise the play
     * button shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Treated as having phone service unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasPhoneService(){
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null){
            if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    //----------------------------------------------------------------------
    // AudioService functions
    //----------------------------------------------------------------------

    private void showProgress(){
        // Expands the refresh item's action view as the progress display, or remembers the request
        // until the menu exists.
        if(refreshItem != null){
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else{
            startProgressWhenReady = true;
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it for SHUFFLE. The service's playlist
     * gets the same mode but is shuffled separately only if it does not match the activity's, or
     * there is none. The mode is then stored and the toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        if(currentPlaylist != null){
            currentPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                currentPlaylist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if(audioService != null){
            playerPlaylist = audioService.getPlaylist();
        }
        if(playerPlaylist != null){
            playerPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playerPlaylist.matches(currentPlaylist) : true)){
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPrefs();
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){

                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Updates the service, the activity playlist, the indicator and the stored preference, in that
     * order, and then shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if(audioService != null){
            audioService.setRepeatMode(repeatMode);

        }
        if(currentPlaylist != null){
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPrefs();
        if(preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both repeat modes other than OFF use the active color, and ONE_TRACK also gets its own icon.
     * The resolved primary color set for ALL_TRACKS is replaced by the filter applied after the
     * switch.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null){
            int color;
            switch (repeatMode){
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it; SEQUENTIAL resets the icon and uses
     * the inactive color.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null){
            int color;
            switch (shuffleMode){
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Collapses the progress view and cancels any deferred start.
     */
    private void hideProgress(){
        MenuItem menuItem = refreshItem;
        if(menuItem != null){
            menuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Enables the bar only while the service is on this playlist. It sets the max to the service
     * duration and the progress to its position, using 0:00 when the position or duration is -1.
     * While playing it schedules progressUpdater after 1000 ms. User drags seek only while this
     * playlist is current.
     */
    private void bindSeekBar(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null){
            if(audioService == null || !isCurrentPlaylist()){
                seekBar.setEnabled(false);
            }else{
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the cached view was cleared, as after
                    // playTrack or onStop.
                    if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String timeText;
                    if(position != -1){
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }else{
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();

                    if(duration != -1){
                        timeText = TimeFormatter.format(duration);
                    }else{
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }else{
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar){

                    }

                    public void onStartTrackingTouch(SeekBar seekBar){

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                        if(fromUser && audioService != null){
                            if(isCurrentPlaylist()){
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Runs on every enabled bind, so the play and pause buttons match the service
                // state.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the bar and time label once a second while the service is playing and the bar exists;
     * each run reschedules itself only under both conditions.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run(){
            if(audioService != null){
                if(seekBar != null){

                    int position = audioService.getPosition();
                    if(position != -1){
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }else{
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Also stores the text in statusText, which onSaveInstanceState keeps across recreation.
     */
    private void setTrackTitle(String title){
        statusText = title;
        if(trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString){
        if(currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null){
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Zeroes the bar and the time label, looking up the bar if onStop cleared it.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Stop blinking the current time and leave it visible.

    private void stopBlinking() {
        // Stops the timer and leaves the time visible, so blinking never ends with the text
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Next visibility for the blink runnable, flipped on each tick.
     */
    private boolean blinkOn;

    /**
     * Created with the activity on the main thread; callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time view between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run(){
            if(currentTimeView != null){
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //----------------------------------------------------------------------
    // Cache task
    //----------------------------------------------------------------------

    final class PlaylistCacheTask extends AsyncTask {

        // Instance variables

        Audio294074 activity;


        // Instance methods

        @Override
        protected final Object doInBackground(Object[] params) {

            // Runs in the background and reconciles the cache service's records with the playlist
            // and the player. It returns whether any record changed so onPostExecute can redraw
            // the list. It reads the activity fields directly, as they were when the task started.
            Playlist playlist = activity.currentPlaylist;
            AudioService audioService = activity.audioService;
            boolean dataChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // A downloaded flag survives only when caching is enabled and the file exists;
                // queued items are requested again only with auto-download on.
                boolean performCleanup = CacheSettings.isCacheEnabled();
                boolean performQueuing = CacheSettings.isAutoDownload();

                if (audioService != null) {

                    boolean sameAs = playlist.sameAs(audioService.getPlaylist());
                    // When the service plays a different playlist, an empty item stands in, so no
                    // row counts as current.
                    AudioItem currentItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop also stops once the task is cancelled, as onStop does.
                    for (int idx = 0; idx < size && !isCancelled(); ++idx) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {

                            String uri = item.uri;

                            boolean thisIsCurrentItem = item.isSameAs(currentItem);

                            // Is the file tracked?

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Clear the downloaded flag unless the cached file is known to exist.

                                if (cacheItem.downloaded && !(performCleanup && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is requested again without autoplay, but only
                                // for downloadable, non-live items.
                                if (performQueuing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                // Stop if the item is tracked as playing or streaming and it is not the current item.

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !thisIsCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    dataChanged = true;
                                }
                            }

                            // Set playing, streaming or paused status for the current track.

                            if (sameAs && thisIsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                    dataChanged = true;

                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Clean up the cache without considering playback.

                    int size = playlist.size();
                    for (int idx = 0; idx < size && !isCancelled(); ++idx) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(performCleanup && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the untyped AsyncTask returns an Object.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when something changed, the task was not cancelled and the list still
            // exists.
            Boolean dataChanged = (Boolean) result;

            // Notify the adapter that the data has changed.

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    // Audio service receiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action.

            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service holds this playlist, so another
            // playlist's playback does not drive these controls.
            if (isCurrentPlaylist()) {
                if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                    intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);

                    // Handle playback state changes.

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    switch (playbackState) {

                        // A track is starting: it shows the service title, the pause button and a
                        // zeroed position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        // On stop the title is cleared, unless it already shows the no_track text.
                        case Stopped:
                            resetPosition();

                            // Update the play button.

                            updatePlayButtons(false);

                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // bindSeekBar sets the duration and restarts the one-second progress
                            // updates for the new playback.
                            bindSeekBar();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // Show the play button and blink the current time when paused.

                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                    }
                    // Every state change redraws the list so the rows show the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }


                } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, a non-empty update
                    // clears the title instead, unless it shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);


                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {

                    // Error messages replace the title only when the extra is present.
                    String error = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }


    // SetRingtoneService receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action.

            String action = intent.getAction();
            if (!"com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    // Playlist manager receiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action.

            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if it's OK to set the playlist later.

                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(currentPlaylist));


                // Get the shuffle mode and repeat mode to use for the new playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                // Get the loaded playlist.

                Playlist playlist = Audio294074_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Initialize the current playlist

                    currentPlaylist = playlist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Keeps the service's current track while swapping in the loaded list, before
                    // the adapter shows it.
                    syncPlaylistWithService(currentPlaylist);

                    // Update the list view adapter.

                    updateAdapter();

                    updateModeIndicators();


                    // Writes the playlist back so the file carries the current modes.
                    savePlaylist();

                    // Hands the new object to the service again so both hold the same instance.
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                    }

                    bindSeekBar();

                    // A paused player on this list makes the time blink, as after a fresh
                    // connection.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist was not loaded. Expand the tracks to create a new playlist.

                expandPlaylist();

            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Determine if it's OK to set the playlist later.

                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(currentPlaylist));

                // Get the shuffle mode and repeat mode to use for the new playlist.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist.

                Playlist playlist = Audio294074_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Initialize the current playlist

                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(currentPlaylist);

                    // Update the list view adapter.

                    updateAdapter();

                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                hideProgress();

            } else if ("com.zalmerex.mcmwmixfuleragem.Audio294074.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the progress. valueOf throws if the STATUS extra
                // is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:

                            hideProgress();
                            break;

                        case ERROR_SAVING:
                            break;

                    }
                }
            }
        }
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so only broadcasts from this
     * app reach it.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
