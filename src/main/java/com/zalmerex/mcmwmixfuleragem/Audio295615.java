/*
 * Keeps a track list and the player service in step through services and broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks the manager service to load or
 * expand it; PlaylistManagerReceiver then adopts the result, hands it to the player and redraws
 * the list. onStart binds the player and cache services and registers three receivers, and onStop
 * unbinds and unregisters whatever is bound and registered. Player broadcasts drive the seek bar,
 * buttons and blinking time. Ringtone-style actions pass through write-settings and
 * storage-permission steps, remembered in pendingRequestCode and pendingTrackIndex, before
 * SetRingtoneService starts.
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
 * Activity with a list of audio tracks and a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar). It binds to AudioService for playback and asks Audio295615_PlaylistManager to
 * load, expand and save the playlist. Playback state, UI fields and the pending-permission fields
 * are all read and written on the main thread.
 */
public class Audio295615 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentChecker helper;
    private static boolean debugFlag = true;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache-sync task started from cacheConnection. onStop cancels it and drops the
     * reference, so the next connection starts a fresh one.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * -1 means not looked up yet; onCreate then fills it from AppInfo.getIndex. The share fallback
     * passes it to AppInfo.getName.
     */
    int accentColor;
    private int toolbarColor;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate and reset to 0 for each new lookup, and
     * updateTrackInfo applies it after the text is set.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, one per section in updateTrackInfo. A null or empty value
     * hides that section's heading, rule and text. They survive recreation through the saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup was asked for. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it to start the lookup, and onSaveInstanceState stores it so a
     * recreated activity knows a lookup was pending.
     */
    AudioItem pendingItem;
    /**
     * The lookup task now running for pendingItem. Cancelling the progress dialog or destroying
     * the activity cancels it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Address that isNewStatus compares against each live stream's uri. When they match,
     * onPrepareDialog skips the HTML fetch and shows the title alone. It is saved and restored
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through Audio295615_PlaylistManager rather than being built in
     * place. onStop then saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear the flag;
     * onCreate sets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options-menu refresh item, or null when the menu is not built or the item was removed.
     * Its action view is expanded while an expansion runs and collapsed by stopRefreshAction.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that an expansion started before the menu existed, so onCreateOptionsMenu expands
     * the refresh action as soon as it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 (track info) is up; its OK and cancel handlers clear it. onCreate uses
     * it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * The activity's playlist. After onServiceConnected adopts the service's equal playlist, it is
     * the object the service holds, so changes to its index and modes also reach playback.
     */
    private Playlist playlist;
    private BackgroundTask pendingLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Menu group (1 ringtone, 2 notification sound, 3 alarm sound) and track index of a sound
     * request that waits on the write-settings screen or the storage permission prompt. -1 in both
     * means nothing is pending, and the handlers that end a request reset them to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast for shuffle and repeat messages, created on first use.
     */
    private Toast toast;
    /**
     * Control-bar colors; both start from the same constant until applyThemeColors replaces them.
     * foregroundColor marks active controls, and tintColor marks the shuffle and repeat indicators
     * in their inactive state.
     */
    private int foregroundColor;
    private int tintColor;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * serviceBinding marks a bind request that has been sent and not yet undone by onStop, so
     * onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Gates for the context-menu entries and their handlers; each starts true.
     */
    private boolean allowRingtone;
    private boolean allowNotificationSound;
    private boolean allowAlarmSound;
    private boolean allowShare;
    private boolean showShareMenu;
    /**
     * Visibility phase of the blinking current-time text; each blinker tick flips it.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created it,
     * which is the main thread for an activity.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer progressBlinker;
    private Runnable seekUpdater;

    /**
     * Builds the share text for one item. With a title, any of album, artist and year go in
     * parentheses in that order, joined by ", ": title "Song", album "Live" and year "1999" give
     * "Song (Live, 1999)". A year alone gives "Song (1999)". A shareable item then gets a space
     * and its uri appended. Without a title the uri alone is used, and a null item gives "". The
     * result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String playing = item.title;
            if (playing != null && playing.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String described;
                String unclosed;
                // The three flags decide the parenthesised part. Without any of them, the title
                // stands alone with no brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    String opened = playing + " (";
                    if (hasAlbum) {
                        described = opened + album;
                        if (hasArtist) {
                            described = described + ", " + artist;
                        }
                        if (hasYear) {
                            unclosed = described + ", " + year;
                        }
                        else {
                            unclosed = described;
                        }
                    }
                    else if (hasArtist) {
                        described = opened + artist;
                        if (hasYear) {
                            unclosed = described + ", " + year;
                        }
                        else {
                            unclosed = described;
                        }
                    }
                    else {
                        // Only a year is left here: "Song" with year "2001" becomes "Song (2001"
                        // and gets its closing bracket below.
                        unclosed = opened;
                        if (hasYear) {
                            unclosed = opened + year;
                        }
                    }
                    described = unclosed + ")";
                }
                else {
                    described = playing;
                }
                playing = described;
                // Example: "Song (Live)" with a shareable uri "u" becomes "Song (Live) u".
                if (item.hasShareableUrl()) {
                    if (described.length() > 0) {
                        playing = described + " ";
                    }
                    playing += item.uri;
                }
                text = playing;
            }
            else {
                // An untitled item falls back to its uri. When that is empty too, the format
                // string gets "".
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }
    
    static {
        Audio295615.helper = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the sentinels the rest of the class tests: -1 for accentColor, pendingRequestCode,
     * pendingTrackIndex and displayRotation. It also builds the four callbacks that bind the
     * services and drive the control bar.
     */
    public Audio295615() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.foregroundColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.allowRingtone = true;
        this.allowNotificationSound = true;
        this.allowAlarmSound = true;
        this.allowShare = true;
        this.showShareMenu = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        // Runs on each successful bind. It keeps the service reference, refreshes the seek bar,
        // restarts blinking for a paused player and reconciles playlists. It then redraws the
        // shuffle and repeat indicators from the saved modes.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio295615.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio295615.this.serviceBound = true;
                Audio295615.this.updateSeekBar();
                // A pause already in effect when the bind completes gets the same blinking time
                // that the Paused broadcast case starts.
                if (Audio295615.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio295615.this.progressBlinker != null) {
                    Audio295615.this.progressBlinker.start();
                }
                // There are three outcomes. If the service holds an equal non-empty playlist, the
                // activity adopts it so both share one object. If it holds none or an empty one,
                // the activity's replaces it. If it holds a different one, that playlist is left
                // as it is.
                if (Audio295615.this.playlist != null && Audio295615.this.audioService != null) {
                    final Playlist playlist = Audio295615.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio295615.this.playlist.sameAs(playlist)) {
                            // Adopting the service's object keeps its current index and player
                            // state. The adapter is pointed at it so the list shows the playing
                            // track.
                            Audio295615.this.playlist = playlist;
                            // Start index 0 and autoplay off are set whenever a playlist is
                            // attached here, as in playTrackAt and the pause, stop and rewind
                            // actions.
                            Audio295615.this.audioService.startIndex = 0;
                            Audio295615.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio295615.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio295615.this.audioService.setPlaylist(Audio295615.this.playlist);
                        Audio295615.this.audioService.startIndex = 0;
                        Audio295615.this.audioService.setAutoPlay(false);
                    }
                    // needsRefresh is honoured only when a playlist exists. Otherwise it stays
                    // set, and refreshList can act on it once the list arrives.
                    if (Audio295615.this.needsRefresh) {
                        Audio295615.this.playTrackAt(0);
                        Audio295615.this.needsRefresh = false;
                    }
                }
                Audio295615.this.updateShuffleIndicator(Audio295615.this.getShuffleMode());
                Audio295615.this.updateRepeatIndicator(Audio295615.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy.
                Audio295615.this.serviceBound = false;
            }
        };
        // On connect it selects this screen's cache file, then starts a PlaylistCacheTask tied to
        // this activity.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio295615.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio295615.this.cacheBound = true;
                // The switch comes first, so the task's isTracked and getItem lookups read the
                // "Audio295615_cache.dat" records.
                Audio295615.this.cacheService.switchCache("Audio295615_cache.dat");
                // sync the tracks' cache states with their files and the player
                Audio295615.this.cacheTask = new PlaylistCacheTask();
                Audio295615.this.cacheTask.activity = Audio295615.this;
                Audio295615.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // pendingLoadTask is cleared as well. cacheService keeps its last value, which
                // hasCachedFile and the context actions still test against null.
                Audio295615.this.cacheBound = false;
                Audio295615.this.pendingLoadTask = null;
            }
        };
        // Each tick swaps the current-time text between visible and hidden. With blinkOn false it
        // hides the text and sets blinkOn true, and the next tick shows it again. Ticks run
        // between BlinkTimer's start and stop; the Stopped, Preparing and Playing cases stop it
        // and force the text visible.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio295615.this.currentTimeView != null) {
                    if (Audio295615.this.blinkOn) {
                        Audio295615.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio295615.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio295615.this.blinkOn = !Audio295615.this.blinkOn;
                }
            }
        });
        // Moves the seek bar once per second. Each run reads the position and, while the service
        // reports playing, reposts itself 1000 ms later, so the chain ends by itself after a pause
        // or stop. A position of -1 shows "0:00". updateSeekBar starts the chain.
        this.seekUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio295615.this.audioService != null) {
                    if (Audio295615.this.seekBar != null) {
                        final int position = Audio295615.this.audioService.getPosition();
                        if (position != -1) {
                            Audio295615.this.seekBar.setProgress(position);
                            Audio295615.this.setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            Audio295615.this.seekBar.setProgress(position);
                            Audio295615.this.setCurrentTime("0:00");
                        }
                        if (Audio295615.this.audioService.isPlaying()) {
                            Audio295615.this.seekBar.postDelayed(Audio295615.this.seekUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Mode store shared across instances under the keys "REPEAT_MODE" and "PLAYLIST_MODE". The
     * list position and playback fields go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Maps the sound types that setRingtoneFor uses (1 ringtone, 2 notification, 4 alarm) to their
     * labels. Any other value throws IllegalArgumentException; every call in this class passes 1,
     * 2 or 4.
     */
    private String getRingtoneTypeLabel(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * The playlist is handed over through a static field on Audio295615_PlaylistManager before the
     * service starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.SAVE", null, this, Audio295615_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295615_playlist.json");
        Audio295615_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // PlaylistManagerReceiver calls this after it has already stored newPlaylist in
        // this.playlist, so the checks below compare the service's playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            // If the service holds no playlist, the new one is handed over as it is.
            if (current != null) {
                Playlist.isDebugEnabled();
                // When the service already holds this exact object, no index needs carrying over.
                // Otherwise an unrelated playlist in the service ends the method before any
                // hand-over, and an equal one has its current track carried into the new list.
                if (!current.isIdentical(this.playlist)) {
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept while it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: the service's index is 4, but the playing item now
                    // sits at 6 in the new list, so 6 is selected. With nothing playing, the index
                    // is -1 and nothing is selected.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index found in the old list may be out of range for the new one, so it is
                    // applied only when valid.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed over,
                // also on the identical-object path.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // startIndex is reset on every hand-over, as elsewhere in this class.
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only when a cache service reference exists, the uri is non-empty and the file the
     * service maps it to exists. The background cache task calls it.
     */
    private boolean hasCachedFile(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Shows stream details for a live item. It forgets the pending lookup, then on the main thread
     * closes the progress dialog, fills the track-info fields and opens dialog 2, whose
     * onPrepareDialog call copies them into the view. Artist, album and year are always blank for
     * a stream.
     */
    void playSearchResult(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog, so the next lookup builds it
                    // afresh.
                    Audio295615.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // ShoutcastInfo.empty() is compared by identity. It marks a lookup with no
                    // result, and it gets the same plain-title display as null.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // With a stream name, the title becomes the item title, two line breaks,
                        // then the name. An empty name leaves the title alone.
                        if (shoutcastInfo.getStreamName().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamName();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio295615.this.trackInfoTitle = trackInfoTitle;
                        // There are five lines: online or offline, current and unique listeners,
                        // peak, maximum and bitrate. Each is followed by a line separator except
                        // the last. Any non-zero online value counts as online.
                        trackInfoShoutcast = Audio295615.this.getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio295615.this.getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio295615.this.getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + lineSeparator;
                        trackInfoShoutcast = trackInfoShoutcast + Audio295615.this.getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + lineSeparator;
                        trackInfoShoutcast += Audio295615.this.getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
                    }
                    else {
                        Audio295615.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio295615.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio295615.this.trackInfoArtist = "";
                    Audio295615.this.trackInfoAlbum = "";
                    Audio295615.this.trackInfoYear = "";
                    Audio295615.this.trackInfoDescription = audioItem.description;
                    // A new result always opens scrolled to the top.
                    Audio295615.this.trackInfoScrollY = 0;
                    Audio295615.this.showingTrackInfo = true;
                    Audio295615.this.showDialog(2);
                    Audio295615.this.isNewStatus(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * The track-info lookup is over: its task is let go, and the fields of the last track are cleared.
     */
    void clearTrackInfoDialog() {
        this.pendingTask = null;
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }
    
    /**
     * No item waits for its info any more, and the info dialog opens at its top.
     */
    void putTrackInfoDialog() {
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }
    
    /**
     * Copies the track-info fields into the dialog view, and does nothing unless the dialog is
     * marked showing and its view exists. The title falls back to track_has_no_title. Each other
     * section (artist, album, year, stream, description) shows its heading and rule only when its
     * text is non-empty. Otherwise it is set to GONE so it takes no space.
     */
    void updateTrackInfo() {
        if (!this.showingTrackInfo || this.trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            String trackInfoTitle;
            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                trackInfoTitle = this.trackInfoTitle;
            }
            else {
                trackInfoTitle = this.getString(R.string.track_has_no_title);
            }
            titleText.setText(trackInfoTitle);
        }
        final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
                yearText.setText(this.trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
            }
        }
        else {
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
        final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied only when a description exists. It is posted
                // so it runs after the view has taken in the new text, not during this pass.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio295615.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else {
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
    }
    
    /**
     * SHUFFLE keeps the current icon and colors it with foregroundColor. SEQUENTIAL and any other
     * mode reset the shuffle icon and use tintColor, so the active mode stands out.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Refreshes the seek bar, times and buttons from the service. It looks the seek bar up again
     * on each call, because onStop clears the field. With no service, or a service holding another
     * playlist, the bar is only disabled, and the buttons and times are left as they are.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            String format;
            // Max, position and times come from the service only when a track is loaded. Otherwise
            // the bar is reset to 0 but stays enabled.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // trackTitleView is null after onStop or playTrackAt. That is how a fresh start or
                // a new track picks up the service's now-playing text here.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                // -1 from getPosition or getDuration shows "0:00". Example: position 83000 and
                // duration 200000 set progress 83000 of max 200000, and TimeFormatter formats both
                // labels.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    format = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    format = "0:00";
                }
                this.setCurrentTime(format);
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    format = TimeFormatter.format(duration);
                }
                else {
                    format = "0:00";
                }
                this.setTotalTime(format);
                // Starts the once-a-second seekUpdater chain only while playing. The Playing
                // broadcast calls this method again to restart it.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // Each call sets a new listener. Only user drags seek, and only when the service holds
            // this playlist; the time label follows the thumb either way. Every drag step seeks,
            // not just the release.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio295615.this.audioService != null) {
                        if (Audio295615.this.isPlayingThisPlaylist()) {
                            Audio295615.this.audioService.seekTo(progress);
                        }
                        Audio295615.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Expands the refresh item's action view while the manager expands the playlist. If no menu
     * item exists yet, the flag makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshAction() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry uses its group id as the action and its item id as the track position, which
     * onContextItemSelected reads back. Entries are added only for a valid position.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track-info entry (group 6) appears only for a real item; a null item gets a
                // generic header.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching setRingtoneFor, which refuses
            // type 1 on a device without it.
            if (this.allowRingtone && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio295615_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio295615.helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the one requestWriteSettingsFor uses for the system write-settings screen. The
     * grant is checked directly rather than through resultCode. If it is now allowed, the
     * remembered request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If the settings screen was reached with no request pending, nothing more
                // happens.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist. Nothing happens before the service is
                // connected.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next go through the service.
                // Otherwise they only move the activity's current index and redraw the list,
                // without starting playback; with no playlist, a toast says so.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, and the toast says which one is now on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Context actions arrive as a group id (the action) and an item id (the track index). Entries
     * 1 to 4 and 6 come from onCreateContextMenu. A listed case that does not finish its action
     * breaks out and still returns true, so the item counts as handled. Only unknown groups and
     * item id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    // The lookup starts in onPrepareDialog(3), which reads pendingItem, so it must
                    // be set before showDialog.
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1: {
                // Sound requests first need the system write-settings grant. When it is present,
                // the request goes straight to the storage permission step; otherwise the settings
                // screen is offered first.
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.allowNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.allowAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionFor(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsFor(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.allowShare) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The share text comes from buildNowPlayingText; an empty result is
                            // replaced by the listening_to text with the app name.
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getName(this, this.accentColor) });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Groups 11 and 12 download a remote, non-live item, and 11 sets autoplay. With the
            // cache service connected, the request goes through its method; otherwise a DOWNLOAD
            // intent starts the service with the uri and the autoplay flag.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(item.uri, false, true);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.source.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.requestDownload(item.uri, false, false);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the connected cache service; there is no intent route for it.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // 14 and 15 both play the chosen track through playTrackAt.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is playable. The action goes to the service as a whole, not to that track.
                if (this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Rewind: when the service holds this playlist and the track is playable, playback
            // seeks to 0. With a cache service, the track's stored progress is reset to 0 on
            // either path. The list is then redrawn.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete removes the cached file, directly through the connected service or else
            // through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Sets up the control bar and list and restores saved state. It then chooses how the playlist
     * arrives: built in place from resource arrays, loaded through the manager, or delivered by a
     * load or expansion already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio295615_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (ViewStub.NO_ID) keeps the inflated root's own id.
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button fields are filled only if still null, and the other controls are looked up
        // locally; all of them send clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // layoutManager is kept for scrollToPosition in refreshList and
        // findFirstCompletelyVisibleItemPosition in savePlaybackState.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getIndex(this);
        }
        // A restored pendingItem means a track-info lookup was interrupted. Like a visible info
        // dialog, it makes the load below use a maximum age of 0.
        boolean pendingTask = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                pendingTask = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.needsRefresh = false;
        // A new request is made only when the manager is not already loading or expanding.
        // Otherwise the running job's broadcast reaches the receiver registered in onStart.
        if (!Audio295615_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295615_track_types, R.array.Audio295615_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age is 0 while track info is showing or pending, else 86,400,000 ms,
                // which is 24 hours.
                this.loadPlaylist(this.showingTrackInfo || pendingTask ? 0L : 86400000L);
            }
            else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays with the saved shuffle and repeat modes, and shown at once without
                // the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio295615/playlist_775909_245788_295615";
                final Playlist.PlaylistExpander playlistExpander2 = playlistExpander.withResources(this, R.array.Audio295615_track_files, R.array.Audio295615_track_titles, R.array.Audio295615_track_descriptions, R.array.Audio295615_track_types);
                playlistExpander2.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                playlistExpander2.shuffleMode = this.getShuffleMode();
                playlistExpander2.repeatMode = this.getRepeatMode();
                playlistExpander2.activityClassName = this.getClass().getName();
                this.playlist = playlistExpander2.build();
                this.refreshList();
            }
        }
        else {
            // On a restored instance the bundle already supplied these flags, so they are
            // recomputed only on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio295615_track_types, R.array.Audio295615_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the running job is an expansion, the refresh action shows it.
            if (Audio295615_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // STREAM_MUSIC is the music stream, so the volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Rotation at creation; it stays -1 if there is no default display.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read the foreground from the toolbar theme.
        // onToolbarSwatchReady calls it again with the color it receives.
        this.applyThemeColors(-1);
    }
    
    /**
     * Managed dialogs. 2 is the track-info dialog, whose view is kept in trackInfoView for
     * updateTrackInfo and the scroll save; 3 is the indeterminate progress shown while a lookup
     * runs. Closing dialog 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio295615.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio295615.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog so it is created anew next time. With no task running, the cancel
                // does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio295615.this.pendingTask != null) {
                            Audio295615.this.pendingTask.cancel(true);
                            Audio295615.this.pendingTask = null;
                            Audio295615.this.pendingItem = null;
                            Audio295615.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Removes share or refresh when they are not wanted. When the refresh item stays and an
     * expansion started earlier, its action view is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The second null check below is always true.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. Otherwise the field is
        // nulled, so later updateRefreshAction calls only record the flag.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        switch (itemId) {
            // goto_current_track only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle entries report false, so the superclass also sees them after the mode is
            // set. No toast appears because the message is null.
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat entries change the mode only with a playlist loaded; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // Share prefers the service's now-playing text, unless it is the no_track string,
                // plus the playing item's uri when shareable. Example: text "X" and uri "u" give
                // the listening_to text for "X", a space, then "u". Without a loaded track it uses
                // the activity's current item, and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = nowPlaying).length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppInfo.getName(this, this.accentColor) });
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and playback fields on every pause, so they are current when the
     * activity is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }
    
    /**
     * Runs before each showing. For dialog 2 it fills the view; for dialog 3 it starts the lookup
     * for pendingItem, chosen by the item's kind.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            this.updateTrackInfo();
        }
        else if (id == 3) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams fetch a status page unless the uri equals lastBadHtml; in that case
                // the dialog gets the title alone at once.
                if (audioItem.source.isLiveStream()) {
                    if (this.isNewStatus(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        final Audio295615$16 shoutcastCallback = new Audio295615$16(this, audioItem);
                        // The task goes into pendingTask before execute, so a cancel can reach it.
                        final HtmlFetchTask fetchTask = new HtmlFetchTask(shoutcastCallback);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.uri });
                    }
                    else {
                        this.playSearchResult(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingItem = audioItem;
                    final TrackInfoCallback trackInfoCallback = new Audio295615$17(this, audioItem);
                    // Asset items are read through a file descriptor. When the playlist has a
                    // folder, it prefixes the path: folder "music" and uri "a.mp3" open
                    // "music/a.mp3". An IOException from openFd clears the pending state before
                    // any task runs.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        this.pendingTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio295615$18(this, audioItem));
                            }
                        }
                    }
                    else {
                        // Any other item has its uri handed to StreamMetadataTask.
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(trackInfoCallback);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio295615$19(this));
            }
        }
    }
    
    /**
     * Each time the menu is shown, ticks the submenu entries that match the saved shuffle and
     * repeat modes. The default branch covers OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatChoiceId = 0;
                switch (this.getRepeatMode()) {
                    default: {
                        repeatChoiceId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group, so 1, 2 and 3 become sound types 1, 2 and 4 for the
     * remembered track. An empty grantResults array or a denial does nothing. The pending pair is
     * reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFor(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * On return from the stopped state, an expandable playlist follows the manager's status.
     * EXPANDED starts another expansion and SAVED a load with the 24-hour limit; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio295615_PlaylistManager.getStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. pendingItem is written only when set, so a missing key
     * reads back as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog and stored in the field too, so the
        // restored dialog reopens at the same spot.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is still in progress. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no in-progress guard; cacheBound becomes true only when the
        // connection arrives.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and dropped in onStop; the null checks stop a
        // second registration.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerAppReceiver(this.audioReceiver = new AudioServiceReceiver(), intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerAppReceiver(this.ringtoneReceiver = new SetRingtoneReceiver(), intentFilter);
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerAppReceiver(this.playlistReceiver = new PlaylistManagerReceiver(), intentFilter);
        }
        // On the first start no service is connected yet, so this only disables the bar;
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio295615_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Cancelling makes the task's loop stop at the next item and makes onPostExecute skip the
        // list redraw.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The player connection is unbound only when it is bound. The cache connection is also
        // unbound here.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // These cached views are forgotten so the next start looks them up again; currentTimeView
        // and totalTimeView are kept.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action and clears the flag that would expand it later.
        this.stopRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int backgroundColorForActivity) {
        // -1 means no toolbar color, so the control bar background is left as it is; the theme
        // colors are still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(backgroundColorForActivity);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * color -1 takes the foreground from the toolbar theme's primary color and keeps the old value
     * when the theme attribute is absent; any other value is used directly. tintColor then comes
     * from ThemeUtils.getSecondaryColor for that theme, given the foreground, or equals the
     * foreground without a theme. Playback buttons, title and times get foregroundColor; shuffle
     * and repeat get tintColor.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int resolveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.foregroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, resolveAttr));
            }
        }
        else {
            this.foregroundColor = color;
        }
        this.tintColor = this.foregroundColor;
        int foregroundColor;
        if ((foregroundColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme)) != 0) {
            foregroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, foregroundColor), this.foregroundColor);
        }
        else {
            foregroundColor = this.foregroundColor;
        }
        this.tintColor = foregroundColor;
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.foregroundColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.foregroundColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.foregroundColor);
        }
    }
    
    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings grant, so the grant counts as
     * present.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Starts an expansion. A template playlist with the id, saved modes and activity class goes
     * through the manager's static slot. The intent carries the resource ids of the four arrays,
     * the save file name and a request to save after expanding. A PLAYLIST_EXPANDED broadcast or
     * an ERROR_EXPANDING status later stops the refresh action started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio295615_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio295615/playlist_775909_245788_295615";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio295615_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295615_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295615_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295615_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295615_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295615_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }
    
    /**
     * The saved name wins. Because a missing key yields "OFF", the playlist, service and OFF
     * fallbacks are reached only if getPrefs returns null. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = savedMode) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order for the shuffle mode, with "SEQUENTIAL" as the default for the "PLAYLIST_MODE"
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode savedMode = null;
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = savedMode) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, and a null
     * lastBadHtml makes every non-null uri new.
     */
    private boolean isNewStatus(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    
    /**
     * True when the service holds a playlist sameAs this one, whether it is playing, paused or
     * stopped. The broadcast receiver, seek bar and buttons all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Asks the manager to read the saved playlist file, passing maxAgeMillis as the maximum age.
     * The receiver adopts a PLAYLIST_LOADED reply; PLAYLIST_NOT_LOADED makes it start an expansion
     * instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.action.LOAD", null, this, Audio295615_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295615_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Selects the track in the activity's playlist. If the adapter has an item there and the
     * service reference exists, it gives the service the playlist and a play intent carrying the
     * index. Clearing trackTitleView makes updateSeekBar pull the new now-playing text. Without a
     * bound service, the same intent is used to bind.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState. A pending needsRefresh starts track 0 when the
     * service is stopped, or paused on a different playlist. Once a playlist and service exist,
     * the flag is cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio295615));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.needsRefresh && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.sameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
            this.needsRefresh = false;
        }
    }
    
    /**
     * Remembers the request and track so permission callbacks can finish it. requestCode is a menu
     * group (1, 2, 3), not a ringtone type.
     */
    private void requestStoragePermissionFor(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Already granted: the sound is set at once, with group 3 mapped to type 4, and the
        // pending pair is reset. Not granted: a confirm dialog comes first when the platform asks
        // for a rationale; otherwise the system prompt opens directly with the group as request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The remembered request code is reused so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio295615.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio295615.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel, or any other button value, drops the request.
                                Audio295615.this.pendingRequestCode = -1;
                                Audio295615.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio295615.this.pendingRequestCode = -1;
                        Audio295615.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    this.setRingtoneFor(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setRingtoneFor(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setRingtoneFor(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Remembers the request and asks for confirmation. OK opens the system screen for this app's
     * write-settings grant with code 50, which onActivityResult picks up. Cancel, or a dialog
     * dismissed without a button, drops the request.
     */
    private void requestWriteSettingsFor(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                        Audio295615.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio295615.this.pendingRequestCode = -1;
                        Audio295615.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio295615.this.pendingRequestCode = -1;
                Audio295615.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Records the first fully visible row (0 when none is) and, with a playlist, its player state
     * and current index, in the activity's own preferences. commit writes synchronously, so the
     * values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex;
            if ((listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The view is looked up once and kept; onStop does not clear it.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Sets the shuffle mode on both the activity's playlist and the service's. The service's copy
     * is shuffled only when it is not sameAs the activity's, which is shuffled just above. The
     * mode is saved under "PLAYLIST_MODE", and a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.sameAs(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Sets the repeat mode on the service and the playlist, redraws the indicator and saves the
     * mode under "REPEAT_MODE". A null message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Checks each condition in turn and stops with a toast at the first failure: external storage
     * mounted, a playlist, a valid index with an item, not a live stream, and, for type 1, phone
     * service. SetRingtoneService then gets the item, the playlist folder and the type.
     */
    private void setRingtoneFor(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeLabel(type) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText is set before the view check, so the text survives recreation even without a
     * view.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers a dialog dismissed without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Empty or null text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    private void stopRefreshAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * A playing flag counts only when the service holds this playlist. While playing, the play
     * button is hidden and the pause button shown; otherwise it is the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (!playing || !this.isPlayingThisPlaylist()) {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in foregroundColor, so an active mode stands out.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Ignores every broadcast while the service holds another playlist or none, so playback of
     * another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio295615.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // Stopped resets the bar and time, shows play, stops blinking and blanks
                        // the title unless it already shows the no_track text.
                        if (Audio295615.this.seekBar == null) {
                            Audio295615.this.seekBar = (SeekBar)Audio295615.this.findViewById(R.id.seekbar);
                        }
                        if (Audio295615.this.seekBar != null) {
                            Audio295615.this.seekBar.setProgress(0);
                        }
                        Audio295615.this.setCurrentTime("0:00");
                        Audio295615.this.updatePlayPauseButtons(false);
                        if (Audio295615.this.progressBlinker != null && Audio295615.this.currentTimeView != null) {
                            Audio295615.this.progressBlinker.stop();
                            Audio295615.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio295615.this.statusText != null && !Audio295615.this.statusText.equals(Audio295615.this.getString(R.string.no_track))) {
                            Audio295615.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing already shows the pause button and resets progress, before any
                    // position is known.
                    case Preparing: {
                        if (Audio295615.this.audioService != null) {
                            Audio295615.this.setTrackTitle(Audio295615.this.audioService.getNowPlayingText());
                        }
                        Audio295615.this.updatePlayPauseButtons(true);
                        if (Audio295615.this.progressBlinker != null && Audio295615.this.currentTimeView != null) {
                            Audio295615.this.progressBlinker.stop();
                            Audio295615.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio295615.this.seekBar != null) {
                            Audio295615.this.seekBar.setProgress(0);
                        }
                        Audio295615.this.setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar picks up the new duration and restarts the once-a-second
                        // updater.
                        Audio295615.this.updateSeekBar();
                        Audio295615.this.updatePlayPauseButtons(true);
                        if (Audio295615.this.progressBlinker != null && Audio295615.this.currentTimeView != null) {
                            Audio295615.this.progressBlinker.stop();
                            Audio295615.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Audio295615.this.updatePlayPauseButtons(false);
                        if (Audio295615.this.progressBlinker != null) {
                            Audio295615.this.progressBlinker.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list, so the rows follow the player.
                final RecyclerView.Adapter adapter = Audio295615.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions apply only while the seek bar is cached; onStop clears it and
                    // updateSeekBar sets it again.
                    if (Audio295615.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                        Audio295615.this.seekBar.setProgress(position);
                        Audio295615.this.setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                }
                else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText;
                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // the service is stopped and the title is not no_track, which keeps the title
                    // cleared by the Stopped case.
                    if ((nowPlayingText = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                        if (Audio295615.this.audioService != null && Audio295615.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio295615.this.statusText != null && !Audio295615.this.statusText.equals(Audio295615.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = Audio295615.this.getString(R.string.no_track);
                    }
                    Audio295615.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action) && "com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio295615.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
        }
    }
    
    /**
     * Adopts playlists the manager delivers. For LOADED and EXPANDED, it first decides against the
     * old playlist whether to re-attach to the service. It then overrides the delivered modes with
     * the saved ones, syncs the service and redraws the list and indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean attachToService = true;
            if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so attaching is refused when there is no service, or
                // when the service holds a playlist unlike the current one. A service with no
                // playlist leaves attachToService true.
                if (Audio295615.this.audioService == null || Audio295615.this.audioService.getPlaylist() != null && !Audio295615.this.audioService.getPlaylist().sameAs(Audio295615.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio295615.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio295615.this.getShuffleMode();
                final Playlist loaded = Audio295615_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio295615.this.playlist = loaded;
                    Audio295615.this.playlist.repeatMode = repeatMode;
                    Audio295615.this.playlist.shuffleMode = shuffleMode;
                    Audio295615.this.syncServicePlaylist(Audio295615.this.playlist);
                    Audio295615.this.refreshList();
                    Audio295615.this.updateShuffleIndicator(Audio295615.this.getShuffleMode());
                    Audio295615.this.updateRepeatIndicator(Audio295615.this.getRepeatMode());
                    // A loaded playlist is written back at once, with the modes set above.
                    Audio295615.this.savePlaylist();
                    if (attachToService) {
                        Audio295615.this.audioService.setPlaylist(Audio295615.this.playlist);
                        Audio295615.this.audioService.startIndex = 0;
                    }
                    Audio295615.this.updateSeekBar();
                    if (Audio295615.this.audioService != null && Audio295615.this.isPlayingThisPlaylist() && Audio295615.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio295615.this.progressBlinker != null) {
                        Audio295615.this.progressBlinker.start();
                    }
                }
                return;
            }
            // A failed load falls back to expanding from the resource arrays.
            if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio295615.this.expandPlaylist();
                return;
            }
            if ("com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio295615.this.audioService == null || Audio295615.this.audioService.getPlaylist() != null && !Audio295615.this.audioService.getPlaylist().sameAs(Audio295615.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio295615.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio295615.this.getShuffleMode();
                final Playlist expanded = Audio295615_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio295615.this.playlist = expanded;
                    Audio295615.this.playlist.repeatMode = repeatMode;
                    Audio295615.this.playlist.shuffleMode = shuffleMode;
                    Audio295615.this.syncServicePlaylist(Audio295615.this.playlist);
                    Audio295615.this.refreshList();
                    Audio295615.this.updateShuffleIndicator(Audio295615.this.getShuffleMode());
                    Audio295615.this.updateRepeatIndicator(Audio295615.this.getRepeatMode());
                    if (attachToService) {
                        Audio295615.this.audioService.setPlaylist(Audio295615.this.playlist);
                        Audio295615.this.audioService.startIndex = 0;
                    }
                }
                // The refresh action stops whether or not a playlist arrived.
                Audio295615.this.stopRefreshAction();
                return;
            }
            // Of the error statuses only ERROR_EXPANDING acts, by stopping the refresh action. A
            // null status is ignored, and an unknown name makes valueOf throw.
            if (!"com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zalmerex.mcmwmixfuleragem.Audio295615.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio295615.this.stopRefreshAction();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs off the main thread, reading the activity's playlist and player once at start and its
     * cache service on each use. For each tracked item it clears downloaded flags when caching is
     * off or the file is gone, requests queued auto downloads, and moves stale PLAYING or
     * STREAMING marks to STOPPED. The current item of a shared playlist gets the live state. It
     * returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio295615 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    final boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds another playlist, isCurrent is computed against
                        // AudioItem.empty(). It is only used together with isSamePlaylist, which
                        // is then false.
                        currentItem = AudioItem.empty();
                    }
                    final int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag stays only while caching is enabled and the
                                // file exists; if either fails, the flag is cleared.
                                if (cacheItem.downloaded && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED remote non-live item is
                                // requested without autoplay. The STOPPED reset below is checked
                                // only for items that are not QUEUED, or when auto download is
                                // off.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item of this playlist gets STREAMING or PLAYING, and a
                            // paused one gets PAUSED. A stopped one is skipped by continue and
                            // keeps its mark.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the downloaded flags are checked.
                    final int itemCount = playlist.size();
                    changed = false;
                    for (int j = 0; j < itemCount && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && this.activity.hasCachedFile(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // The list is redrawn only after an uncancelled run that changed something.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * From Android 13 (API 33), registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to these receivers. Earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
