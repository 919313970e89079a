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

public class Audio296476 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The track list; its adapter is a PlaylistAdapter created on the first refreshTrackList call
     * and afterwards reused through setPlaylist, so casts to PlaylistAdapter elsewhere rely on
     * this.
     */
    protected RecyclerView recyclerView;
    /**
     * Lays out the list and also serves savePlayerState, which records the first fully visible row
     * so refreshTrackList can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is null until built in onCreate or delivered by the playlist
     * manager, is replaced on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and is swapped for the
     * service's own instance when onServiceConnected finds both are the same list, so every use
     * checks it for null first.
     */
    private Playlist playlist;

    private static boolean canAutoPlay = true;

    // Service - Player
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and clears it, so repeated starts never register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop; the broadcast handler and
     * progressUpdater skip seek updates while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved under
     * StatusText and compared with the no_track string to decide whether a stop or new now-playing
     * text blanks the title.
     */
    private String statusText;
    private ImageButton playButton, pauseButton;

    // Service - Cache
    private AudioCacheService cacheService;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;

    // Miscellaneous
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Primary swatch color from onToolbarSwatchReady, used as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * When true, the next refreshTrackList or player connection starts track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean refreshOnResume;
    private boolean retainingConfig;
    private Toast toast = null;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    /**
     * Set when the player connection reports connected and cleared in onStop and
     * onServiceDisconnected; onStop unbinds only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart during a pending bind does not bind
     * again; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable, is saved
     * across recreation, and is read in onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;
    /**
     * Track whose details are being fetched behind the progress dialog. It is parceled into the
     * saved state, so a recreated activity that finds it counts as restoring track info, and
     * onPrepareDialog starts the fetch for it.
     */
    AudioItem pendingItem;
    /**
     * Records that showRefreshAction ran while no refresh menu item existed, so
     * onCreateOptionsMenu expands the new item once the menu is built; it is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Whether the track resources describe a playlist that must be loaded or expanded by the
     * manager service rather than built directly; it decides saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Visibility phase of the current-time label while blinking; each blinker tick flips it.
     */
    private boolean timeHidden = false;
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * App index from AppInfo.getIndex, fetched once in onCreate; it names the app in the fallback
     * listening_to share text.
     */
    int appNameRes = -1;

    /**
     * Tint for the player buttons, title and time labels; applyToolbarColors overwrites it, but
     * when it is asked for the theme color and no toolbar theme attribute exists, this initial
     * value stays.
     */
    private int normalColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their inactive modes; applyToolbarColors sets
     * it to normalColor and then to the toolbar theme's secondary color when a theme exists.
     */
    private int accentColor = -536870913;

    /**
     * Decides the two tints and paints every player view that exists. An argument of -1 asks for
     * the toolbar theme's primary color; any other value is used as given. Example: onCreate
     * passes -1, so the theme primary becomes normalColor; later onToolbarSwatchReady passes the
     * swatch spot color, which replaces it, and both times the accent is recomputed from the new
     * normalColor.
     */
    private void applyToolbarColors(int normalColor) {
        int toolbarTheme;

        if (normalColor == -1) {
            toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.themedContext(Audio296476.this, toolbarTheme));
                this.normalColor = normalColor;
            }
        } else {
            this.normalColor = normalColor;
        }

        // The accent starts equal to the new normal color so it is defined even when the theme
        // lookup below finds no toolbar theme.
        this.accentColor = this.normalColor;
        toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.themedContext(Audio296476.this, toolbarTheme), this.normalColor);

        // Each lookup is null-checked because the controls come from a ViewStub that may not have
        // been inflated into this layout.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(this.normalColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.normalColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        // The indicators take the accent tint here; updateShuffleIcon and updateRepeatIcon later
        // choose between normalColor and accentColor by mode.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.normalColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio296476_activity_title);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private TrackInfoTask task;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Stream url compared by hasNewTrackHtml; it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * True when url is non-null and differs from lastBadHtml. Example: with lastBadHtml equal to a
     * live stream's url, this returns false and onPrepareDialog shows ShoutcastInfo.empty() for
     * that stream instead of starting a fetch.
     */
    private boolean hasNewTrackHtml(String url) {
        boolean result = url != null && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * Remembers the requested sound action and track index, then asks the user to open the system
     * screen that grants permission to modify settings. OK starts that screen with request code
     * 50, which onActivityResult uses to continue with the storage step; cancel, back or any other
     * button resets both pending values to -1 so a later result does nothing.
     */
    private void requestWriteSettingsThenSave(int action, int index) {
        pendingRequestCode = action;
        pendingTrackIndex = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package Uri opens the settings screen for this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Android 6.0 (API 23) modifying system settings needs no runtime grant, so the result
     * stays true; from that level on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Last gate before setting a sound. If external storage write permission is already granted,
     * setAsSound runs at once and the pending values are cleared. Otherwise the permission is
     * requested with the action id as request code, so onRequestPermissionsResult knows which
     * sound type to set; when the platform says a rationale should be shown, the request is made
     * only after the user accepts the explanation dialog. The pending values stay set until a
     * result arrives.
     */
    private void requestStorageThenSave(int action, int index) {
        pendingRequestCode = action;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored action id, 1, 2 or 3,
                                        // matching the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio296476.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }

                );
            } else {
                // No rationale is needed, so the system permission prompt is shown directly with
                // the action id as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // Maps the action id to its RingtoneManager type; an unknown id sets nothing but still
            // clears the pending values.
            switch (action) {
                case PLAYER_CONTEXT_MENU_ID_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PLAYER_CONTEXT_MENU_ID_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PLAYER_CONTEXT_MENU_ID_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks the request and hands the track to SetRingtoneService, which does the writing; each
     * failed check shows a toast and returns. The order is: external storage mounted, playlist
     * present, index valid with a non-null item, not a live stream, and, for ringtones only, a
     * phone radio. An invalid index is reported the same way as a null item.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file that could become a sound, so they are refused
                    // with a message naming the sound type.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a device with a phone radio; notification and alarm sounds
                    // are allowed without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type as extras.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Only TYPE_ALARM,
     * TYPE_RINGTONE and TYPE_NOTIFICATION are accepted; anything else throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is treated as phoneless; that hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Asks the playlist manager service to build the full playlist from the track resource arrays
     * and save it as Audio296476_playlist.json. The builder goes through the manager's static
     * setCurrentPlaylist before startService, so the service finds it when it handles the EXPAND
     * action. The result comes back as a PLAYLIST_EXPANDED broadcast to PlaylistManagerReceiver,
     * and the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio296476_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id as the builder used for a non-expandable playlist in onCreate.
        expander.id = "Audio296476/playlist_775909_245788_296476";

        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The built playlist is published before the intent is sent, since the intent carries only
        // resource ids and flags, not the playlist.
        Audio296476_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio296476_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio296476_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio296476_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio296476_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296476_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stores the activity's playlist in the JSON file via the manager service; like expandPlaylist
     * it passes the playlist through the static slot rather than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.SAVE", null,
                this, Audio296476_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296476_playlist.json");
        Audio296476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the largest file age allowed. The
     * outcome arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.action.LOAD", null,
                this, Audio296476_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296476_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets up the player controls and the playlist. With no manager job running, an expandable
     * playlist is loaded from its file asynchronously while a plain one is built from the resource
     * arrays and shown at once. With a job already running, as after a rotation, the playlist
     * arrives later by broadcast, so only the flags are recomputed on a fresh start and the
     * refresh progress is shown while expanding. Saved state restores the track info dialog
     * fields, status text and refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio296476_activity_title);
        // The music controls are a ViewStub so layouts without it still work; every later lookup
        // of these views is therefore null-checked.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        // The play and pause buttons are cached in fields that updatePlayControls reuses to switch
        // which one is visible.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain R.id.recycler; unlike the player buttons this lookup is not
        // null-checked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched only once, since the field keeps any earlier value.
        if (appNameRes == -1)
            appNameRes = AppInfo.getIndex(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending track-info fetch also counts as restoring track info, which changes the
            // file age passed to loadPlaylistFile below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Restores whether refresh progress was waiting for the menu, so the recreated menu
            // can show it again.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Cleared on every creation so a restored instance never auto-starts track 0 on its own.
        refreshOnResume = false;
        // Checking for a running load or expansion avoids starting a second manager job after
        // recreation; the broadcast from the running job still reaches this instance's receiver.
        if (!Audio296476_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio296476_track_types,
                    R.array.Audio296476_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When no track info dialog is showing or being fetched, a file up to 86400000 ms
                // (24 hours) old is accepted; otherwise 0 is passed as the maximum age.
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio296476/playlist_775909_245788_296476";
                Playlist.PlaylistExpander withTracks = expander.withResources(this, R.array.Audio296476_track_files,
                        R.array.Audio296476_track_titles,
                        R.array.Audio296476_track_descriptions,
                        R.array.Audio296476_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                refreshTrackList();
            }
        } else {
            // Only on a fresh start: after recreation the saved flags were already restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio296476_track_types, R.array.Audio296476_track_files);
            }
            // An expansion in progress shows the refresh progress; a load alone does not.
            if (Audio296476_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // The first pass uses the toolbar theme's colors; onToolbarSwatchReady may recolor later.
        applyToolbarColors(-1);
    }

    /**
     * Routes taps on the player controls. Play gives the activity's playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service only while it plays this playlist; otherwise they move the list's own
     * current index and redraw rows. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play and pause do nothing until the player service is bound.
        if (id == R.id.play) {
            if (null != audioService) {
                // The service receives the activity's playlist first so the track index in the
                // intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing a different list, only the local current index moves,
            // leaving that playback untouched.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffled, so the toggle switches it back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: with repeat OFF one tap sets ONE_TRACK, a second sets ALL_TRACKS, a third
            // returns to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
        }
    }

    /**
     * Builds the long-press menu for the row at position. The group id names the action and the
     * item id carries the row position, which onContextItemSelected reads back as the track index.
     * Nothing is added for a missing playlist or invalid position; the track info entry needs a
     * non-null item and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1, 2 and 3 equal the ringtone, notification and
                // alarm action ids defined below, and 4 is share.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index; items with id -1 and
     * unknown groups go to the base class. Sound actions check write-settings permission before
     * storage permission. Download, delete, pause, stop and rewind act through the cache and
     * player services; download and delete start AudioCacheService with an intent when it is not
     * bound. A case that finds nothing to act on breaks out of the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // for pendingItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // The write-settings grant is checked first; only when it is held does the
                    // flow move on to the storage permission and setting the sound.
                    if (canWriteSettings()) {
                        requestStorageThenSave(PLAYER_CONTEXT_MENU_ID_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsThenSave(
                                PLAYER_CONTEXT_MENU_ID_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(PLAYER_CONTEXT_MENU_ID_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsThenSave(
                                PLAYER_CONTEXT_MENU_ID_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(PLAYER_CONTEXT_MENU_ID_ALARM, itemId);
                    } else {
                        requestWriteSettingsThenSave(
                                PLAYER_CONTEXT_MENU_ID_ALARM, itemId);
                    }
                    return true;
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    String description;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            description = describeTrack(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        // The last argument is true here and false in the download-only case,
                        // matching the AUTOPLAY extra sent by the intent fallback.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12: // download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // play
                // Groups 14 and 15 both play the track at the item id.
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause only when the service holds this same playlist and the row is its current
                // track; any other row leaves playback alone.
                if (null != audioService && null != playlist &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop
                if (null != audioService && null != playlist &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18: // rewind
                // Rewind: for the playing track it seeks the player to 0 and resets the cached
                // progress; for another track only the cached progress is reset, which needs the
                // cache service.
                if (null != audioService && null != playlist) {
                    boolean reload = false;
                    // Auto-play is turned off before seeking so rewinding the current track does
                    // not restart it.
                    if (playlist.sameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        reload = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        reload = true;
                    }
                    if (reload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19: // delete cached file
                // Deleting goes straight to the bound cache service, or else sends the DELETE
                // action with the track uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The content ad is reloaded into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions are ignored; otherwise the row is played like the play menu entry.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Continues a sound request when the write-settings screen returns with request code 50. If
     * the grant is now held and both pending values are set, the storage step runs; if not, the
     * pending values are cleared. Other request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStorageThenSave(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the two managed dialogs. The progress dialog is indeterminate and, on cancel, stops
     * the running fetch and forgets pendingItem so no result is shown. The track info dialog
     * inflates its layout into trackInfoView, which onPrepareDialog fills each time it is shown;
     * OK or cancel clears showingTrackInfo so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel handler acts only while a fetch task exists; removeDialog makes the
                // next showDialog build a fresh dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (task != null) {
                            task.cancel(true);
                            task = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                result = progressDialog;
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Stops any running track-info fetch and drops references to the pending item and the service
     * object.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions. Refresh saves the list position and player state, then expands the
     * playlist again. Share builds text from the player, the list or a generic phrase. Shuffle
     * items set the mode without a toast and still pass the item to the base class; repeat items
     * count as handled only when a playlist exists. Unmatched ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        int id = item.getItemId();
        // There is no jump here; the menu entry only reports that no current track exists.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // The list position is saved before expansion replaces the playlist, so
            // refreshTrackList can scroll back.
            savePlayerState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.share) {
            // Example: while a track titled "A" plays with a shareable url u, the text is
            // listening_to("A") followed by a space and u; an empty now-playing text or the
            // no_track text leaves only u.
            String titleToShare = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                        !nowPlayingTitle.equals(getString(R.string.no_track))) {
                    titleToShare = getString(R.string.listening_to, nowPlayingTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUrl()) {
                    if (titleToShare.length() > 0)
                        titleToShare += " ";
                    titleToShare += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item2 = playlist.getCurrentItem();
                titleToShare = describeTrack(item2);
            }
            // Nothing found at all gives the generic listening_to text with the app name.
            if (titleToShare.length() == 0)
                titleToShare = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, titleToShare);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_on) {
            // The shuffle submenu items are checkable, so handled stays false and the base class
            // also sees them.
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes need a playlist here; without one the item goes to the base class.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Player state and list position are saved on every pause so a later refreshTrackList can
     * restore the scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlayerState();
        retainingConfig = false;
    }

    /**
     * Delegates to the static ParentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = themeHelper.isReachable(this, "material");
        return result;
    }

    /**
     * Runs each time a managed dialog is shown. For the track info dialog it fills the title and
     * shows each section, artist, album, year, stream info and description, only when its text is
     * non-empty, hiding heading, divider and text together otherwise. For the progress dialog it
     * starts the fetch for pendingItem; each result is posted to the handler, which replaces the
     * progress dialog with the info dialog. Without a pendingItem the progress dialog is simply
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // trackInfoView exists only after onCreateDialog has built this dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                // Each optional section is a heading, a divider line and a text view that are
                // shown or hidden together.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Only the description section can be long enough to scroll, so the saved
                        // offset is restored here.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the dialog is laid out, so the
                            // restored trackInfoScrollY is applied to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Three fetch paths: live streams read stream info from its info page, asset tracks
            // read tags from an AssetFileDescriptor, and other uris read stream metadata.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A stream whose url matches lastBadHtml skips the fetch and shows empty
                    // stream info at once.
                    if (hasNewTrackHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showShoutcastInfo(audioItem, info);
                            }
                        });
                        // Stored in task so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        task = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showShoutcastInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Regular tracks share one callback for the asset and uri fetchers.
                    pendingItem = audioItem;
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The task and pending item are cleared before the UI work is posted,
                            // so a cancel arriving later finds no task.
                            task = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        // The title falls back to the playlist item's own title
                                        // when the metadata has none; album, artist and year
                                        // become empty strings when info is null.
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        // The description always comes from the playlist item,
                                        // since the metadata carries none.
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, relative to the playlist's
                    // folder.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        task = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens "a.mp3" as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            task = null;
                            pendingItem = null;
                            if (handler != null) {
                                // Show what is known about the item without its metadata.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset, non-live uri is read by the stream metadata task.
                        StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
                        task = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Posting defers the removal until after onPrepareDialog returns and the dialog is
                // on screen.
                if (handler != null) {
                    final Runnable r = new Runnable() {
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    };
                    handler.post(r);
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown, so the radio marks follow changes made with the player buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF is the default checked entry if the mode matches no case.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * item only when needRefreshAction is set. If showRefreshAction ran before the menu existed,
     * progressActive makes the new refresh item show progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareOptionVisible is true from its declaration and nothing in this class changes it.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured here because showRefreshAction and hideRefreshAction work on
        // this item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested while no menu existed is applied now that the item does.
            if (progressActive)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request codes 1 to 3 come from requestStorageThenSave. The sound is set only when the first
     * result is granted; an empty result array, as for an interrupted request, sets nothing. Other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PLAYER_CONTEXT_MENU_ID_RINGTONE:
                // pendingTrackIndex still holds the row chosen before the prompt, since it is
                // cleared only below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PLAYER_CONTEXT_MENU_ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PLAYER_CONTEXT_MENU_ID_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so a later settings result cannot repeat this request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * When the activity returns from the background, an expandable playlist is refreshed by the
     * manager's last status: EXPANDED expands again, SAVED reloads the file with the 86400000 ms
     * (24 hours) age limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio296476_PlaylistManager.getStatus(this);
            // The status comes from the manager service's record for this screen.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Writes what onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate reads null otherwise.
        if (pendingItem != null)        // parcelable
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate reads the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start does
     * not duplicate them. The player type is read from the podcast preferences on every start.
     * updateSeekBar runs last so an already-connected service redraws at once; otherwise
     * onServiceConnected redraws when the bind completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //
        // Read the player type from the preferences.
        //
        playerType = PodcastPreferences.getPlayerType(this);
        //
        // Re-establish connection to the player service.
        //
        if (!serviceBound && !bindRequested) {
            // The START action and player type extra travel on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Unlike the player bind there is no pending flag, so only cacheBound guards this bind.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        //
        // Start listening to intents broadcasts from Service.
        //
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerAppReceiver(audioServiceReceiver, filter);
        }
        //
        // Start listening to ringtone broadcasts from Service.
        //
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }
        //
        // Start listening to playlist broadcasts from Service.
        //
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }
        //
        // Make sure seekbar is updated properly.
        //
        updateSeekBar();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. The cache sync task is cancelled, both services are unbound, all three
     * receivers are unregistered and their fields cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipping while the manager is busy avoids a save racing its own save or expansion.
        if (playlistExpandable && !Audio296476_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The cache sync task reads the services, so it is cancelled before they are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is reset with serviceBound so the next onStart binds again.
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
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes updateSeekBar set the title from the player again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        // Any refresh progress is collapsed and progressActive cleared.
        hideRefreshAction();
    }

    /**
     * Receives colors extracted for the toolbar; a primary of -1 leaves the controls background
     * alone.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int spotColor) {
        // Example: primary 0xFF3F51B5 becomes the controls background, and spot color -1 makes
        // applyToolbarColors fall back to the theme's primary for the tints.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        // The spot color becomes the tint for the player buttons and labels.
        applyToolbarColors(spotColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the service is bound and its playlist is the same list as the activity's per
     * Playlist.sameAs; it does not check whether anything is playing. It gates previous and next
     * routing, the pause button and every player broadcast.
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.sameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses when any exist,
     * comma-separated, then the uri when it is shareable; with no title only the uri is used. The
     * result is always wrapped in listening_to, and a null item gives listening_to with an empty
     * string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
                // 1999)"; album and year without artist give "Song (Album, 1999)".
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
                // The shareable uri follows after one space.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                result = title;
            } else {
                // An untitled track is described by its uri; an empty uri leaves the text empty.
                String ref = item.uri;
                if (ref != null && ref.length() > 0)
                    result = item.uri;
            }
        }
        // Every path ends here, so the returned text always contains the listening_to phrase.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the last
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The view is cached after the first lookup.
     */
    private void setTotalTimeText(String format) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(format);
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL. Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // getPrefs returns the named preferences file written by setShuffleMode.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }
        // The fallback chain, playlist, then service, then SEQUENTIAL, runs only when no
        // preferences object was obtained.
        if (result == null) {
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
     * Expands the refresh item's action view to show progress when the menu exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.expandActionView();
        // Example: called from onCreate before any menu exists, refreshMenuItem is null, so
        // progressActive becomes true and onCreateOptionsMenu shows the progress later.
        progressActive = (refreshMenuItem == null);
    }

    /**
     * Collapses the progress view and clears progressActive so a rebuilt menu does not show it
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        progressActive = false;
    }

    /**
     * Makes position the list's current index, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts that track.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The adapter is the PlaylistAdapter installed by refreshTrackList; without one nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Without a bound service only the current index moves.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The pause button replaces play only while playing and only when the service holds this
     * activity's playlist; playback of another list shows play.
     */
    private void updatePlayControls(boolean playing) {
        // Example: playing true but a different service playlist gives showPause false, so play is
        // visible.
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the seek bar again and, while this playlist is in the service, enables it and fills
     * it from the player: range from the duration, position and both time labels, with "0:00" when
     * the player reports -1. A fresh change listener replaces any earlier one. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the service holds this activity's playlist.
            if (null != audioService && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The range uses the player's duration so the progress can take the position
                    // in the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    String format;
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        format = "0:00";
                    }
                    setCurrentTimeText(format);
                    int duration = audioService.getDuration();
                    format = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(format);
                    // The 1000 ms progress loop starts only while playing; progressUpdater reposts
                    // itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while this playlist is loaded; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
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
                // Play and pause visibility follow the service's current playing state.
                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the bar at 0 and the current time at "0:00", looking the bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * The blinker toggles the current-time label while paused.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time label exists, and makes it visible in case the blinker left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Always false: no cache sync is started.
    private static boolean syncCacheState() {
        return false;
    }

    // Always false: nothing is refreshed.
    private static boolean refreshNowPlaying() {
        return false;
    }

    private static boolean isSeekBarEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * True when the cache service is bound, the uri is non-empty and the file path it maps to
     * exists on disk; CacheSyncTask uses it to find entries marked downloaded whose file is gone.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Saves, in this activity's own preferences, the first fully visible row, or 0 when none is,
     * and, with a playlist, its player state name and current index.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such
            // as on an empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call, otherwise swaps in the current playlist, then scrolls
     * to the row stored by savePlayerState. Returns at once without a RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        // The activity passes itself as context and as both listeners, for row clicks and context
        // menus.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio296476));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The saved row defaults to 0 when none was stored.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
        // With refreshOnResume set, track 0 starts when the service is stopped, or paused on
        // another list; a pause on this list is left alone.
        if (refreshOnResume && playlist != null && audioService != null) {
            boolean isPlaylistPlaying = playlist.sameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isPlaylistPlaying))
                playTrackAt(0);
            refreshOnResume = false;
        }
    }

    /**
     * A fixed-name file, separate from this activity's getPreferences file, that holds the shuffle
     * and repeat modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result = null;
        result = getSharedPreferences(
                "com.zalmerex.mcmwmixfuleragem.AudioActivity",
                Context.MODE_PRIVATE);
        return result;
    }

    /**
     * Reads REPEAT_MODE like getPlaylistMode reads the shuffle mode, defaulting to OFF; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }
        if (result == null) {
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
     * Action ids for the three sound types; they equal their context-menu group ids 1, 2 and 3 and
     * double as permission request codes, so changing one breaks the matching in
     * onRequestPermissionsResult.
     */
    private static final int PLAYER_CONTEXT_MENU_RINGTONE_BASE = 1;
    private static final int PLAYER_CONTEXT_MENU_ID_RINGTONE = PLAYER_CONTEXT_MENU_RINGTONE_BASE;
    private static final int PLAYER_CONTEXT_MENU_NOTIFICATION_BASE = PLAYER_CONTEXT_MENU_RINGTONE_BASE + 1;
    private static final int PLAYER_CONTEXT_MENU_ID_NOTIFICATION = PLAYER_CONTEXT_MENU_NOTIFICATION_BASE;
    private static final int PLAYER_CONTEXT_MENU_ALARM_BASE = PLAYER_CONTEXT_MENU_NOTIFICATION_BASE + 1;
    private static final int PLAYER_CONTEXT_MENU_ID_ALARM = PLAYER_CONTEXT_MENU_ALARM_BASE;
    /**
     * Both hold -1 when no sound request is outstanding; they are set while a settings or
     * permission step is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced on every onStart by the value from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Applies the mode to the activity's playlist, shuffling it when turning shuffle on, then to
     * the service's playlist, updates the icon, persists the mode under PLAYLIST_MODE and shows
     * the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            // Setting SEQUENTIAL only changes the mode; the current order is not restored here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist svcPlaylist = null;
        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();
        // The service's list is shuffled on its own only when there is no local playlist or
        // matches says it differs from the local one.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcPlaylist.matches(playlist)))
                svcPlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored mode is what getPlaylistMode and the menu's radio marks read back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Shows a message with OK and Cancel; the click listener receives BUTTON_POSITIVE or
     * BUTTON_NEGATIVE and decides, and back or outside dismissal goes to cancelListener.
     */
    private void showChoiceDialog(String messageText,
                                  android.content.DialogInterface.OnClickListener okClickListener,
                                  android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast so quick mode changes replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text, then given the message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the shuffle indicator: accent for SEQUENTIAL and unknown modes, normal for SHUFFLE.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Set the indicator's state.
            int color;
            // The switch throws NullPointerException for a null mode, so callers pass a resolved
            // mode.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the activity's playlist, redraws the indicator,
     * persists it under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Chooses the repeat icon and tint: OFF and unknown modes use the plain icon with the accent
     * tint; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both with the normal
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            // Set the indicator's state.
            int color;
            // Like the shuffle switch, a null mode throws here.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Caches the label after the first lookup; the blinker uses the same field.
     */
    private void setCurrentTimeText(String format) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(format);
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it update views on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Applies player broadcasts to the screen, but only while the service holds this activity's
     * playlist. STATE_CHANGED updates buttons, seek bar, title and blinking by state and redraws
     * the rows; POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts for another playlist are ignored so this screen shows only its own
            // playback.
            if (!isPlaylistPlaying())
                return;
            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        updateSeekBar();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, as between onStop and the next updateSeekBar, the position
                // update is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    refreshNowPlaying();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while stopped is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache entry with disk and with the player.
     * Tracked entries marked downloaded but whose file is missing, or with caching off, are marked
     * not downloaded; QUEUED entries are requested when auto-download is on; PLAYING or STREAMING
     * entries that are not the current track become STOPPED. The current track then takes
     * STREAMING, PLAYING or PAUSED from the player. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; cacheConnection assigns it right after construction.
         */
        Audio296476 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The playlist and service are read once into locals so the loop works on one
            // consistent pair.
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // The cache settings are read once for the whole pass.
                boolean cachingOn = CacheSettings.isCacheEnabled();
                boolean downloadingOn = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.sameAs(audioService.getPlaylist());
                    // When another list plays, an empty item is compared, so no row counts as
                    // current.
                    AudioItem currentAudioItem = playlistIsPlaying ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // A cancel from onStop ends the loop early; onPostExecute then does
                        // nothing.
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String ref = item.uri;
                            // isSameAs decides which row is the player's current track.
                            boolean isCurrentSong = item.isSameAs(currentAudioItem);
                            boolean exists = activity.cacheService.isTracked(ref);
                            if (exists) {
                                CacheItem cacheItem = activity.cacheService.getItem(ref);
                                // Example: an entry marked downloaded with caching on but its file
                                // deleted fails isCachedFilePresent, so it is marked not
                                // downloaded and changed becomes true.
                                if (cacheItem.downloaded && !(cachingOn && activity.isCachedFilePresent(ref))) {
                                    activity.cacheService.setDownloaded(ref, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is requested only if the track is downloadable
                                // and not a live stream.
                                if (downloadingOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isCurrentSong)) {
                                    // A row left as PLAYING or STREAMING after playback moved
                                    // elsewhere is reset, so only the current track shows
                                    // playback.
                                    activity.cacheService.setStatus(ref, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the player's state; a stopped player
                            // sets nothing.
                            if (playlistIsPlaying && isCurrentSong) {
                                CacheItem.CacheState newState = null;
                                AudioCacheService service = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                        service = activity.cacheService;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                        service = activity.cacheService;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    service = activity.cacheService;
                                }
                                if (newState != null) {
                                    service.setStatus(ref, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-flag check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean exists = activity.cacheService.isTracked(path);
                            if (exists && activity.cacheService.getItem(path).downloaded
                                    && !(cachingOn && activity.isCachedFilePresent(path))) {
                                activity.cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread only when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the views.
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCacheState();
        }
    }

    /**
     * Takes results from the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * adopt the manager's static current playlist, reapply the stored modes, sync it with the
     * player, refresh the list and icons; LOADED also saves it and redraws the seek bar, while
     * EXPANDED hides the refresh progress. PLAYLIST_NOT_LOADED falls back to expansion, and an
     * ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list when it has no playlist or its list is sameAs the old one.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The new list comes through the manager's static slot; a null slot changes
                // nothing.
                Playlist newList = Audio296476_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    savePlaylist();
                    // The service gets the new instance only when it was on this list or had none.
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isSeekBarEnabled();
                    updateSeekBar();
                    refreshNowPlaying();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    syncCacheState();
                }
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable file, so the playlist is rebuilt from its resources.
                expandPlaylist();
            } else if ("com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same check as for PLAYLIST_LOADED, made against the playlist being replaced.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Audio296476_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    syncCacheState();
                }
                // Progress is hidden even when no new list was delivered.
                hideRefreshAction();
            } else if (!"com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.zalmerex.mcmwmixfuleragem.Audio296476.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus; valueOf throws otherwise.
                String sState = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                if (sState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sState);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion needs the refresh progress hidden; save and load
                        // errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Both receivers are non-null exactly while registered, like audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Hands the given playlist to the player service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing until the service is bound and a new list exists.
        if (audioService != null && newList != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service still holds the activity's old playlist object the index is not
                // carried over; otherwise the player's current track is located in newList.
                if (!svcPlaylist.isIdentical(playlist)) {
                    // A service playing an unrelated list is left untouched and is not given
                    // newList.
                    if (!svcPlaylist.sameAs(newList))
                        return;
                    int index = svcPlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it points at the item the player
                    // reports; otherwise the player's item is looked up in newList, first as an
                    // item and then by uri. Example: not found as an item but found at 4 by uri
                    // gives index 4.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1)
                                index = newList.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newList's current index as it
                    // was.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }
                // The new list takes the player's current state so rows show it correctly.
                newList.playerState = audioService.getState();
            }
            // A service without a playlist is simply given the new one.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the dialog fields for a live stream. Only an info object that is non-null and not the
     * ShoutcastInfo.empty() instance, compared by reference, adds the stream name below the title
     * after two line separators and builds a status block of online or offline, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String description;
        if (info != null && info != ShoutcastInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // An empty stream name leaves the title as the item's own title.
            if (info.getStreamName().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + info.getStreamName();
            } else {
                trackInfoTitle = item.title;
            }
            // Each getString formats one line of the status block with the numbers from info.
            description = getString(info.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    crlf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the swap from the progress dialog to
     * the info dialog through the handler.
     */
    private void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        task = null;
        pendingItem = null;
        // handler is final and created with the activity, so the UI work is always posted.
        if (handler != null) {
            final Runnable r = new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewTrackHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * On connect, stores the service, redraws the seek bar, starts blinking if paused, and
     * reconciles playlists: if the service holds a non-empty list that sameAs the activity's, the
     * activity adopts the service's instance; if it holds none or an empty one, the activity's
     * list is given to it. A non-empty unrelated list keeps playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects a ServiceBinder, which carries a reference to the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            refreshNowPlaying();
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            //
            // Make sure changes to the AudioActivity playlist are applied to the
            // AudioService instance.
            //
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service has nothing to play, so the
                // activity's list is handed over.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting the service's instance keeps the player's index and state instead
                    // of overwriting them with the activity's copy.
                    if (playlist.sameAs(svcPlaylist)) {
                        //
                        // If Playlist can identify AudioService's Playlist, then switch
                        // AudioActivity to AudioService's Playlist.
                        //
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(syncCacheState());
                        syncCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    //
                    // Distribute the activity playlist to the newly-bound AudioService
                    // instance.
                    //
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(syncCacheState());
                }
                syncCacheState();
                // A pending start request plays track 0 once the service is ready.
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to this screen's own file, Audio296476_cache.dat,
     * then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the sync task reads any entries.
            cacheService.switchCache("Audio296476_cache.dat");
            syncCacheState();
            // sync the tracks' cache states with their files and the player
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio296476.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
            syncCacheState();
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time label between visible and invisible while the label exists.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    private BackgroundTask cacheBinding;

    /**
     * Refreshes the seek bar and current time once, then reposts itself after 1000 ms while the
     * service is still playing, so the loop ends by itself when playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs that fire after the service reference was dropped do nothing.
            if (null == audioService)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(currentPosition);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                // Reposting only while playing keeps one loop per playback.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
                return;
            }
            refreshNowPlaying();
        }
    };

    /**
     * Registers receivers for this app's own broadcasts. From API 33 the flag form is used with
     * RECEIVER_NOT_EXPORTED, so only this app's broadcasts are delivered; older versions have no
     * such flag and use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
