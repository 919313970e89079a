/*
 * Shows one audio playlist in a RecyclerView and plays it through a bound AudioService: commands
 * go out as startService intents, and playback state comes back as broadcasts to
 * AudioServiceReceiver. When the track list is expandable, the playlist is loaded, expanded and
 * saved to a JSON file by Audio295612_PlaylistManager, which answers through
 * PlaylistManagerReceiver; otherwise it is built at once from resource arrays. A second bound
 * AudioCacheService tracks downloads, and CacheSyncTask reconciles its per-track states whenever
 * that service connects. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the local playlist and the service's playlist. onStart binds both services and registers
 * the three receivers, and onStop unbinds and unregisters them, so the broadcast-driven UI updates
 * run only between those two calls.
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
 * Listens for taps on the player controls through onClick, and for row taps and row context menus
 * through the two PlaylistAdapter callbacks. The adapter is created in refreshTrackList with this
 * activity passed as both listeners.
 */
public class Audio295612 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * is the only method here that queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getIndex, and both share paths
     * pass it to AppInfo.getName to build the fallback share text.
     */
    int themeColor = -1;
    private Playlist playlist;
    /**
     * Track whose details are being fetched for the info dialog. It is written to the saved state
     * as "GettingTrackInfo", so after recreation onCreate can tell that a lookup was in progress.
     * showTrackInfoDialog and the cancel handler clear it.
     */
    private AudioItem pendingItem;
    /**
     * pendingType and pendingItemIndex remember a set-sound request (1 ringtone, 2 notification, 3
     * alarm) and its row while a permission screen or dialog is open. -1 means nothing is pending,
     * and every finishing path resets both fields to -1.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType. The play intents in this class
     * always send PLAYER_TYPE 0 instead of this value.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration-change
     * restart, and cleared again in onPause.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private BackgroundTask songLoadTask;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast is reused, so a new message replaces the text of the one already on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Tint for controls that are on. inactiveColor starts equal to it, and applyThemeColors
     * recomputes both from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
     * bindService is called, which stops onStart and playTrackAt from binding twice before the
     * connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These enable flags start true and nothing in this class changes them. They gate the
     * context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * True when the track list is expanded by the playlist manager rather than built directly. It
     * is saved across recreation and decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, saved in the
     * instance state, and compared against the no_track string so the stop logic does not blank
     * that placeholder.
     */
    private String statusText;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu runs, or when that method
     * removes the item; startRefreshAnimation then sets startProgressWhenReady so the animation
     * starts once the menu exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Toggled on each blinker tick so that consecutive ticks alternately hide and show the
     * elapsed-time text.
     */
    private boolean blinkOn = false;

    // Track info dialog stuff
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState to capture its scroll offset.
     */
    private View trackInfoView;
    /**
     * Running metadata lookup for dialog 3. The progress dialog's cancel handler and onDestroy
     * cancel it; showTrackInfoDialog clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * The trackInfo strings and trackInfoScrollY are what dialog 2 displays. They are written to
     * and read from the saved state, so a recreated activity can redraw the dialog without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Uri compared by isNewBadHtml before a live-stream HTML lookup starts; a stream whose uri
     * equals it goes straight to an empty-metadata dialog. Declared volatile so a write made on
     * one thread is visible to reads on another. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * The no-argument constructor binds the handler to the looper of the thread that builds the
     * activity. Lookup results and error handlers are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * The runnable flips the elapsed-time view between visible and invisible each time the
     * BlinkTimer runs it. STATE_CHANGED broadcasts start and stop the timer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // blinkOn is read before it is flipped, so the first tick after it is false hides
                // the text and the next tick shows it again.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. Each run reschedules itself only when
     * isPlaying is true, so the chain ends by itself on pause or stop; setupPlayerControls starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Also returns when onStop has nulled seekBar, which ends the chain once the activity
            // is stopped.
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 means the service has no position yet. The bar is still given -1, which
            // ProgressBar clamps to its minimum, and the text falls back to 0:00.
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
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    private int initialRotation = -1;

    /**
     * Builds the "listening to" sentence for a playlist row. It uses the title plus whichever of
     * album, artist and year are non-empty, in that order and comma-separated, and then wraps the
     * result in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String PROP_SEPARATOR = ", ";
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)". With only a year it gives "Song (1999)"; with no extras the title stands
                // alone.
                if (hasAlbum || hasArtist || hasYear)
                {
                    text = title + " (";
                    if (hasAlbum)
                    {
                        text += album;

                        if (hasArtist)
                            text += PROP_SEPARATOR + artist;

                        if (hasYear)
                            text += PROP_SEPARATOR + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            text += artist;
                            if (hasYear)
                                text += PROP_SEPARATOR + year;
                        }
                        else if (hasYear)
                        {
                            text += year;
                        }
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Remote items also get their uri appended after a space, so the shared text
                // carries a playable link.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                // Without a title, the uri is used alone, or an empty string when there is no uri
                // either. Both are still passed through listening_to below.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-sound flow, reached once write-settings access is settled. It stores
     * the request, then either asks for storage permission or, if that is already granted, sends
     * the request straight away. The type doubles as the permission request code, so
     * onRequestPermissionsResult cases 1 to 3 map back to the same sound types.
     */
    private void requestWriteAndSet(int type, int index)
    {
        pendingType = type;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale should be shown, a dialog explains the need
                // first, and the permission is requested only if the user taps OK.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingType as the request code, because
                                        // the dialog callback runs later and the field holds the
                                        // type that was passed in.
                                        ActivityCompat.requestPermissions(Audio295612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    // Any button other than OK falls through to the cancel branch
                                    // and drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Permission is already held, so the sound is sent now and the pending state is
            // cleared at once instead of waiting for a permission callback.
            switch (type)
            {
                case 1:
                    // Actually set the ringtone
                    sendSetRingtoneIntent(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Actually set the notification sound
                    sendSetRingtoneIntent(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Actually set the alarm sound
                    sendSetRingtoneIntent(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * the caller accepts. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.LOAD",
                null, this, Audio295612_PlaylistManager.class);

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295612_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called with a lookup's results to switch from the progress dialog (3) to the info dialog
     * (2). infoTask and pendingItem are cleared first, so a finished lookup is not restarted after
     * recreation. The dialog work itself is posted to the handler.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removes the progress dialog rather than only dismissing it, so the next
                    // showDialog(3) builds it afresh through onCreateDialog.
                    Audio295612.this.removeDialog(3);
                    String shoutcastInfo;
                    // The metadata section is built only for a non-null result that is not the
                    // very object returned by ShoutcastInfo.empty(). Otherwise the section stays
                    // empty and the dialog hides it.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // With a stream name, the title becomes the track title, a blank line, and
                        // then the stream name.
                        if (metadata.getStreamName().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamName();
                        else
                            trackInfoTitle = item.title;
                        // One line each for online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        shoutcastInfo = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // This path has no artist, album or year, so those fields are emptied and
                    // onPrepareDialog hides their sections instead of showing values from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the choice, and shows the optional toast. onClick reads the mode back
     * from preferences, so the saved value is what decides the next toggle.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null)? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when matches reports it differs from
            // the local playlist, or when there is no local playlist; otherwise the shuffle above
            // already covers it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.matches(playlist) : true))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right after sees the new
                // value.
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sequential mode and any other value get the plain shuffle drawable with the inactive tint.
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton toggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (toggle != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    color = inactiveColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    color = inactiveColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * it under REPEAT_MODE, and shows the optional toast. The service is updated even when no
     * playlist is loaded yet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint. The tint set after the switch is the one left on the view.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView toggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (toggle != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    color = inactiveColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = activeColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = activeColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    color = inactiveColor;
                    toggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            toggle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by the back key or a touch outside, so every way out clears
     * the pending request.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and the service
     * is playing this playlist; otherwise play shows. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean showingPause = show && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only while the cache service is bound, the url is non-empty, and a file exists at the
     * path the cache service reports for that url.
     */
    private boolean isDownloaded(String url)
    {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri counts as not new, so the
     * live-stream branch of onPrepareDialog then shows empty metadata instead of fetching.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty text shows nothing. The Toast is created once with empty text and then
     * retargeted.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of the set-sound flow when the app cannot yet change system settings. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult resumes through requestWriteAndSet if access was granted.
     */
    private void requestWriteSettingsAndSet(int type, int index)
    {
        pendingType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Show system settings page to let user grant permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place in it. When
     * the service already holds a different instance of the same list, the loaded copy takes over
     * the service's current track and player state before replacing it.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist existing = audioService.getPlaylist();
            if (existing != null)
            {
                Playlist.isDebugEnabled();
                if (!existing.isIdentical(playlist))
                {
                    // The service is playing some other list, so it is left alone and keeps its
                    // own playlist.
                    if (!existing.sameAs(loaded))
                        return;

                    // Trusts the service playlist's current index only when it points at the item
                    // the service is actually playing. Otherwise the playing item is searched for
                    // in the loaded list, first as an item and then by uri. Example: the service
                    // plays item X and loaded has X at row 4, so loaded's current index becomes 4.
                    int index = existing.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(existing.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loaded.indexOf(current);
                            if (index == -1)
                                index = loaded.indexOf(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                loaded.playerState = audioService.getState();
            }
            // startIndex is reset to 0 each time the service gets a new playlist, the same pattern
            // used in every other setPlaylist call here.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Looks up the view lazily. If the layout has no such view, the call does nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * -1 means the active colour is taken from the primary colour of the toolbar theme, if the
     * theme has one; otherwise the given colour is used. The inactive colour is derived from the
     * same theme, falling back to the active colour. Both are then applied to every player
     * control.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1)
        {
            int colorPrimary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute and -1 passed in, activeColor keeps whatever value
            // it already had.
            if (colorPrimary != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, colorPrimary));
            }
        }
        else
        {
            activeColor = defaultColor;
        }
        inactiveColor = activeColor;
        int colorPrimary = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorPrimary != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.themedContext(this, colorPrimary),
                    activeColor);
        }

        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);
        v = (ImageView)findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView)findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
        {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Final step of the set-sound flow. In order, it checks that external storage is mounted, that
     * a playlist exists, that the row is valid, that the track is not a live stream and, for
     * ringtones, that the device has telephony. Each failed check shows a long toast; when all
     * pass, SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void sendSetRingtoneIntent(int index, int type)
    {
        // Setting a sound needs external storage
        boolean externalStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
        if (externalStorageAvailable)
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Makes the row current, hands this playlist to the service and starts playback of that index.
     * The item is taken from the adapter, so the index must be an adapter position. recyclerView
     * is assumed to be non-null, which onCreate ensures.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter ra = recyclerView.getAdapter();
        AudioItem item = (ra != null)? ((PlaylistAdapter) ra).getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes setupPlayerControls fetch the view again and
            // write the new now-playing text, because it sets the title only when this field is
            // null.
            trackTitleView = null;
            if (serviceBound)
                setupPlayerControls();
            else
            {
                bindRequested = true;
                // When not yet bound, the same play intent is used to bind. onServiceConnected
                // then sets up the controls once the service arrives.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        String event = buildEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id carries the action code and the item id carries
     * the row index, which onContextItemSelected decodes. The track-info entry is offered only
     * when the row has an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Lower-cases "Audio", so the result is "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three sound types.
     */
    private String getSetTypeLabel(int type)
    {
        int labelId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state and the Stopped-state check.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions: the sound was set, or an error
     * occurred.
     */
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
     * Handles the results of the playlist manager's load, expand and save actions. On a loaded or
     * expanded playlist it adopts the manager's current playlist, reapplies the saved modes, syncs
     * the service and redraws the list. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isPlaying;
            String action = intent.getAction();

            if ("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds one sameAs the old local playlist, and in that case the
                // service is switched to the new list below.
                isPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio295612_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back straight away, so the file matches the modes applied above.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupPlayerControls();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // When the service is paused on this playlist, the elapsed-time blink is
                        // stopped so the text stays visible as it is.
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylistFromResources();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio295612_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist was produced, so the refresh spinner always stops
                // after an expansion.
                stopRefreshAnimation();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // stops the refresh animation.
                if (statusString != null)
                    status = PlaylistStatus.valueOf(statusString);

                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player UI from the service's broadcasts. Every broadcast is dropped while the
     * service plays a different playlist, so another list's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();

            // We are playing something other than this playlist, so ignore broadcasts
            if (!playingThisPlaylist)
                return;

            if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.PlaybackState constant. The blink
                // timer runs in Playing, Preparing and Stopped and stops in Paused.
                String stateName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
                int playerType = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Playing:
                        setupPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing resets the bar and time to zero and shows the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is blanked, unless it is already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Redraws every row so the adapter can show the new playback state on the affected
                // row.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null)
                    ra.notifyDataSetChanged();
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Stream metadata that arrives after
                // a stop is blanked, but only while the title is not already that placeholder.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    // Don't show stream metadata when stopping
                    if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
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
     * Runs once bindService connects. It takes the service reference from the binder, refreshes
     * the controls, and reconciles playlists: an empty service gets this playlist, and an equal
     * one replaces the local instance so both sides share one object and its current index.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            setupPlayerControls();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }

            if (playlist != null && audioService != null)
            {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.sameAs(existing))
                {
                    // Adopting the service's instance keeps its current track and state. The
                    // adapter is pointed at the same object so the rows reflect it.
                    playlist = existing;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(existing);
                }

                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it switches the cache service to this activity's cache file and starts a
     * CacheSyncTask to reconcile the tracks' cache states. On disconnect it clears the bound flag
     * and songLoadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio295612_cache.dat");
            // sync the tracks' cache states with their files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio295612.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            songLoadTask = null;
        }
    };

    /**
     * Dispatches taps on the player controls by view id. Play, pause and stop act only once the
     * service is bound. Previous and next go through the service when it plays this playlist, and
     * otherwise only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v == null)
            return;

        int vid = v.getId();

        if (vid == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands the current playlist to the service and starts its current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, Audio295612.this, audioService.getClass());
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
                startService(intent);

                String event = buildEventName();
                String title = getActivityTitleForAnalytics();
            }
        }
        else if (vid == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(),
                        null, Audio295612.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(),
                        null, Audio295612.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(),
                        null, Audio295612.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null)
                        ra.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vid == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(),
                        null, Audio295612.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null)
                        ra.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (vid == R.id.indicator_shuffle)
        {
            // The user tapped on the shuffle mode indicator.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as on and
            // becomes SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vid == R.id.indicator_repeat)
        {
            // The user tapped on the repeat mode indicator; cycle off -> one -> all -> off.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio295612_activity_title);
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

    /**
     * Decodes the row menus built by onCreateContextMenu and the adapter. Any case that breaks out
     * of the switch still reaches the final return true, so only id -1 and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // The context menus put the playlist row index in the item id and the action in the group
        // id, so the groups 1 to 19 below must match the ids used in onCreateContextMenu and
        // the adapter.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Shares the row's description as plain text. If the description comes out empty, the
            // app name is used instead.
            case 4: // share
                if (shareEnabled)
                {
                    String text = "";
                    intent = null;
                    int errId = 0;

                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null)
                        {
                            text = describeTrack(ai);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            errId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errId = R.string.error_no_playlist;
                    }

                    if (errId != 0)
                        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);

                    return true;
                }
                break;

            // Stores the row's track and opens the progress dialog. onPrepareDialog(3) picks up
            // pendingItem and starts the matching lookup.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        track.source.isLiveStream();

                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Write-settings access is checked before storage permission. Without it, the system
            // settings screen is shown first and onActivityResult continues the flow.
            case 1: // ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(1, index);
                    }
                    return true;
                }
                break;

            case 2: // notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(2, index);
                    }
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(3, index);
                    }
                    return true;
                }
                break;

            case 14: // play
            case 15: // play from top
                playTrackAt(index);
                String event = buildEventName();
                String title = getActivityTitleForAnalytics();
                return true;

            // Group 11 also asks for playback once downloaded. Rows that are not downloadable, or
            // are live streams, are skipped. Without a bound cache service, the request goes to
            // AudioCacheService as a DOWNLOAD intent instead.
            case 11: // download and play
            case 12: // download only
                if (playlist == null)
                    break;
                AudioItem at = playlist.getItem(index);
                if (at == null || !at.isDownloadable() || at.source.isLiveStream())
                    break;
                if (cacheService != null)
                {
                    cacheService.requestDownload(at.uri, false,
                            item.getGroupId() == 11);
                }
                else
                {
                    intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", at.uri);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", item.getGroupId() == 11);
                    startService(intent);
                }
                if (item.getGroupId() == 11)
                {
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                return true;

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case 13: // cancel download
                if (playlist == null || cacheService == null)
                    break;
                at = playlist.getItem(index);
                if (at != null)
                {
                    cacheService.cancelDownload(at.uri);
                    return true;
                }
                break;

            case 19: // delete
                if (playlist == null)
                    break;
                at = playlist.getItem(index);
                if (at == null)
                    break;
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(at.uri);
                }
                else
                {
                    intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", at.uri);
                    startService(intent);
                }
                return true;

            // Pause and stop act only on the row that is current in the playlist the service is
            // playing. Any other row is ignored.
            case 16: // pause
                if (audioService == null || playlist == null)
                    break;
                boolean isSameIndex = playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (isSameIndex)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio295612.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // stop
                if (audioService == null || playlist == null)
                    break;
                isSameIndex = playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (isSameIndex)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio295612.this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets a row's saved progress to zero. For the row being played it also seeks the
            // service to 0. Without a bound cache service, only the seek happens.
            case 18: // clear progress
                if (audioService == null || playlist == null)
                    break;
                boolean refresh = false;
                isSameIndex = playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index);
                if (isSameIndex)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(index), 0);
                    refresh = true;
                }
                else
                {
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                }

                if (refresh)
                {
                    RecyclerView.Adapter ra = recyclerView.getAdapter();
                    if (ra != null)
                    {
                        ra.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wires up the player controls and the list, restores saved dialog and refresh state, then
     * chooses how the playlist is filled. Either the manager's running job is left to finish, a
     * saved copy is requested, or the list is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio295612_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids already in the inflated layout, so the findViewById calls below
            // still find the buttons.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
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

        // This local variable shadows the playButton field, which keeps the real play button found
        // above.
        ImageButton playButton = (ImageButton) findViewById(R.id.prev);
        if (playButton != null)
            playButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.next);
        if (playButton != null)
            playButton.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playButton != null)
            playButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (playButton != null)
            playButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppInfo.getIndex(this);

        // Set when a track info dialog was showing or being fetched before recreation
        boolean wasShowingTrackInfo = false;
        // A restored showingTrackInfo, or a non-null pendingItem saved while a lookup was running,
        // counts as a track-info dialog that was open before recreation.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Figure out how the playlist is to be populated
        autoPlayPending = false;
        // A load or expansion is already running, so no second request is sent. The running job's
        // broadcast fills the list, and the spinner is restored if it is an expansion.
        if (Audio295612_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio295612_track_types, R.array.Audio295612_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio295612_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio295612_track_types, R.array.Audio295612_track_files);
            // A saved copy may be up to 86,400,000 ms (24 hours) old, but the age passed is 0 when
            // a track-info dialog was showing or being fetched before recreation.
            long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0;
            if (playlistExpandable)
            {
                needRefreshAction = true;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio295612/playlist_775909_245788_295612";

                // Non-expandable lists are built here from the track arrays and shown immediately,
                // without the playlist manager.
                Playlist.PlaylistExpander withTracks = pe.withResources(this, R.array.Audio295612_track_files,
                        R.array.Audio295612_track_titles,
                        R.array.Audio295612_track_descriptions,
                        R.array.Audio295612_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();

                refreshTrackList();
            }
        }

        // Lets the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();

        // -1 takes the control colours from the toolbar theme. onToolbarSwatchReady may later
        // replace them.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown during a
     * metadata lookup, and 2 is the track-info view. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3: // getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog also cancels the lookup and removes the
                        // dialog, so a late result cannot open the info dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio295612.this.removeDialog(3);
                        }
                    }
                });
                break;

            case 2: // track info
            {
                LayoutInflater li = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created, so trackInfoView always
                // points at the current dialog's content.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing the flag on OK or cancel means the next
                                // onSaveInstanceState records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references to the pending track and the service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar menu. The shuffle items leave actionTaken false, so the base class also
     * sees them; the repeat items count as handled only when a playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean actionTaken = false;
        String text;

        switch (itemId)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio295612.this, audioService.getClass());
                    startService(intent);
                }
                actionTaken = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionTaken = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionTaken = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionTaken = true;
                }
                break;

            // Saves the scroll position and playback state, then re-expands the playlist from
            // resources; PLAYLIST_EXPANDED later replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylistFromResources();
                String event = buildEventName();
                String title = getActivityTitleForAnalytics();
                actionTaken = true;
                break;

            // Prefers what the service is playing. The placeholder no_track title contributes
            // nothing, and remote tracks get their uri appended. Otherwise the local current item
            // is described, and the app name is used when the text is still empty.
            case R.id.share:
                text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        text = getString(R.string.no_track).equals(trackTitle) ?
                                "" :  getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem playItem = playlist.getCurrentItem();
                    text = describeTrack(playItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                actionTaken = true;
                break;
        }

        if (!actionTaken)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    /**
     * Saves the list scroll position and playback state each time the activity leaves the
     * foreground, and ends the configuration-change window.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the managed dialogs just before they show. For 2 it copies the trackInfo fields into
     * the view and hides every section whose text is empty. For 3 it starts the lookup that suits
     * the pending track: HTML for a live stream, the asset file for a bundled asset, or stream
     * metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.VISIBLE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (viewHeading != null)
                        viewHeading.setVisibility(View.GONE);
                    if (viewLine != null)
                        viewLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else
        if (id == 3)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream whose uri equals lastBadHtml, or is null, goes straight to the
                // info dialog with empty metadata instead of fetching.
                if (item.source.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        infoTask = new HtmlFetchTask(
                                new MediaLookupListener(this, item));
                        infoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackDetailsListener detailsListener =
                            new TrackDetailsListener(this, item);

                    if (item.isAsset())
                    {
                        infoTask = new AssetInfoTask(detailsListener);

                        try
                        {
                            String fromPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                fromPath = folder + '/' + fromPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fromPath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioe)
                        {
                            // When the asset cannot be opened, the pending lookup is dropped and a
                            // TrackPreparer for the item is posted in its place.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackPreparer(this, item));
                            }
                        }
                    }
                    else
                    {
                        infoTask = new StreamMetadataTask(detailsListener);
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending track, as after recreation without a saved item, an error
                // handler is posted instead.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes stored in preferences each
     * time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem top = menu.findItem(R.id.shuffle_mode);
        if (top != null)
        {
            SubMenu subMenu = top.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item2 = subMenu.findItem(itemId);
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }

        top = menu.findItem(R.id.repeat_mode);
        if (top != null)
        {
            SubMenu subMenu = top.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item2 = subMenu.findItem(itemId);
                if (item2 != null)
                {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, promotes share to an always-visible action when shareAsAction is
     * set, and keeps refresh only for expandable lists. A refresh animation requested before the
     * menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction)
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
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access
     * was granted and a request is pending, the flow continues with the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50: // write settings permission screen
                if (canWriteSettings())
                {
                    // Write settings is granted, so continue with the pending request.
                    if (pendingType != -1 && pendingItemIndex != -1)
                    {
                        requestWriteAndSet(pendingType, pendingItemIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the pending lookup, the dialog contents and the refresh state so onCreate can rebuild
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open. When it is missing, onCreate
        // reads the default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed. An EXPANDED status
     * re-expands it from resources, and a SAVED status reloads the saved copy if it is under
     * 86,400,000 ms (24 hours) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio295612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylistFromResources();
            else if (status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the player service, unless a bind is connected or already pending, and the cache
     * service. Then registers the three receivers and refreshes the controls from whatever service
     * state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START intent is used only to bind; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerAppReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerAppReceiver(playlistReceiver, filter);
        }

        setupPlayerControls();
    }

    /**
     * True when the service's playlist is sameAs the local one. This is the test that decides
     * whether broadcasts, seeking and the prev and next buttons act on this activity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Re-finds the seek bar, and disables it unless the service is playing this playlist. When a
     * track is loaded, it syncs the bar range, elapsed and total time, and the title, then
     * restarts progress polling while playing. Must run again after binding and after state
     * changes, since the bar and listener are set up here.
     */
    private void setupPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());
            // The title is written only when the cached view is null, which onStop and playTrackAt
            // arrange.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            String timeText;
            if (position != -1)
            {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            }
            else
            {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00 as the total.
            timeText = (duration != -1)? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(timeText);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Seeks on every change the user makes while dragging, and only when this playlist
                // is the one playing. The time text follows the drag either way.
                if (fromUser && audioService != null)
                {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then
     * cancels the cache sync, unbinds both services, unregisters the receivers, and drops the
     * cached views that onStart and setupPlayerControls look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Save unless the playlist manager is already saving or expanding it.
            if (!Audio295612_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called with the toolbar swatch colours. A colour other than -1 becomes the controls'
     * background, and the text colour becomes the control tint.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's private preferences,
     * plus the player state and current track when a playlist exists. refreshTrackList reads
     * listIndex back to restore the scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putInt("listIndex", index);
                if (playlist != null)
                {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * getPreferences file used for the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf returns a constant or throws, so the fallback to
     * the playlist's or the service's mode runs only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            mode = playlist != null ?
                    playlist.repeatMode :
                    audioService != null ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The same pattern as getRepeatMode, with SEQUENTIAL as the default and fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            mode = playlist != null ?
                    playlist.shuffleMode :
                    audioService != null ?
                            audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll row.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio295612));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // A pending auto-play starts track 0 only when the service is stopped, or paused on
        // another list. The flag is cleared in every case, so auto-play is tried at most once.
        if ((autoPlayPending && playlist != null && audioService != null))
        {
            boolean thisPlaying = playlist.sameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !thisPlaying))
                playTrackAt(0);
            autoPlayPending = false;
        }
    }

    /**
     * Answers the storage-permission request whose code is the sound type. A granted permission
     * sends the remembered row; anything else drops it. Pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    sendSetRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    sendSetRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    sendSetRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sets a fresh playlist carrying the id and current modes, but no track resources, as the
     * manager's current playlist. It then asks the manager to expand the resource arrays into it
     * and save the result. PLAYLIST_EXPANDED updates the list later.
     */
    private void expandPlaylistFromResources()
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio295612_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio295612/playlist_775909_245788_295612";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        Playlist created = pe.build();
        Audio295612_PlaylistManager.setCurrentPlaylist(created);

        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295612_track_files);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295612_track_titles);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295612_track_descriptions);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295612_track_types);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295612_playlist.json");
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio295612.PlaylistManager.action.SAVE", null,
                this, Audio295612_PlaylistManager.class);
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio295612_playlist.json");
        Audio295612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, which onCreateOptionsMenu acts on and onSaveInstanceState keeps.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        startProgressWhenReady = false;
    }

    /**
     * From API 23 the app needs the system's write-settings grant; earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone. Only a reported phone type of none
     * hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // 0 is TelephonyManager.PHONE_TYPE_NONE
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player,
     * off the main thread. It reads the activity's fields through the activity reference, which
     * must be set before execute. It returns whether anything changed, so onPostExecute redraws
     * the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio295612 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            // Nothing can be checked without a playlist and a bound cache service, so false is
            // returned.
            if (playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                }
                return false;
            }

            boolean autoDelete = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownload();

            boolean changed = false;
            if (audioService != null)
            {
                boolean thisPlaying = playlist.sameAs(audioService.getPlaylist());
                // When the service plays another list, a placeholder empty item stands in for the
                // current item, so the isCurrent comparison always has an object to compare
                // against.
                AudioItem currentItem = thisPlaying ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();
                int count = playlist.size();
                for (int i=0; i<count; ++i)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // A downloaded flag is cleared unless CacheSettings.isCacheEnabled() is
                        // true and the file exists. Queued tracks are started when auto-download
                        // is on, and stale PLAYING or STREAMING states on tracks that are no
                        // longer current become STOPPED.
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Verify that things are as they ought to be.
                            if (cacheItem.downloaded && !(autoDelete && activity.isDownloaded(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }

                            // Start queued tracks if auto-download is on
                            CacheItem.CacheState stageState = cacheItem.state;
                            if (autoDownload && stageState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.source.isLiveStream())
                                {
                                    activity.cacheService.requestDownload(item.uri, false, false);
                                }
                            }
                            else
                            {
                                // Reset tracks marked as playing that are no longer playing
                                if (stageState == CacheItem.CacheState.PLAYING ||
                                        stageState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!thisPlaying || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The track the service is playing gets its live status: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (thisPlaying && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                activity.cacheService.setStatus(url,
                                        audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else
                            if (audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a service only the downloaded flags can be checked, so the playback
                // states are left as they are.
                int count = playlist.size();
                for (int i=0; i<count; ++i)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        String url = item.uri;
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // Verify that things are as they ought to be.
                            if (cacheItem.downloaded && !(autoDelete && activity.isDownloaded(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object retVal)
        {
            Boolean changed = (Boolean)retVal;
            // A cancelled task, such as one cancelled by onStop, leaves the list untouched.
            if (isCancelled())
                return;

            if (changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * From API 33 the receivers are registered as not exported, so only broadcasts sent from
     * within the app reach them. Earlier versions use the plain registration call.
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
