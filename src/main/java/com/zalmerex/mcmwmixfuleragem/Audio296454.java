/*
 * Shows one audio playlist as a scrolling list with playback controls, and drives a bound
 * AudioService by sending it play, pause, stop, previous and next intents. The playlist comes from
 * one of two places. When it is expandable, Audio296454_PlaylistManager loads or expands it and
 * reports back through PlaylistManagerReceiver broadcasts; otherwise it is built at once from
 * resource arrays. onStart binds the audio and cache services and registers three receivers, and
 * onStop saves, unbinds and unregisters, so audioService, cacheService and the cached views are
 * only reliable between those two calls. Track info moves from the context menu to the loading
 * dialog, then a background task, then a showTrackInfo callback that fills the trackInfo fields
 * and opens the info dialog. Setting a ringtone, notification or alarm sound first passes the
 * write-settings check and then the storage-permission check, and only after both does it start
 * SetRingtoneService.
 */
package com.zalmerex.mcmwmixfuleragem;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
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
 * Acts as the click listener for every control button and as the row-click and context-menu
 * listener for PlaylistAdapter. onCreate and refreshAdapter attach it to those views.
 */
public class Audio296454 extends AndromoActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;

   /**
    * Each request code is also the value kept in pendingPermissionType, and it is passed unchanged
    * to requestPermissions. This lets onRequestPermissionsResult switch on it to pick the sound
    * type. Codes 1 to 3 must stay different from REQUEST_PERMISSIONS_WRITE_SETTINGS.
    */
   private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
   private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
   private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

   /**
    * Request code for the system write-settings screen. Its answer comes back through
    * onActivityResult, not through onRequestPermissionsResult.
    */
   private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS = 50;

   /**
    * Context-menu group ids. Each menu entry uses the track position as its item id, and
    * onContextItemSelected switches on the group. onCreateContextMenu adds the info, ringtone,
    * notification, alarm and share groups; the other groups are only handled on selection.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
   private static final int MENU_GROUP_ALARM_SOUND = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_MP3_URL_INFO = 6;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_RESUME = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GROUP_REMOVE_DOWNLOAD = 19;
   private static final int MENU_GROUP_SAVE_CACHE = 18;

   /**
    * Ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
    * removeDialog.
    */
   private static final int DIALOG_ID_INFO = 2;
   private static final int DIALOG_ID_LOADING = 3;

   /**
    * Starting value of primaryColor and secondaryColor until applyToolbarColors sets them from the
    * theme or the toolbar swatch.
    */
   private static final int TOOLBAR_LIGHT = 0xDFFFFFFF;

   /**
    * Started when the cache service connects, and cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * -1 means not read yet. onCreate fills it from AppInfo.getIndex, and the share paths pass it
    * to AppInfo.getName for the fallback text.
    */
   int activeColorIndex = -1;

   /**
    * Remembers which set-sound request, and for which track position, is waiting on a permission
    * answer; -1 means nothing is pending. Every finishing path of the permission flow resets both
    * fields to -1.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionTrack = -1;
   /**
    * Flags that decide which entries onCreateContextMenu adds and whether the share action stays
    * in the options menu.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;

   /**
    * Refreshed from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Set in onCreate. playTrack, onClick and the receivers dereference recyclerView without a null
    * check, so they rely on onCreate having run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The playlist this screen shows. It may be replaced by the service's own instance when
    * onServiceConnected finds it is the same playlist, or by the manager's playlist when a load or
    * expansion finishes.
    */
   private Playlist playlist;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * bindRequested stops a second bindService call between the request and onServiceConnected.
    * serviceBound is set by the connection callback. onStop clears both after unbinding.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   private AudioService audioService;
   /**
    * Set and cleared by cacheConnection, and checked by onStart and onStop so the cache service is
    * bound and unbound only once.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;

   /**
    * View references looked up lazily. onStop clears titleView and seekBar, and playTrack clears
    * titleView so the next updateSeekBar reloads the title from the service.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView titleView;
   /**
    * The last text given to setTrackTitle, kept even when no title view exists. It is saved as
    * StatusText and compared with the no_track string on stop.
    */
   private String statusText;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   /**
    * One Toast is reused so that a new prompt replaces the one on screen instead of queuing behind
    * it.
    */
   private Toast toast = null;
   private int primaryColor = TOOLBAR_LIGHT;
   private int secondaryColor = TOOLBAR_LIGHT;
   /**
    * Toggles the current-time label between visible and invisible on each blinker tick while
    * playback is paused. Other playback states stop the blinker and force the label visible.
    */
   private boolean blinkOn = false;
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Uri of the last live stream whose status page gave no info. While it matches, onPrepareDialog
    * skips the fetch and shows empty stream info. It is kept across recreation under the key
    * LastBad7Html.
    */
   private volatile String lastBadHtml;

   /**
    * Created when the activity object is built. Runnables posted through it run on that thread's
    * looper, where the dialogs are shown.
    */
   private final Handler handler = new Handler();
   /**
    * Moves the seek bar and time label to the service position once a second. It reposts itself
    * only while the service reports playing, so a pause ends the chain and a later updateSeekBar
    * starts it again.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            SeekBar seekBar = Audio296454.this.seekBar;
            if (seekBar != null) {
               int current = audioService.getPosition();
               // The service reports -1 when it has no position, and the label then shows 0:00.
               if (current != -1) {
                  seekBar.setProgress(current);
                  Audio296454.this.setCurrentTime(TimeFormatter.format(current));
               }
               else {
                  seekBar.setProgress(current);
                  Audio296454.this.setCurrentTime("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * Background color taken from the toolbar swatch and applied to the music controls bar.
    */
   private int toolbarColor;

   /**
    * Set when the refresh spinner should run but the menu item does not exist yet.
    * onCreateOptionsMenu replays it once the item exists. It is saved as
    * StartProgressWhenActionReady.
    */
   private boolean refreshAnimating;
   /**
    * Whether the options menu keeps the refresh item. It is true for expandable playlists.
    */
   private boolean refreshNeeded;
   /**
    * Whether the track resources describe a playlist that the manager must expand. It decides
    * whether the screen loads, saves and re-expands through the manager at all.
    */
   private boolean playlistExpandable;
   /**
    * The refresh menu item, or null when the menu has not been built or the item was removed.
    */
   private MenuItem refreshItem;
   /**
    * When true, the next refreshAdapter or service connection starts track 0. onCreate resets it
    * to false.
    */
   private boolean pendingRefresh;
   /**
    * Set when the system asks for a retained instance across a configuration change, and cleared
    * again in onPause.
    */
   private boolean retainedInstance;

   // For track info dialog:
   boolean showingTrackInfo;
   /**
    * Together with the fields below, these hold the info dialog's contents, so that
    * onPrepareDialog can fill the view and onSaveInstanceState can keep them across recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched. While it is non-null a fetch is under way; it is saved
    * as a parcelable so a recreated activity treats the dialog as still showing.
    */
   AudioItem gettingTrackItem;
   /**
    * The running info fetch. It is cancelled when the loading dialog is cancelled and in
    * onDestroy, and cleared by both showTrackInfo overloads.
    */
   TrackInfoTask infoTask;
   /**
    * The inflated info dialog layout, kept so onPrepareDialog and onSaveInstanceState can reach
    * its child views.
    */
   private View trackInfoView;

   /**
    * Screen rotation read in onCreate. -1 means it was not read.
    */
   private int displayRotation = -1;

   /**
    * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

   /**
    * Builds share text of the form title (album, artist, year), then a space and the uri when the
    * item has a shareable url. For example, title Song, album A, no artist and year 1999 gives
    * Song (A, 1999). A missing title falls back to the uri alone. The result is always the
    * listening_to format applied to that text, even when the text is empty or the item is null.
    */
   private String buildTrackDescription(AudioItem item) {
      String msg = "";

      if (item != null) {
         String name = item.title;
         if (name != null && name.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // The parentheses appear only when at least one of album, artist or year is non-empty;
            // with none of them the title stands alone.
            if (hasAlbum || hasArtist || hasYear) {
               msg = name + " (";
               if (hasAlbum) {
                  msg += album;
                  if (hasArtist) {
                     msg += ", " + artist;
                  }
                  if (hasYear) {
                     msg += ", " + year;
                  }
               }
               else if (hasArtist) {
                  msg += artist;
                  if (hasYear) {
                     msg += ", " + year;
                  }
               }
               else if (hasYear) {
                  msg += year;
               }
               msg += ")";
            }
            else {
               msg = name;
            }
            // The uri is appended only for items that report a shareable url, so local assets are
            // shared by name alone.
            boolean hasMp3Url = item.hasShareableUrl();
            if (hasMp3Url) {
               if (msg.length() > 0) {
                  msg += " ";
               }
               msg += item.uri;
            }
         }
         else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               msg = item.uri;
            }
         }
      }

      // Wraps the text even when it is empty, so callers always receive the formatted sentence.
      msg = getString(R.string.listening_to, msg);

      return msg;
   }

   /**
    * Records the request, then checks the storage permission. If it is missing, the method asks
    * for it, through a rationale dialog when the system wants one, and returns;
    * onRequestPermissionsResult finishes the job. If it is already granted, the request type is
    * mapped to a RingtoneManager type and passed to setRingtoneOfType. The pending fields are
    * cleared afterwards, including for an unknown type, which does nothing.
    */
   private void startSetSound(int type, int trackNum) {
      pendingPermissionType = type;
      pendingPermissionTrack = trackNum;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // A rationale is wanted after an earlier refusal. In that case the confirm dialog runs
         // first, and its OK button sends the real request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses the pending field as the request code, which holds the same value
                        // as type because it was set at the start of the method.
                        ActivityCompat.requestPermissions(Audio296454.this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        // Pressed cancel
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                     // Any other button, such as a neutral one, ends the request like cancel does.
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                  }
               }
            };
            // Back or tapping outside the dialog also drops the pending request.
            DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
               }
            };
            String msg = getString(R.string.file_save_permission_request);
            showConfirmDialog(msg, okHandler, cancelHandler);
         }
         else {
            // The request code equals the type, so the result handler knows which sound to set.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
         return;
      }

      // Only the three storage request codes act; any other type falls through and just clears the
      // pending fields.
      switch (type) {
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
            setRingtoneOfType(trackNum, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            setRingtoneOfType(trackNum, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
            setRingtoneOfType(trackNum, RingtoneManager.TYPE_ALARM);
            break;
      }
      // Cleared here because the sound was set directly and nothing is waiting any more.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * Asks the playlist manager service to load the saved playlist from its JSON file. onCreate
    * passes 0 when track info is showing or being fetched and one day otherwise, and onRestart
    * passes one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.LOAD", null, this,
            Audio296454_PlaylistManager.class);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296454_playlist.json");
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Callback for a live-stream status fetch. It clears the task and item at once, then posts the
    * dialog work to handler so it runs on the handler's thread. With stream data, the title gets
    * the stream name after two line breaks, and the stream section lists online state, current and
    * unique listeners, peak, maximum and bitrate on separate lines.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo currentInfo) {
      infoTask = null;
      gettingTrackItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_ID_LOADING);
               String newInfoText;
               // The shared ShoutcastInfo.empty() instance is compared by identity and treated the
               // same as null, so it leaves the stream section blank.
               if (currentInfo == null || currentInfo == ShoutcastInfo.empty()) {
                  newInfoText = "";
                  trackInfoTitle = item.title;
               }
               else {
                  // The platform line separator joins the stream lines, and the info dialog shows
                  // them as one block of text.
                  String sep = System.getProperty("line.separator");
                  trackInfoTitle = item.title;
                  if (currentInfo.getStreamName().length() > 0) {
                     trackInfoTitle += sep + sep + currentInfo.getStreamName();
                  }
                  // An online value of 0 is shown as offline, and any other value as online.
                  int resId = (currentInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  // An online value of 0 is shown as offline; any other value is shown as online.
                  newInfoText = getString(resId) + sep;
                  newInfoText += getString(R.string.metadata_current_listeners, currentInfo.currentListeners, currentInfo.uniqueListeners) + sep;
                  newInfoText += getString(R.string.metadata_peak_listeners, currentInfo.peakListeners) + sep;
                  newInfoText += getString(R.string.metadata_max_listeners, currentInfo.maxListeners) + sep;
                  newInfoText += getString(R.string.metadata_bitrate, currentInfo.bitrate);
               }
               // Album, artist and year are cleared, because a stream fetch never reads file tags.
               trackInfoShoutcast = newInfoText;
               trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio296454.this.showDialog(DIALOG_ID_INFO);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   private void showTrackInfo(final AudioItem item, final TrackInfo tags) {
      // The tags are read, so the task and item are cleared before the dialog switches.
      infoTask = null;
      gettingTrackItem = null;
      // Posted rather than run inline, so the dialogs are touched only on the handler's thread
      // whatever thread the fetch callback uses.
      if (handler != null) {
         handler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_ID_LOADING);
               // Tags that could not be read leave artist, album and year blank.
               trackInfoTitle = item.title;
               trackInfoArtist = (tags != null ? tags.artist : "");
               trackInfoAlbum = (tags != null ? tags.album : "");
               trackInfoYear = (tags != null ? tags.year : "");
               trackInfoShoutcast = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               Audio296454.this.showDialog(DIALOG_ID_INFO);
            }
         });
      }
   }

   /**
    * Applies the mode to this screen's playlist and to the service's playlist, then updates the
    * indicator, saves the mode and shows the optional toast. Choosing SHUFFLE reshuffles right
    * away. Choosing SEQUENTIAL only changes the field and leaves the current order alone.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // The service may hold a different playlist object, or another screen's playlist, so it gets
      // the mode separately.
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // When both references point to one object, as after onServiceConnected adopts the
            // service's playlist, it is shuffled only once.
            if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }

      // Takes the mode argument directly, so the indicator is correct before the preference write
      // below.
      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stores the enum constant name. getShuffleMode reads it back with valueOf, which
            // throws IllegalArgumentException if a stored name no longer matches a constant.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // A null or empty prompt, as the options menu passes, changes the mode without a toast.
      if (prompt != null && prompt.length() > 0) {
         showToast(prompt);
      }
   }

   /**
    * Tints the shuffle button: primaryColor when shuffling, secondaryColor otherwise. SHUFFLE
    * keeps whatever drawable the button already has, while the other modes set the shuffle icon.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton imageButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
      if (imageButton != null) {
         int colorForMode;
         // Modes outside SHUFFLE and SEQUENTIAL get the secondary tint and return early.
         switch (mode) {
            case SHUFFLE:
               colorForMode = primaryColor;
               break;
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               colorForMode = secondaryColor;
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }
         imageButton.setColorFilter(colorForMode, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Pushes the mode to the service first, then to this screen's playlist, then updates the
    * indicator and saves the mode under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
      // The service keeps its own repeat mode, so it is told even when it plays another screen's
      // playlist.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (prompt != null && prompt.length() > 0) {
         showToast(prompt);
      }
   }

   /**
    * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Both active
    * modes are tinted with primaryColor and OFF with secondaryColor, so the user can tell at a
    * glance whether repeat is on.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView imageView = ((ImageView)findViewById(R.id.indicator_repeat));
      if (imageView != null) {
         int colorForMode;
         // The SRC_IN filter set after the switch decides the final tint for the three known
         // modes.
         switch (mode) {
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               colorForMode = primaryColor;
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               colorForMode = primaryColor;
               break;
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               colorForMode = secondaryColor;
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }
         imageView.setColorFilter(colorForMode, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The same click listener is attached to both OK and Cancel, so it tells them apart by the
    * button code it receives. Back or tapping outside goes to cancelListener instead.
    */
   private void showConfirmDialog(String msg,
                                  DialogInterface.OnClickListener okClickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Lazily looks up the two buttons and shows exactly one of them.
    */
   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only while playing and only when the service plays this screen's playlist. For
      // example, if the service is playing another screen's playlist, this screen keeps showing
      // play.
      boolean show = playing && isServiceOnCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(show ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * True when the uri is non-null and differs from the last stream that gave no info. A null uri
    * gives false, so that stream goes straight to empty info.
    */
   private boolean isNewBadHtml(String newHtml) {
      return newHtml != null && !newHtml.equals(lastBadHtml);
   }

   /**
    * Records the request, then asks the user to grant write-settings access in the system settings
    * screen for this package. The answer arrives in onActivityResult, which restarts startSetSound
    * if access was granted.
    */
   private void requestWriteSettingsPermission(int type, int track) {
      pendingPermissionType = type;
      pendingPermissionTrack = track;
      DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  // This settings action exists only from API 23, which matches canWriteSettings,
                  // since it reports false only on API 23 and later.
                  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package uri makes the settings screen open directly on this app's entry.
                  intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
                  startActivityForResult(intent, REQUEST_PERMISSIONS_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  // Pressed cancel
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
               default:
                  pendingPermissionType = -1;
                  pendingPermissionTrack = -1;
                  break;
            }
         }
      };
      // Back or tapping outside drops the pending request, the same as Cancel.
      DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
         }
      };
      String msg = getString(R.string.write_settings_permission_request);
      showConfirmDialog(msg, okHandler, cancelHandler);
   }

   /**
    * Ignores null or empty prompts. Otherwise it reuses the single toast so quick taps replace the
    * text instead of stacking toasts.
    */
   private void showToast(String prompt) {
      if (prompt != null && prompt.length() > 0) {
         // Created lazily with empty text; setText fills it on every call.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(prompt);
            toast.show();
         }
      }
   }

   /**
    * Sets primaryColor from the theme when given -1, or from the given swatch color otherwise.
    * secondaryColor is then derived from the toolbar theme and primaryColor, and the colors are
    * applied to the controls. onCreate passes -1 and onToolbarSwatchReady passes the swatch title
    * color.
    */
   private void applyToolbarColors(int contentSwatchColor) {
      // If the theme attribute is missing, primaryColor keeps its earlier value, which starts as
      // TOOLBAR_LIGHT.
      if (contentSwatchColor == -1) {
         int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (colorTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, colorTheme));
         }
      }
      else {
         primaryColor = contentSwatchColor;
      }
      // Defaults to primaryColor, so without a toolbar theme both colors are equal and the
      // indicators look the same in every mode.
      secondaryColor = primaryColor;

      // The theme is looked up again here because the swatch branch above does not read it.
      int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (colorTheme != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, colorTheme), primaryColor);
      }

      // The play, pause, previous and next buttons and the time labels get primaryColor. The
      // shuffle and repeat indicators get secondaryColor, until their update methods recolor them
      // by mode.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   /**
    * Runs its checks in this order: external storage mounted, playlist present, valid position
    * with an item, not a live stream, and a phone radio present for ringtones. Each failed check
    * shows a long toast. If all pass, SetRingtoneService receives the item, the playlist folder
    * and the type, and its result comes back as a broadcast.
    */
   private void setRingtoneOfType(int trackPos, int ringtoneType) {
      // Requires the storage state to be exactly MEDIA_MOUNTED, so read-only storage also fails.
      boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (isMounted) {
         if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackPos)) {
               selectedItem = playlist.getItem(trackPos);
            }
            if (selectedItem != null) {
               // Live streams have no fixed file to copy, so they are refused for every sound
               // type.
               if (selectedItem.source.isLiveStream()) {
                  String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                  Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                  toast.show();
               }
               else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  int msg = R.string.unable_to_set_ringtone_on_wifi;
                  Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                  toast.show();
               }
               else {
                  // The playlist folder travels with the item so the service can find asset files
                  // stored under it.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else {
               int msg = R.string.error_could_not_get_selected_item;
               Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
               toast.show();
            }
         }
         else {
            int msg = R.string.error_no_playlist;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else {
         String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
         Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
         toast.show();
      }
   }

   /**
    * Looks up the total-time label once and keeps it. If the layout has no such view, the call
    * does nothing.
    */
   private void setTotalTime(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Marks the track as current, then, if the adapter has that item and the service exists, hands
    * the whole playlist to the service and sends a play intent with the track index. If the
    * service is not bound yet, the same intent is used to bind; otherwise the seek bar is
    * refreshed now. Without an item or a service, only the current index changes.
    */
   private void playTrack(int trackNum) {
      if (playlist != null) {
         // Setting the index first means the list highlights the track even if playback cannot
         // start.
         playlist.setCurrentIndex(trackNum);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         // The service is told to start at index 0 and not to play on its own; the play intent
         // with TRACK_INDEX chooses the track.
         audioService.startIndex = 0;

         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", trackNum);
         startService(intent);
         // Cleared so updateSeekBar fetches the new track's now-playing text instead of keeping
         // the old title.
         titleView = null;
         // onServiceConnected calls updateSeekBar itself, so the bound path skips it here.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateSeekBar();
         }
      }
   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   /**
    * Always returns audio_event.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps the three RingtoneManager types to their labels for the toast messages. Any other value
    * throws IllegalArgumentException, and setRingtoneOfType only receives the three mapped types.
    */
   private String getTypeLabel(int ringtoneType) {
      String text = "";
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return text;
   }

   /**
    * Stores the text in statusText before looking up the view, so the text is saved even while no
    * title view exists.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(trackTitle);
      }
   }

   /**
    * Builds a playlist carrying only the id, automatic expansion, the saved shuffle and repeat
    * modes and this activity's class name, makes it the manager's current playlist, and starts
    * EXPAND with the four resource arrays. The manager saves the result to the JSON file and
    * reports PLAYLIST_EXPANDED or ERROR. The refresh spinner starts at once or is deferred.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio296454_PlaylistManager.class);
      // This builder gets no resource arrays, unlike the one in onCreate; the track arrays travel
      // in the intent instead.
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio296454/playlist_775909_245788_296454";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.activityClassName = getClass().getName();
      // Stored as the manager's current playlist before the intent is sent, so the expansion
      // starts with this id and these modes.
      Playlist oldList = builder.build();
      Audio296454_PlaylistManager.setCurrentPlaylist(oldList);
      // The manager reads the track files, titles, descriptions and types from these array
      // resources.
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio296454_track_files);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio296454_track_titles);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio296454_track_descriptions);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio296454_track_types);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296454_playlist.json");
      // Asks the manager to write the expanded playlist to the same file that loadPlaylist reads.
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      // Runs after startService, so the spinner reflects the expansion that is now under way.
      updateRefreshMenu();
   }

   /**
    * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls to
    * the saved list position and, if a refresh is pending, may start track 0. Returns at once
    * before onCreate has set recyclerView.
    */
   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }
      // The adapter gets this activity as its item-click and context-menu listener.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio296454));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // Uses the activity-private preference store written by savePlaybackState, not the named
      // file from getPrefs.
      SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // A pending refresh starts track 0 only when the service is stopped, or paused on another
      // playlist. Either way the flag is cleared, so it fires at most once.
      if (pendingRefresh && playlist != null && audioService != null) {
         boolean onSamePlaylist = playlist.sameAs(audioService.getPlaylist());
         // Playback that is running is never interrupted, and a pause on this same playlist is
         // kept.
         if (audioService.isStopped() || (audioService.isPaused() && !onSamePlaylist)) {
            playTrack(0);
         }
         pendingRefresh = false;
      }
   }

   /**
    * A named file holding the shuffle and repeat modes, separate from the getPreferences store
    * that holds the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Activity.MODE_PRIVATE);
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF. The fallback to the playlist, the service, then OFF
    * applies only when the preference file cannot be obtained.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode mode = null;
      if (prefs != null) {
         String defMode = Playlist.RepeatMode.OFF.name();
         String value = prefs.getString("REPEAT_MODE", defMode);
         // valueOf throws IllegalArgumentException if the stored name matches no constant.
         mode = Playlist.RepeatMode.valueOf(value);
      }
      // Reached only when prefs was null, because valueOf never returns null.
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback chain as getRepeatMode
    * when the preference file is unavailable.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode mode = null;
      if (prefs != null) {
         String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
         String value = prefs.getString("PLAYLIST_MODE", defMode);
         mode = Playlist.ShuffleMode.valueOf(value);
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Saves the first fully visible row, or 0 when none is fully visible, together with the
    * playlist's player state name and current index. It is called from onPause and before a
    * refresh.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         // NO_POSITION is returned, for example, for an empty list or one where no row fits fully
         // on screen.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", index);
               if (playlist != null) {
                  // Written only when a playlist exists; the scroll index is written either way.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service exists, this screen has a playlist, and the two playlists are the
    * same by sameAs. Most controls and all service broadcasts depend on this check.
    */
   private boolean isServiceOnCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
   }

   /**
    * Below API 23 there is no runtime write-settings grant, so the check always passes there.
    */
   private boolean canWriteSettings() {
      boolean canWrite = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
      return canWrite;
   }

   /**
    * Reports true if the telephony service cannot be obtained. It reports false only when the
    * phone type is PHONE_TYPE_NONE, as on devices without a phone radio.
    */
   private boolean isCellularAvailable() {
      boolean available = true;
      TelephonyManager tMgr = (TelephonyManager)Audio296454.this.getSystemService(Context.TELEPHONY_SERVICE);
      if (tMgr != null) {
         // Any phone type other than NONE counts as available, whatever the current signal.
         available = tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return available;
   }

   /**
    * With a menu item, expanding its action view shows the spinner and the deferred flag is
    * cleared. Without one, the flag is set so onCreateOptionsMenu starts the spinner once the item
    * exists.
    */
   private void updateRefreshMenu() {
      if (refreshItem != null) {
         refreshItem.expandActionView();
         refreshAnimating = false;
      }
      else {
         refreshAnimating = true;
      }
   }

   /**
    * Collapses the spinner if the item exists and always clears the deferred flag, so a later menu
    * rebuild does not restart it.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         refreshItem.collapseActionView();
      }
      refreshAnimating = false;
   }

   /**
    * Refreshes the seek bar, time labels, title and play/pause buttons from the service. It is
    * called after binding, on Playing broadcasts, after playTrack and after a playlist load. The
    * bar stays disabled unless the service is playing this screen's playlist.
    */
   private void updateSeekBar() {
      // Looked up on every call because onStop clears the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // Disabling the bar keeps the user from seeking in a track that belongs to another
         // playlist.
         if (audioService == null || !isServiceOnCurrentPlaylist()) {
            seekBar.setEnabled(false);
         }
         else {
            seekBar.setEnabled(true);
            // Without a track the position resets to 0, and the time labels keep their current
            // text.
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               // The title is fetched only when titleView is null, which is after onStop, after
               // playTrack, or before the first lookup.
               if (titleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int currentPos = audioService.getPosition();
               // A position of -1 resets the bar and shows 0:00. The duration below uses the same
               // -1 rule.
               if (currentPos != -1) {
                  seekBar.setProgress(currentPos);
                  setCurrentTime(TimeFormatter.format(currentPos));
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int totalTime = audioService.getDuration();
               if (totalTime != -1) {
                  setTotalTime(TimeFormatter.format(totalTime));
               }
               else {
                  setTotalTime("0:00");
               }
               // Starts the once-a-second updater only while playing; it stops by itself once
               // playback ends.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // Replaced on each call, so only the latest listener is active.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                  // Only changes made by the user act. Changes made by setProgress arrive with the
                  // flag false and are ignored. The seek is sent only on this screen's playlist,
                  // but the label follows the thumb either way.
                  if (b && audioService != null) {
                     if (isServiceOnCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     Audio296454.this.setCurrentTime(TimeFormatter.format(progress));
                  }
               }
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Placed inside the enabled branch, so the buttons stay as they are when the service
            // is absent or on another playlist.
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Gives the manager this screen's playlist and asks it to write that playlist to the JSON file.
    * The manager answers with PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.action.SAVE", null, this,
            Audio296454_PlaylistManager.class);
      intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio296454_playlist.json");
      // Must come before startService, because the SAVE intent carries only the file name and the
      // playlist is taken from the manager's current one.
      Audio296454_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Prepares a newly loaded or expanded playlist before handing it to the service. When the
    * service holds a separate copy of the same playlist, the track the service is on is selected
    * in the new list, and the service's player state is copied over. If the service is on a
    * different playlist, the method returns without touching the service.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         // With no playlist in the service, the state copy is skipped and the new playlist is
         // handed over directly.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.isDebugEnabled();
            // When the service already shares the field's instance, no index needs to be copied.
            if (!servicePlaylist.isIdentical(playlist)) {
               // Returning here leaves another screen's playlist in the service.
               if (!servicePlaylist.sameAs(newPlaylist)) {
                  return;
               }
               // Select the track the service is on in the new playlist
               int index = servicePlaylist.getCurrentIndex();
               // The service's index is kept only when the item at that index is still the
               // service's current item. For example, index 2 holding the current item gives index
               // 2. Otherwise the current item is searched for in the new list, first by item and
               // then by uri; a uri found at position 4 gives index 4.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     // The uri search finds the track even when the loaded item differs from the
                     // service's object in other fields.
                     if (index == -1) {
                        index = newPlaylist.indexOf(current.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index of -1, or one past the end, leaves the new playlist's own current index
               // alone.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new playlist takes the service's playing, paused or stopped state, so list rows
            // show the right marker.
            newPlaylist.playerState = audioService.getState();
         }
         // Reached whenever the service's playlist was null or the same playlist, so the service
         // switches to the new object.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * A row tap plays that track through playTrack.
    */
   @Override
   public void onItemClick(int position) {
      // Negative positions, such as NO_POSITION for a row already removed, are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);
      getEventName();

      getActivityTitleForAnalytics();
   }

   /**
    * Adds the menu entries for one row. Each entry's item id is the row position, which
    * onContextItemSelected later uses to find the track. A row position outside the playlist, or a
    * missing playlist, adds nothing.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, int position) {
      if (playlist != null) {
         if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
               // The info entry is added only when an item exists; otherwise the header falls back
               // to a generic title.
               menu.setHeaderTitle(item.title);
               menu.add(MENU_GROUP_MP3_URL_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which matches the check in
            // setRingtoneOfType.
            if (ringtoneEnabled && isCellularAvailable()) {
               menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
               menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
               menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
               menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
         }
      }
   }

   /**
    * Uses the activity title resource, the same one shown in the toolbar.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio296454_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Returns false, so the base class does not apply a custom window color for this screen.
    */
   @Override
   protected boolean getHandleCustomWindowColor() {
      boolean handleCustomColor = false;
      return handleCustomColor;
   }

   /**
    * Activity class names read from a string-array resource; the base class compares them with the
    * parent screen.
    */
   @Override
   public String[] getParentClassNamesArray() {
      String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
      return parentClassNamesArray;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * Asks the shared ParentChecker whether the parent can be reached for the given style name.
    */
   @Override
   protected boolean isParentReachable() {
      boolean parentIsReachable = activityHelper.isReachable(this, "material");
      return parentIsReachable;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Handles the return from the write-settings screen. If access is now granted and a request is
    * pending, it re-enters startSetSound, which may go on to ask for the storage permission. If
    * access is still missing, the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_PERMISSIONS_WRITE_SETTINGS:
            if (canWriteSettings()) {
               // The check on both fields guards against a result arriving after the request was
               // already cleared.
               if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                  startSetSound(pendingPermissionType, pendingPermissionTrack);
               }
            }
            else {
               pendingPermissionType = -1;
               pendingPermissionTrack = -1;
            }
            break;
      }
      // Every request code, including 50, is also passed to the base class.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches control-button taps by view id. Play hands the playlist to the service and sends a
    * play intent. Pause and stop send service intents. Previous and next go through the service
    * when it plays this playlist, and otherwise only move the highlighted track. Shuffle toggles,
    * and repeat cycles through its three modes.
    */
   @Override
   public void onClick(View view) {

      if (view == null) {
         return;
      }

      int id = view.getId();

      // Play always hands this screen's playlist to the service first, so it takes over from any
      // other screen's playlist.
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track comes from the playlist's current index, or 0 when there is no playlist.
            int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", trackNum);
            // Player type 0 is sent in the same way as the bind intent in onStart.
            intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();

            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // The service moves within its own playlist only when that playlist is this screen's.
         if (isServiceOnCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            // Without the service, the local index moves back and the list is redrawn so the
            // highlight follows; nothing plays.
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            int msg = R.string.error_no_playlist;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else if (id == R.id.next) {
         if (isServiceOnCurrentPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            int msg = R.string.error_no_playlist;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggles between the two modes, and the new mode is saved through setShuffleMode.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
         // mode.
         Playlist.RepeatMode mode = getRepeatMode();
         switch (mode) {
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

   /**
    * Handles a context-menu choice. The item id is the row position, and the group chooses the
    * action. Cases that break without acting still reach the final return true, so only id -1 and
    * unknown groups reach the base class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem selectedItem = null;
      Intent intent = null;

      int type = item.getItemId();
      // An id of -1 is not a row position, so the base class handles the item.
      if (type == -1) {
         return super.onContextItemSelected(item);
      }

      int group = item.getGroupId();

      // Track positions from the item id go to playlist.getItem without the range check used by
      // onCreateContextMenu.
      switch (group) {
         case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
               // The write-settings access is checked first; the storage permission is checked
               // afterwards inside startSetSound.
               if (canWriteSettings()) {
                  startSetSound(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, type);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, type);
               }
               return true;
            }
            break;

         case MENU_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  startSetSound(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, type);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, type);
               }
               return true;
            }
            break;

         case MENU_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  startSetSound(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, type);
               }
               else {
                  requestWriteSettingsPermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, type);
               }
               return true;
            }
            break;

         case MENU_GROUP_SHARE:
            // Share is offered only when enabled, and builds plain text for the system share
            // sheet.
            if (shareEnabled) {
               if (playlist != null) {
                  selectedItem = playlist.getItem(type);
                  if (selectedItem != null) {
                     String msg = buildTrackDescription(selectedItem);
                     // An empty description falls back to a listening-to message with the app
                     // name.
                     if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, AppInfo.getName(this, activeColorIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, msg);
                  }
                  else {
                     int msg = R.string.error_could_not_get_selected_item;
                     Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                     toast.show();
                  }
               }
               else {
                  int msg = R.string.error_no_playlist;
                  Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                  toast.show();
               }
               if (intent != null) {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         // Starts the info flow. The item is recorded and the loading dialog is shown, and
         // onPrepareDialog, which runs before the dialog appears, starts the fetch for
         // gettingTrackItem.
         case MENU_GROUP_MP3_URL_INFO:
            if (playlist != null) {
               selectedItem = playlist.getItem(type);
               if (selectedItem != null) {
                  selectedItem.source.isLiveStream();
                  // Must be set before showDialog, because onPrepareDialog reads it to decide
                  // which fetch to run.
                  gettingTrackItem = selectedItem;
                  showDialog(DIALOG_ID_LOADING);
               }
            }
            break;

         // Resume uses the same path as play, and the play intent continues the track from the
         // service's side.
         case MENU_GROUP_PLAY:
         case MENU_GROUP_RESUME:
            playTrack(type);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

         case MENU_GROUP_PAUSE:
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null) {
               boolean onSamePlaylist = playlist.sameAs(audioService.getPlaylist());
               // A row of another playlist, or another row of this one, makes the case break
               // without sending anything.
               boolean isSelectedTrack = onSamePlaylist && playlist.isCurrentIndex(type);
               if (isSelectedTrack) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            break;

         case MENU_GROUP_STOP:
            if (audioService != null && playlist != null) {
               boolean onSamePlaylist = playlist.sameAs(audioService.getPlaylist());
               boolean isSelectedTrack = onSamePlaylist && playlist.isCurrentIndex(type);
               if (isSelectedTrack) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                  return true;
               }
            }
            break;

         // Downloads need a track that is downloadable and not a live stream. A bound cache
         // service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true is sent,
         // which starts the cache service if needed.
         case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               selectedItem = playlist.getItem(type);
               // The live-stream check is repeated here because the menu entry may be built
               // without it.
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                  // The third argument follows the intent path: true here and in the AUTOPLAY
                  // extra, false for a plain download.
                  if (cacheService != null) {
                     cacheService.requestDownload(selectedItem.uri, false, true);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", selectedItem.uri);
                     serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
                     startService(serviceIntent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
            }
            break;

         // Same as download-and-play, but with autoplay false on both paths.
         case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
               selectedItem = playlist.getItem(type);
               if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.requestDownload(selectedItem.uri, false, false);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", selectedItem.uri);
                     serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
                  return true;
               }
            }
            break;

         // Cancelling needs the bound cache service; there is no intent fallback, so with no
         // binding the case breaks.
         case MENU_GROUP_CANCEL_DOWNLOAD:
            if (playlist != null && cacheService != null) {
               selectedItem = playlist.getItem(type);
               if (selectedItem != null) {
                  cacheService.cancelDownload(selectedItem.uri);
                  return true;
               }
            }
            break;

         // Deletes the cached file through the bound service, or through a DELETE intent when the
         // service is not bound.
         case MENU_GROUP_REMOVE_DOWNLOAD:
            if (playlist != null) {
               selectedItem = playlist.getItem(type);
               if (selectedItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(selectedItem.uri);
                  }
                  else {
                     Intent serviceIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", selectedItem.uri);
                     startService(serviceIntent);
                  }
                  return true;
               }
            }
            break;

         // Resets the saved progress of a track to 0. If that track is the one playing in the
         // service, the service also seeks to 0. The list is redrawn so the row shows the reset.
         case MENU_GROUP_SAVE_CACHE:
            if (audioService != null && playlist != null) {
               boolean haveCache = false;
               boolean onSamePlaylist = playlist.sameAs(audioService.getPlaylist());
               boolean isSelectedTrack = onSamePlaylist && playlist.isCurrentIndex(type);
               // The service rewinds even when the cache service is unbound, and the list is still
               // redrawn.
               if (isSelectedTrack) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(type), 0);
                  }
                  haveCache = true;
               }
               else if (cacheService != null) {
                  // Another track's progress can only be reset through a bound cache service.
                  cacheService.setProgress(playlist.getUri(type), 0);
                  haveCache = true;
               }
               // Returns true only if an adapter existed to redraw; otherwise the case breaks and
               // the final return still yields true.
               if (haveCache) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Every case that breaks lands here, so the menu treats the choice as handled.
      return true;
   }

   /**
    * Builds the controls and list, restores the saved dialog and refresh state, and then picks the
    * playlist source. If the manager is idle, an expandable playlist is loaded from its file and
    * any other playlist is built at once from resources. If the manager is busy, the screen waits
    * for its broadcast. It finishes with the volume stream, content ad, rotation and control
    * colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio296454_activity_title);

      // The controls are inflated from a ViewStub, and a failed inflation hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML;
         // onToolbarSwatchReady relies on that id to find the controls bar.
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         // The inflated view is null only if inflation produced nothing; the stub is then hidden.
         if (inflated == null) {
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
      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }
      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // setHasFixedSize tells the list its size does not change with adapter contents, which saves
      // layout passes.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Read only once per instance, since the field starts at -1.
      if (activeColorIndex == -1) {
         activeColorIndex = AppInfo.getIndex(this);
      }

      boolean showingAlready = false;
      // Instance state exists only after recreation. The keys used here must match those written
      // in onSaveInstanceState.
      if (savedInstanceState != null) {
         showingAlready = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingAlready;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         // A saved item means a fetch was running, so the info dialog counts as showing and the
         // playlist loads with maximum age 0.
         gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackItem != null) {
            showingAlready = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is shown again at once, before the service is bound.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Always reset on creation, so a saved value never carries over.
      pendingRefresh = false;

      // While the manager is loading or expanding, this screen must not start its own request.
      boolean isManagerUsable = !Audio296454_PlaylistManager.isLoadingOrExpanding(this);

      if (isManagerUsable) {
         // The track types and files decide whether the manager must expand the list.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio296454_track_types, R.array.Audio296454_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Maximum age 0 is used when the info dialog is showing or being fetched; otherwise
            // one day. The playlist arrives later through PLAYLIST_LOADED, or NOT_LOADED, which
            // triggers an expansion.
            loadPlaylist((showingTrackInfo || showingAlready) ? 0 : AlarmManager.INTERVAL_DAY);
         }
         else {
            // Builds the playlist in place from the four resource arrays, with the same id and
            // modes as expandPlaylist.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio296454/playlist_775909_245788_296454";
            builder = builder.withResources(this, R.array.Audio296454_track_files, R.array.Audio296454_track_titles,
                  R.array.Audio296454_track_descriptions, R.array.Audio296454_track_types);
            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.activityClassName = getClass().getName();
            // The non-expandable playlist is ready now, so the adapter is filled right away.
            playlist = builder.build();
            refreshAdapter();
         }
      }
      else {
         // On recreation the restored flags are kept; only a fresh start recomputes them.
         if (savedInstanceState == null) {
            playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio296454_track_types, R.array.Audio296454_track_files);
         }

         // Restarts the spinner for an expansion started earlier, since the new menu item has no
         // spinner yet.
         if (Audio296454_PlaylistManager.isExpanding(this)) {
            updateRefreshMenu();
         }
      }

      // Makes the hardware volume keys adjust music volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);

      // The window manager service is cast without a null check; only the display is checked.
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks for the theme's primary color. The toolbar swatch may replace it later through
      // onToolbarSwatchReady.
      applyToolbarColors(-1);
   }

   /**
    * Creates the two managed dialogs. The info dialog inflates and keeps trackInfoView for
    * onPrepareDialog to fill, and both OK and cancel mark the info as closed. The loading dialog
    * is an indeterminate progress dialog whose cancel stops the fetch.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      String msg = null;
      Dialog dialog = null;

      switch (id) {
         case DIALOG_ID_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because AlertDialog supplies the container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;

         // The message is fixed; onPrepareDialog starts the fetch that this dialog waits on.
         case DIALOG_ID_LOADING:
            ProgressDialog progress = new ProgressDialog(this);
            msg = getString(R.string.getting_track_info);
            progress.setMessage(msg);
            progress.setIndeterminate(true);
            // Cancel does something only while a task exists. removeDialog then forces a new
            // dialog on the next show.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     gettingTrackItem = null;
                     removeDialog(DIALOG_ID_LOADING);
                  }
               }
            };
            progress.setOnCancelListener(cancelListener);
            dialog = progress;
            break;
      }

      // Unknown ids go to the base class.
      if (dialog != null) {
         return dialog;
      }

      return super.onCreateDialog(id);
   }

   /**
    * Inflates the options menu, pins share as a toolbar action with its icon, and keeps the
    * refresh item only for expandable playlists. The refresh item is stored for the spinner calls,
    * and a deferred spinner start is replayed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // With share disabled the item is removed, so onOptionsItemSelected never sees it.
      if (shareInMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // Storing the item here lets later updateRefreshMenu calls start the spinner directly
      // instead of deferring it.
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         // Replays a spinner requested before the menu existed, including one restored from
         // instance state.
         if (refreshAnimating) {
            updateRefreshMenu();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      // Uses a three-argument overload of the base class to finish building the menu.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Loads the content ad again after the base class's delayed-ad step.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, adLayout);
   }

   /**
    * Cancels a running info fetch so its callback does not post dialogs to a destroyed screen.
    * Unbinding happens earlier, in onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      gettingTrackItem = null;
      // Only the reference is dropped; the service connection itself was ended in onStop.
      audioService = null;
   }

   /**
    * Handles options-menu choices. Repeat, stop, current-track, refresh and share mark the item
    * handled and return true. Shuffle items change the mode but stay unhandled, so their return
    * value comes from the base class. Repeat choices act only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      Playlist.ShuffleMode mode = null;
      Playlist.RepeatMode repeatMode = null;

      // Handle item selection
      switch (item.getItemId()) {
         // The mode changes without a toast, because the menu check mark shows it instead.
         case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;

         case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;

         // With no playlist, the repeat items are left to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         // Always shows the no-current-track message.
         case R.id.goto_current_track: {
            int msg = R.string.no_current_track;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
         }

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;

         // Saves the scroll position first, then asks the manager to expand again from resources.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // Shares what the service is playing when it has a track; otherwise it describes this
         // playlist's current item. Empty text falls back to the app name.
         case R.id.share: {
            String msg;
            // The service's track is used even when the service plays another screen's playlist.
            if (audioService != null && audioService.hasTrack()) {
               msg = "";
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  // The no_track placeholder is never shared as if it were a title.
                  if (!title.equals(getString(R.string.no_track))) {
                     msg = getString(R.string.listening_to, title);
                  }
               }
               // A shareable url is appended after a space, or stands alone when there is no title
               // text.
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null) {
                  if (item2.hasShareableUrl()) {
                     if (msg.length() > 0) {
                        msg += " ";
                     }
                     msg += item2.uri;
                  }
               }
            }
            else {
               // A current index of -1 leaves the text empty, which triggers the app-name
               // fallback.
               msg = "";
               if (playlist != null) {
                  int pos = playlist.getCurrentIndex();
                  if (pos != -1) {
                     msg = buildTrackDescription(playlist.getCurrentItem());
                  }
               }
            }
            // Covers an empty title, the no_track title, and the absence of both service and
            // playlist.
            if (msg.length() == 0) {
               msg = getString(R.string.listening_to, AppInfo.getName(this, activeColorIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
         }
      }

      // Unhandled items go to the base class, which decides whether to report them handled.
      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Saves the scroll position and player state, and clears the retained-instance flag.
    */
   @Override
   protected void onPause() {
      super.onPause();
      // Runs on every pause, so the list position is restored even after the process is killed.
      savePlaybackState();
      retainedInstance = false;
   }

   /**
    * Fills the info dialog from the trackInfo fields, or starts the right fetch for the loading
    * dialog. For the loading dialog, live streams use HtmlFetchTask unless the uri failed before,
    * asset files use AssetInfoTask, and other tracks use StreamMetadataTask. Every path ends in a
    * showTrackInfo callback or a posted runnable that opens the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_ID_INFO) {
         // The view is filled only while the info is marked showing. Each optional section shows
         // its heading, rule and text together only when its text is non-empty.
         if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The album, year, stream and description sections below follow the same show-or-hide
            // pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The saved scroll offset is restored only when the description is shown, since
                  // the description is what makes the dialog scroll.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted so the scroll runs after layout; before layout the scroll view has
                     // no content height to scroll into.
                     scrollView.post(new Runnable() {
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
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
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DIALOG_ID_LOADING) {
         // A local copy is used so the callbacks below keep the item after the field is cleared.
         final AudioItem trackItem = gettingTrackItem;
         if (trackItem != null) {
            // Stream status comes from the stream's status page; the file tags of ordinary tracks
            // are read separately.
            if (trackItem.source.isLiveStream()) {
               // A uri that failed before skips the network fetch and goes straight to empty
               // stream info.
               if (isNewBadHtml(trackItem.uri)) {
                  gettingTrackItem = trackItem;
                  HtmlFetchTask.ResultListener infoCallback = new HtmlFetchTask.ResultListener() {
                     @Override
                     public void onResult(ShoutcastInfo info) {
                        // Storing the uri means that reopening this stream's info skips the fetch.
                        if (info == null || info == ShoutcastInfo.empty()) {
                           // Remember the stream whose status page could not be read
                           lastBadHtml = trackItem.uri;
                        }
                        showTrackInfo(trackItem, info);
                     }
                  };
                  // The task is kept in infoTask so the loading dialog's cancel and onDestroy can
                  // stop it.
                  HtmlFetchTask fetchTask = new HtmlFetchTask(infoCallback);
                  infoTask = fetchTask;
                  fetchTask.execute(new String[] {trackItem.uri});
               }
               else {
                  // The status page of this stream could not be read before:
                  showTrackInfo(trackItem, ShoutcastInfo.empty());
               }
            }
            else {
               // Non-stream items read their artist, album and year tags through a
               // TrackInfoCallback.
               gettingTrackItem = trackItem;
               TrackInfoCallback infoCallback = new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(TrackInfo info) {
                     showTrackInfo(trackItem, info);
                  }
               };
               // Assets are opened through the AssetManager. Other uris are read by
               // StreamMetadataTask.
               if (trackItem.isAsset()) {
                  AssetInfoTask infotask = new AssetInfoTask(infoCallback);
                  infoTask = infotask;
                  try {
                     // For example, folder audio and uri a.mp3 give audio/a.mp3. A null or empty
                     // folder uses the uri alone.
                     String fullPath = trackItem.uri;
                     String folderPath = playlist != null ? playlist.folder : null;
                     if (folderPath != null && !"".equals(folderPath)) {
                        fullPath = folderPath + "/" + fullPath;
                     }
                     // openFd throws IOException for a missing asset, and for an asset stored
                     // compressed, which cannot be opened as a file descriptor.
                     infotask.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                  }
                  catch (IOException e) {
                     // On failure the info still opens, with title and description only, through
                     // the same posted path used on success.
                     e.printStackTrace();
                     infoTask = null;
                     gettingTrackItem = null;
                     if (handler != null) {
                        handler.post(new Runnable() {
                           public void run() {
                              removeDialog(DIALOG_ID_LOADING);
                              trackInfoTitle = trackItem.title;
                              trackInfoShoutcast = "";
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoDescription = trackItem.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              Audio296454.this.showDialog(DIALOG_ID_INFO);
                           }
                        });
                     }
                  }
               }
               else {
                  // Remote files are read by uri on a background task.
                  StreamMetadataTask streamTask = new StreamMetadataTask(infoCallback);
                  infoTask = streamTask;
                  streamTask.execute(new String[] {trackItem.uri});
               }
            }
         }
         else {
            // With no item, the info dialog shows the no-title text and empty sections, so the
            // loading dialog never stays up.
            if (handler != null) {
               handler.post(new Runnable() {
                  public void run() {
                     removeDialog(DIALOG_ID_LOADING);
                     trackInfoTitle = getString(R.string.track_has_no_title);
                     trackInfoShoutcast = "";
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = "";
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     Audio296454.this.showDialog(DIALOG_ID_INFO);
                  }
               });
            }
         }
      }
   }

   /**
    * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
    * is about to show.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Check the current shuffle mode:
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            // Check appropriate value:
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            int groupId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            MenuItem subitem = submenu.findItem(groupId);
            if (subitem != null) {
               subitem.setChecked(true);
            }
         }
      }

      // Check the current repeat mode:
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null) {
            // Check appropriate value:
            Playlist.RepeatMode mode = getRepeatMode();
            int groupId;
            // Unknown repeat modes check the off entry.
            switch (mode) {
               case ONE_TRACK:
                  groupId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  groupId = R.id.repeat_mode_all;
                  break;
               default:
                  groupId = R.id.repeat_mode_off;
                  break;
            }
            MenuItem subitem = submenu.findItem(groupId);
            if (subitem != null) {
               subitem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Continues a set-sound request after the storage permission dialog. The request code is the
    * sound type, and the track comes from pendingPermissionTrack. A denial does nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE: {
            // An empty result array means the request was interrupted, and it counts as a denial.
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Cleared for every request code, including those passed to the base class.
      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
   }

   /**
    * When returning to a stopped screen with an expandable playlist, refreshes the ads and picks
    * up the manager's latest result. An expanded list is expanded again from resources, and a
    * saved one is loaded with a one-day maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      // Non-expandable playlists are built once in onCreate and need nothing here.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio296454_PlaylistManager.getStatus(this);
         // Statuses other than EXPANDED and SAVED, such as a request still running, trigger
         // nothing.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(AlarmManager.INTERVAL_DAY);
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
    * Records that the instance is being carried across a configuration change; onPause clears the
    * flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainedInstance = true;
      Object instance = super.onRetainCustomNonConfigurationInstance();
      return instance;
   }

   /**
    * Saves the info dialog contents, the pending fetch item, the bad-stream uri, the refresh flags
    * and the title, under keys that must match those read in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // A running fetch is saved so that the recreated screen shows the loading flow again and
      // loads the playlist with maximum age 0.
      if (gettingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the info is showing; otherwise no
      // offset is written and onCreate falls back to 0.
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

      // Lets a recreated screen restart the spinner and rebuild the refresh item as before.
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service unless a bind is already pending or done, binds the cache service,
    * registers the three receivers once, and refreshes the seek bar.
    */
   @Override
   protected void onStart() {
      super.onStart();

      // Read on each start, so changes made on other screens apply when this one returns.
      playerType = PodcastPreferences.getPlayerType(this);

      // bindRequested stops a second bind while onServiceConnected is still pending.
      if (!serviceBound && !bindRequested) {
         bindRequested = true;

         // The START action and player type 0 travel with the bind intent.
         Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache connection switches the cache file and starts CacheSyncTask as soon as it
      // connects.
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop clears the fields, so
      // a start never registers one twice.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         // Registered through registerAppReceiver, which chooses the API 33 overload.
         if (audioServiceReceiver != null) {
            registerAppReceiver(audioServiceReceiver, filter);
         }
      }

      // Listens for the outcome of SetRingtoneService requests.
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerAppReceiver(ringtoneReceiver, filter);
         }
      }

      // Listens for the manager's load, save and expand results for this playlist and drives
      // PlaylistManagerReceiver.
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerAppReceiver(playlistReceiver, filter);
         }
      }

      // The service is usually not connected yet, so the bar stays disabled until
      // onServiceConnected refreshes it again.
      updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already busy with it, cancels the cache
    * sync, unbinds both services, unregisters all receivers, drops cached views and stops the
    * spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();

      // Skipped while the manager is saving or expanding, so this save does not overwrite that
      // work in the file.
      if (playlistExpandable && !Audio296454_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      // Cancelling stops the per-track loop at its next check and suppresses the list redraw.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // bindRequested is cleared with serviceBound so the next onStart binds again.
      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // Unregistered so that no broadcasts reach a stopped screen; the fields are reset so onStart
      // registers again.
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

      // Views are looked up again after restart, and a null titleView makes updateSeekBar reload
      // the title.
      titleView = null;
      seekBar = null;

      // Also clears the deferred flag, so a later menu rebuild does not restart the spinner.
      stopRefreshAnimation();
   }

   /**
    * Colors the controls bar with the swatch background, except when the background equals the
    * constant below, and always recolors the controls from the swatch title color.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchBgColor, int swatchTitleTextColor) {
      // A swatch background equal to this constant leaves the controls bar's background untouched.
      if (swatchBgColor != 0xFFFFFFFF) {
         toolbarColor = swatchBgColor;

         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      // The title text color becomes primaryColor.
      applyToolbarColors(swatchTitleTextColor);
   }

   /**
    * Left empty, so the base class's handling of this callback does not run.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Supplies the layout that holds the controls stub, the list and the content ad area.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Updates the controls from service broadcasts. It ignores every broadcast while the service is
    * not playing this screen's playlist.
    */
   public class AudioServiceReceiver extends android.content.BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Filtering here keeps another screen's playback from changing this screen's title, time
         // or buttons.
         if (!isServiceOnCurrentPlaylist()) {
            return;
         }
         if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
            String value = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
            intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
            // valueOf throws on a missing or unknown state string.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

            // Each state resets the blinker and time label in its own way; Paused is the only
            // state that starts blinking.
            switch (state) {
               // A new track is loading, so the title, time and bar reset at once and the pause
               // button shows.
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
                  setCurrentTime("0:00");
                  break;

               // updateSeekBar reads the duration and starts the once-a-second updater.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               // Paused shows the play button and blinks the time.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               // The seek bar may have been cleared by onStop, so it is looked up again before
               // being reset.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && currentTimeView != null) {
                     blinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is cleared unless it already shows the no_track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
            }

            // Every state change redraws the list so each row's playing marker follows the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
            // Moves the bar and label to the position the service reports, 0 if the extra is
            // missing.
            if (seekBar != null) {
               int pos = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
               seekBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            }
         }
         else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String value = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
            // Empty text becomes no_track. While the service is stopped, a title other than
            // no_track becomes empty instead, matching the Stopped state handling.
            if (value == null || value.length() == 0) {
               value = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               // Example: if stopped while showing Song, a new non-empty text is blanked, while a
               // screen showing no_track takes the new text.
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  value = "";
               }
            }
            setTrackTitle(value);
         }
         else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
            // Playback errors are shown in the title line; a missing message leaves the title
            // unchanged.
            String value = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
            if (value != null) {
               setTrackTitle(value);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Cache broadcasts need no handling here.
      }
   }

   public class SetRingtoneReceiver extends android.content.BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the manager's results. A loaded or expanded playlist replaces this screen's playlist,
    * takes the saved modes, is synced with the service and is shown. PLAYLIST_NOT_LOADED falls
    * back to an expansion. An expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist is replaced. The service receives the new list only if
            // it exists and holds either no playlist or the same one as before.
            boolean updateService = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager's current playlist is the one it just loaded from the file.
            Playlist loaded = Audio296454_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               playlist = loaded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               savePlaylist();
               // syncServicePlaylist has usually handed the list over already; this covers a
               // service whose playlist was null.
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               // A paused service on this playlist starts the time blinking, since no state
               // broadcast comes for the new list.
               if (audioService != null && isServiceOnCurrentPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }
         else if ("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed or stale load rebuilds the playlist from resources through the manager.
            expandPlaylist();
         }
         else if ("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The same handling as a load, except that there is no save, because the manager saves
            // after expanding, and that the spinner stops.
            boolean updateService = true;
            if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().sameAs(playlist)) {
               updateService = false;
            }
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expanded = Audio296454_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               playlist = expanded;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Stops the spinner even when the manager returned no playlist.
            stopRefreshAnimation();
         }
         else if ("com.zalmerex.mcmwmixfuleragem.Audio296454.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect.
               switch (PlaylistStatus.valueOf(status)) {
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
    * Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {

      // Takes the service instance from the binder, refreshes the controls, and reconciles
      // playlists. An empty service gets this screen's playlist. A service holding the same
      // playlist is adopted, so both share one object. A service on another playlist keeps it, and
      // the controls show play.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Bound to the service: get the service instance from the binder
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         // Must be set before anything else uses the service; onStop unbinds only when it is true.
         serviceBound = true;

         updateSeekBar();
         // A paused service starts the time blinking at once, since no state broadcast arrives on
         // bind.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         // With no playlist yet, the reconciliation waits for PLAYLIST_LOADED or
         // PLAYLIST_EXPANDED.
         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               // A missing or empty service playlist is replaced by this one without starting
               // playback.
               if (servicePlaylist == null || servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               else if (playlist.sameAs(servicePlaylist)) {
                  // Adopting the service's instance lets shuffle and index changes reach both at
                  // once, and setShuffleMode then shuffles only once.
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
               // A pending refresh starts track 0 here when the service connects after the
               // playlist is ready.
               if (pendingRefresh) {
                  playTrack(0);
                  pendingRefresh = false;
               }
            }
         }
         // Reads the saved modes rather than the service's, so the indicators match the
         // preferences.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the bound flag is cleared. The service reference stays until onDestroy, and other
         // code checks audioService rather than serviceBound.
         serviceBound = false;
      }
   };

   /**
    * Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {

      // Takes the cache service from the binder, points it at this playlist's cache file, then
      // starts CacheSyncTask to reconcile the cache entries with the files on disk and with
      // playback.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // Bound to the service: get the service instance from the binder
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // The cache file must be switched before the sync, so the task reads this playlist's
         // entries.
         cacheService.switchCache("Audio296454_cache.dat");
         // sync the tracks' cache states with their files and the player
         cacheTask = new CacheSyncTask();
         // The task reads the playlist, the service and the cache service through this reference
         // while it runs.
         cacheTask.activity = Audio296454.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag is cleared; onStart binds again when cacheBound is false.
         cacheBound = false;
         infoTaskRef = null;
      }
   };

   /**
    * Cleared when the cache service disconnects.
    */
   private BackgroundTask infoTaskRef;

   /**
    * Syncs the cache entries of the playlist with the files on disk and with the current playback state.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * The owning screen. Its fields are read from the background thread, and onPostExecute uses
       * its list view.
       */
      Audio296454 activity;

      /**
       * Empty, so a cancelled sync neither redraws the list nor reports anything.
       */
      @Override
      protected final void onCancelled() {

      }

      /**
       * Walks every track of the playlist until cancelled. Downloaded entries whose file is gone
       * are marked not downloaded. When auto-download is on, queued entries are requested. Stale
       * PLAYING or STREAMING markers are set to STOPPED, and the current track gets its live
       * state. Without a service, only the downloaded check runs. Returns whether anything
       * changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         // The playlist and service are read once, so a swap on the main thread during the loop
         // does not change what this pass checks.
         final Playlist playlist = activity.playlist;
         final AudioService audioService = activity.audioService;
         boolean changed = false;
         // The sync needs both a playlist and the cache service; otherwise it reports no change.
         if (playlist != null && activity.cacheService != null) {
            boolean keepOffline = CacheSettings.isCacheEnabled();
            boolean autoCache = CacheSettings.isAutoDownload();
            if (audioService != null) {
               // Only when the service plays this same playlist is any row treated as now playing.
               boolean playingNow = playlist.sameAs(audioService.getPlaylist());
               // When the service is on another playlist, the empty item is the comparison target,
               // so rows are matched against it instead of a real track.
               AudioItem nowPlaying = playingNow ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               // The cancel check on every track ends the walk soon after onStop cancels the task.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String itemHash = item.uri;
                     // The track's uri is its cache key throughout the loop.
                     boolean isNowPlaying = item.isSameAs(nowPlaying);
                     if (activity.cacheService.isTracked(itemHash)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemHash);
                        // A downloaded entry stays downloaded only while offline caching is on and
                        // its file still exists on disk.
                        if (cacheItem.downloaded) {
                           boolean retain = false;
                           // With offline caching off, retain stays false, so every downloaded
                           // entry is marked not downloaded.
                           if (keepOffline && activity.cacheService != null && itemHash != null && itemHash.length() > 0) {
                              String localName = activity.cacheService.getFilePath(itemHash);
                              File file = new File(localName);
                              if (file.exists()) {
                                 retain = true;
                              }
                           }
                           // A downloaded flag without a kept file is cleared so the row no longer
                           // offers the local copy.
                           if (!retain) {
                              activity.cacheService.setDownloaded(itemHash, false);
                              changed = true;
                           }
                        }
                        // The state is read from the cache item fetched before setDownloaded
                        // changed the entry.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are downloaded only when auto-download is on, and never
                        // for live streams or non-downloadable tracks.
                        if (autoCache && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLiveStream()) {
                              activity.cacheService.requestDownload(item.uri, false, false);
                           }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING marker is kept only on the service's current
                           // track of this playlist.
                           if (!playingNow || !isNowPlaying) {
                              activity.cacheService.setStatus(itemHash, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The current track gets STREAMING or PLAYING while playing, or PAUSED while
                     // paused, and this counts as a change.
                     if (playingNow && isNowPlaying) {
                        boolean set = false;
                        // A stopped service leaves the current row's state unchanged.
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              activity.cacheService.setStatus(itemHash, CacheItem.CacheState.STREAMING);
                              set = true;
                           }
                           else {
                              activity.cacheService.setStatus(itemHash, CacheItem.CacheState.PLAYING);
                              set = true;
                           }
                        }
                        else if (audioService.isPaused()) {
                           activity.cacheService.setStatus(itemHash, CacheItem.CacheState.PAUSED);
                           set = true;
                        }
                        if (set) {
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the service, only the downloaded check runs and the playback states are
               // left unchanged.
               int count = playlist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String itemHash = item.uri;
                     boolean retain = false;
                     if (activity.cacheService.isTracked(itemHash)) {
                        CacheItem cacheItem = activity.cacheService.getItem(itemHash);
                        if (cacheItem.downloaded) {
                           if (keepOffline && activity.cacheService != null && itemHash != null && itemHash.length() > 0) {
                              String localName = activity.cacheService.getFilePath(itemHash);
                              File file = new File(localName);
                              if (file.exists()) {
                                 retain = true;
                              }
                           }
                           if (!retain) {
                              activity.cacheService.setDownloaded(itemHash, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }
         // Boxed because the task's result type is Object; onPostExecute unboxes it.
         return new Boolean(changed);
      }

      /**
       * Redraws the list on the main thread only when the sync changed something and was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         // Unboxing a null result would throw, but doInBackground always returns a Boolean.
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Registers a broadcast receiver. From API 33 this uses the RECEIVER_NOT_EXPORTED flag, so only
    * broadcasts from this app reach it; older versions use the plain overload.
    */
   private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      // TIRAMISU is API 33, where registering a receiver for non-system broadcasts requires an
      // exported or not-exported flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         registerReceiver(receiver, filter);
      }
   }
}
