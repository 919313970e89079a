/*
 * Runs a music-player screen for one bundled playlist. It lists the tracks in a RecyclerView,
 * binds to AudioService for playback and to AudioCacheService for download state, and mirrors
 * playback in a seek bar, time labels and play/pause buttons. Loading, expanding and saving the
 * playlist go through Audio294076_PlaylistManager: the activity starts that service with an
 * intent, passes the Playlist through its static current-playlist slot, and reacts to the
 * broadcasts it sends back. Bindings and broadcast receivers exist only between onStart and
 * onStop, so updates that arrive outside that window are not seen. Shuffle and repeat modes are
 * kept in a named preferences file and pushed to both the local playlist and the service's
 * playlist.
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
import android.graphics.Color;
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

public class Audio294076 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Starts at -1, meaning not yet set, and onCreate then replaces it with AppInfo.getIndex. The
	 * value is passed to AppInfo.getName when share text has to fall back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Holds the last text given to setTrackTitle. It is saved in the instance bundle and compared
	 * with the no_track string to decide whether a Stopped state should blank the title.
	 */
	private String statusText;
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means no ringtone action is waiting. Values 1, 2 and 3 stand for ringtone, notification
	 * and alarm, and the same number is used as the permission request code so that
	 * onRequestPermissionsResult can resume the action.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so masking it with 0xDFFFFFFF gives 0xDFFFFFFF: white at alpha
	 * 0xDF, which is 223 of 255. These are the defaults until applyThemeColors picks theme-based
	 * colors.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff, inactiveColor = Color.WHITE & 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested and cleared only in onStop. It keeps onStart and
	 * playTrackAt from issuing a second bind while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareOptionEnabled = true;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	/**
	 * These feed the track-info dialog (id 2) in onPrepareDialog. They are also written to the
	 * instance bundle so that the dialog can be redrawn after the activity is recreated.
	 */
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by differsFromLastBadHtml. On a match, the progress
	 * dialog shows an empty ShoutcastInfo instead of starting an HTML fetch. It is restored from
	 * the bundle in onCreate.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or list refresh starts track 0 and then resets this
	 * flag to false.
	 */
	private boolean pendingScrollToCurrent;
	private boolean blinkOn = false;
	/**
	 * A plain Handler binds to the looper of the thread that constructs it, which is the main
	 * thread for an activity. Task callbacks post their dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	private boolean instanceRetained = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int rotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshAnimating means the spinner was wanted before the refresh menu item existed, so
	 * onCreateOptionsMenu starts it later. refreshNeeded decides whether the refresh item stays in
	 * the menu at all.
	 */
	private boolean refreshAnimating, refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private BackgroundTask cacheLoader;
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder, and the service is read from its serviceRef.
			// serviceBound is set before updateSeekBar runs, which lets later calls treat the
			// service as usable.
			service = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// On reconnecting to a paused player, the elapsed-time label resumes blinking, just as
			// it does when a Paused broadcast arrives.
			if (service.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null)
					blinkHandler.start();
			}
			
			// Adopt the service's playlist if it holds the same items, otherwise hand ours over.
			if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both lists hold the same items, the activity switches to the playlist
					// object the service returned and points the adapter at it. If the service
					// holds a different non-empty list, nothing is changed on either side.
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						service.startIndex = 0;
						service.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					// An empty or missing service playlist gets the activity's list. Auto-play is
					// turned off so that handing the list over does not start playback.
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				if (pendingScrollToCurrent) {
					playTrackAt(0);
					pendingScrollToCurrent = false;
				}
			}
			
			// The icons are redrawn from the stored preferences once the service is reachable.
			// getShuffleMode and getRepeatMode can fall back to the service only when no
			// preferences are available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// switchCache selects a cache file named after this activity. The sync task is started
			// only after that, so it reads entries from the right cache.
			cacheService.switchCache("Audio294076_cache.dat");
			// sync the tracks' cache states with their files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio294076.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
	 * while playback is paused. The Stopped, Playing and Preparing branches stop the timer and
	 * force the label visible again.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private SeekBar seekBar;
	/**
	 * Reads the position from the service and schedules itself again after 1000 ms only while
	 * isPlaying is true, so the chain ends by itself when playback stops. updateSeekBar and the
	 * connection callback start it. A position of -1 shows as 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (service != null) {
				if (seekBar != null) {
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (service.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294076_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Builds the text for a share. Example: title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)". If hasShareableUrl is true, a space and the uri follow. An item without a
	 * title falls back to its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String desc = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				desc = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					desc = desc + " (";
					if (hasArtist) {
						desc = desc + artist;
						if (hasAlbum) {
							desc = desc + ", " + album;
							if (hasYear) {
								desc = desc + ", " + year;
							}
						} else if (hasYear) {
							desc = desc + ", " + year;
						}
					} else if (hasAlbum) {
						desc = desc + album;
						if (hasYear) {
							desc = desc + ", " + year;
						}
					} else if (hasYear) {
						desc = desc + year;
					}
					desc = desc + ")";
				}
				if (item.hasShareableUrl()) {
					if (desc.length() > 0) {
						desc = desc + " ";
					}
					desc = desc + item.uri;
				}
			} else {
				desc = "";
				String url = item.uri;
				if (url != null && url.length() > 0)
					desc = item.uri;
			}
		}
		return getString(R.string.listening_to, desc);
	}

	private void setRingtoneWithPermission(int type, int trackIndex) {
		// The pending values are stored first, because the rationale dialog and the system
		// permission prompt both finish asynchronously, and onRequestPermissionsResult reads them
		// to know which track and sound type to set.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// The rationale path shows the app's own dialog before asking. Only its positive
			// button goes on to the system prompt, while the negative button and cancelling clear
			// the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio294076.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission is already held, so the action runs at once. Codes 1, 2 and 3 map to
			// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and any other code
			// does nothing before the pending values are cleared.
			switch (type) {
			case 1: // ringtone
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // notification
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // alarm
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The max age is passed
	 * through, and onCreate uses 0 for it when a track-info dialog was open. The result arrives
	 * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.LOAD", null,
				Audio294076.this, Audio294076_PlaylistManager.class);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294076_playlist.json");
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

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
	 * Receives the playlist manager's results. LOADED and EXPANDED both replace the activity's
	 * playlist with the manager's current one, keep the user's shuffle and repeat modes, and
	 * redraw the list. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced, because afterwards sameAs
				// would compare against the new list. A null service means false, and a service
				// with no playlist leaves it true.
				boolean playingThisPlaylist = true;
				if (service == null) {
					playingThisPlaylist = false;
				} else {
					Playlist servicePlayList = service.getPlaylist();
					if (servicePlayList != null) {
						if (!servicePlayList.sameAs(playlist)) {
							playingThisPlaylist = false;
						}
					}
				}
				// The modes are read from preferences before the loaded playlist takes over, so
				// the user's current choice overrides whatever the loaded file held.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio294076_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once. This differs from the EXPANDED
					// branch, where the manager was told to save after expanding.
					savePlaylist();
					if (playingThisPlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					updateSeekBar();
					// This is checked again after syncWithServicePlaylist, so a paused player that
					// is now on this list restarts the time blink.
					if (service != null && isPlayingThisPlaylist()) {
						if (service.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null)
								blinkHandler.start();
						}
					}
				}
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so it is rebuilt from the track resource
				// arrays. That path ends in a PLAYLIST_EXPANDED or ERROR broadcast.
				expandPlaylist();
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = true;
				if (service == null) {
					playingThisPlaylist = false;
				} else {
					Playlist servicePlayList = service.getPlaylist();
					if (servicePlayList != null) {
						if (!servicePlayList.sameAs(playlist)) {
							playingThisPlaylist = false;
						}
					}
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio294076_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisPlaylist) {
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				// The refresh spinner is stopped even when getCurrentPlaylist returned null, so a
				// finished expansion never leaves it running.
				stopRefreshAnimation();
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
					// stop the refresh spinner.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
					}
				}
			}
		}
		
	}

	/**
	 * Mirrors playback broadcasts from AudioService into the controls. Every action is ignored
	 * unless the service is currently on this activity's playlist, so another playlist's playback
	 * never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
				intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name. Enum valueOf throws on
				// anything else, including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (service != null)
						setTrackTitle(service.getNowPlayingText());
					// Preparing already counts as playing for the buttons, so pause is shown at
					// once, and the time resets to 0:00 until the first Playing update arrives.
					updatePlayPauseButtons(true);
					if (blinkHandler != null) {
						if (currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkHandler != null) {
						if (currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkHandler != null) {
						if (currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					// After a stop, a real track title is blanked. If the title already reads
					// no_track, it is left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so that per-track indicators match the new
				// state. This assumes recyclerView was set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which updateSeekBar
					// sets from getDuration, and it defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					// While the player is stopped, new now-playing text is blanked unless the
					// current title is no_track. This matches the Stopped branch above.
					if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							status = "";
					}
				}
				setTrackTitle(status);
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Maps RingtoneManager types to display names for the toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}
	
	private void setRingtone(int trackIndex, final int type) {
		String sdState = android.os.Environment.getExternalStorageState();
		// The checks run in a fixed order: external storage mounted, playlist present, index
		// valid, item not a live stream, and a phone radio present for the ringtone type only. The
		// first failure shows a toast, and only when every check passes does SetRingtoneService
		// start.
		if (android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist's folder and the
						// RingtoneManager type. Its outcome is broadcast as RINGTONE_SET or ERROR
						// to SetRingtoneReceiver.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter the first time, passing this activity for its first three arguments, and
	 * later only swaps in the current playlist. It then scrolls to the row saved by
	 * savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, this, this,
								playlist,
								R.layout.audio_list_row_audio294076);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// getPreferences is this activity's private file and holds listIndex, playerState and
			// currentTrack. It is not the named file from getPrefs, which holds the modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			if (pendingScrollToCurrent && playlist != null && service != null) {
				boolean sameAsService = playlist.sameAs(service.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on a different list, so
				// a track that is playing or paused on this list is not interrupted.
				if (service.isStopped() || (service.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
				pendingScrollToCurrent = false;
			}
		}
	}

	// Gives a freshly loaded playlist the current track and state of the service's playlist.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// A null service or list does nothing. When sameAs rejects the loaded list, the method
		// returns before the service is touched.
		if (service != null && loadedPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// Playlist.isDebugEnabled() is called before isIdentical(). Index matching runs only
				// when the service is not already on this exact playlist.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.sameAs(loadedPlaylist)) {
						return;
					}
					// Example: the service's list says index 5, but its current item is not the
					// item at index 5. The service's current item is then looked up in the loaded
					// list, first as an item and then by uri. If it is found at 7, the loaded
					// list's current index becomes 7. An index of -1 is never applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), service.getCurrentItem())) {
						AudioItem item = service.getCurrentItem();
						if (item != null) {
							currentIndex = loadedPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOf(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied so that the loaded list reports the service's
				// Playing, Paused or Stopped state when savePlaybackState stores it.
				loadedPlaylist.playerState = service.getState();
			}
			// This runs even when the service had no playlist, so the loaded list is always handed
			// over with startIndex reset to 0.
			service.setPlaylist(loadedPlaylist);
			service.startIndex = 0;
		}
	}
	
	/**
	 * Publishes a playlist built by the expander through the manager's static slot before starting
	 * the EXPAND service. The manager then reads that object along with the four track resource
	 * arrays, and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio294076_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio294076/playlist_775909_245788_294076";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio294076_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294076_track_files);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294076_track_titles);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294076_track_descriptions);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294076_track_types);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294076_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED branch of the receiver does
		// not call savePlaylist.
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
		
	/**
	 * This named file keeps REPEAT_MODE and PLAYLIST_MODE, and it is separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, with OFF as its default. Enum valueOf throws if the stored string is
	 * not a RepeatMode name. The playlist, then the service, then OFF are tried only when getPrefs
	 * yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (ret == null) {
			if (playlist != null)
				ret = playlist.repeatMode;
			else if (service != null)
				ret = service.getRepeatMode();
			else
				ret = Playlist.RepeatMode.OFF;
		}
		return ret;
	}

	/**
	 * Works like getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (ret == null) {
			if (playlist != null)
				ret = playlist.shuffleMode;
			else if (service != null)
				ret = service.getShuffleMode();
			else
				ret = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ret;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible. The player state and
	 * current track are stored only when a playlist exists. commit writes synchronously, so the
	 * values are on disk before onPause returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = 0;
			int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) {
				listIndex = firstCompletelyVisibleItemPosition;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", listIndex);
					if (playlist != null) {
						e.putString("playerState", playlist.playerState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}
					e.commit();
				}
			}
		}
	}

	/**
	 * This is the gate for most service actions: the service, the playlist and sameAs must all
	 * agree before broadcasts are honoured or prev/next are sent to the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return (service != null && playlist != null && playlist.sameAs(service.getPlaylist()));
	}

	/**
	 * Below API 23 (M) no runtime WRITE_SETTINGS grant exists, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A device counts as a phone unless its phone type is PHONE_TYPE_NONE. A missing
	 * TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager man = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (man != null)
			return (man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return true;
	}
	
	// Without a menu item yet, the animation is started once the options menu is created.
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			// The spinner runs through the menu item's expanded action view. The deferred flag is
			// cleared once the spinner is actually shown.
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}
	
	/**
	 * refreshAnimating is cleared even without a menu item, so a pending deferred start is dropped
	 * too.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshAnimating = false;
	}
	
	private void updateSeekBar() {
		// The bar is always looked up again, because onStop nulls the field. It is enabled only
		// while the service plays this playlist. Otherwise it is disabled, and no listener or
		// timer is set.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (service.hasTrack()) {
					// The bar's max is the track duration, so progress values and broadcast
					// positions share its units. A duration of -1 shows the total time as 0:00.
					seekBar.setMax(service.getDuration());
					if (trackTitleView == null)
						setTrackTitle(service.getNowPlayingText());
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int max = service.getDuration();
					setTotalTimeText(max != -1 ? TimeFormatter.format(max) : "0:00");
					if (service.isPlaying())
						seekBar.postDelayed(seekBarUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is in the service.
						// The time label follows the thumb either way.
						if (fromUser && service != null) {
							if (isPlayingThisPlaylist())
								service.seekTo(progress);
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
				updatePlayPauseButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and on this playlist, and the play button shows
		// otherwise. At most one of the two is visible whenever both exist.
		boolean forPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (!forPlaylist)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!forPlaylist)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, and it tells them apart by the which
		// argument. Cancelling goes to the separate cancel listener.
		new android.app.AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Returns true only for a non-null url that differs from lastBadHtml. A null url returns
	 * false.
	 */
	private boolean differsFromLastBadHtml(String url) {
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			// The work is posted to the handler so that the task callback's result is applied on
			// the UI thread. There, the progress dialog (3) is removed and the track-info dialog
			// (2) is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The empty marker is detected by identity with ShoutcastInfo.empty(), as well
					// as null. Either case shows only the item title, with no stream section.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSep = System.getProperty("line.separator");
						if (info.getStreamName().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + info.getStreamName();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero online field selects the online label. The five stream lines
						// are then joined with the platform line separator: status, listeners,
						// peak, max and bitrate.
						String online = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String max = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								info.bitrate);
						trackInfoShoutcast = online + lineSep +
								listeners + lineSep +
								peak + lineSep +
								max + lineSep +
								bitrate;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same dialog for the tags that a file or asset lookup read. Tags that
	 * could not be read leave artist, album and year blank.
	 */
	private void showTrackInfoDialog(final AudioItem item, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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

	private void applyThemeColors(int swatchColor) {
		// A white swatch is replaced by the toolbar theme's primary color when that theme
		// attribute resolves to a resource. Any other swatch is used as given.
		if (swatchColor != Color.WHITE)
			activeColor = swatchColor;
		else if (swatchColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
			}
		}
		// The inactive color starts equal to the active color and is then derived from it through
		// the toolbar theme. The shuffle and repeat indicators use it, and all other controls use
		// the active color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(activeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(activeColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(activeColor);
	}

	private void showToast(String message) {
		// Null or empty messages are skipped. A single Toast is reused, so each call replaces the
		// shown text rather than queuing a new toast.
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.action.SAVE", null,
				Audio294076.this, Audio294076_PlaylistManager.class);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", "Audio294076_playlist.json");
		// The playlist is handed over through the manager's static slot before the SAVE intent
		// starts, so the service saves this object.
		Audio294076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Runs once per cache-service connection and reconciles each playlist track's cache entry with
	 * the file system and the player. It returns whether anything changed, so that onPostExecute
	 * can redraw the list on the UI thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio294076 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// The activity's playlist and service are read once at the start, so the whole pass
			// works on the same objects even if the activity fields change.
			Playlist playlist = activity.playlist;
			AudioService service = activity.service;
			boolean doPlaylistRefresh = false;
			if (playlist != null && activity.cacheService != null) {
				boolean automaticDelete = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.isAutoDownload();
				if (service != null) {
					boolean playingThisPlaylist = playlist.sameAs(service.getPlaylist());
					// When the service plays another list, no track is treated as now playing,
					// because it is compared against AudioItem.empty().
					AudioItem nowPlayingItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int playlistCount = playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A downloaded entry keeps its flag only when the cache setting is
								// on and the file exists at getFilePath. In any other case the
								// flag is cleared and a redraw is requested.
								if (cacheItem.downloaded) {
									boolean doDelete = false;
									if (automaticDelete) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													doDelete = true;
												}
											}
										}
									}
									if (!doDelete) {
										activity.cacheService.setDownloaded(uri, false);
										doPlaylistRefresh = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a queued entry for a downloadable track
								// that is not a live stream is requested again, without replacing
								// an existing file and without auto-play.
								if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLiveStream()) {
											boolean replaceExisting = false;
											boolean autoPlay = false;
											activity.cacheService.requestDownload(item.uri, replaceExisting, autoPlay);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING is set to STOPPED
									// unless it is the current item of the list the service is
									// playing.
									boolean setStopped = false;
									if (!playingThisPlaylist)
										setStopped = true;
									else if (!isNowPlayingItem)
										setStopped = true;
									if (setStopped) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										doPlaylistRefresh = true;
									}
								}
							}
							// The now-playing track gets STREAMING or PLAYING to match the
							// service, or PAUSED. A stopped service leaves its status as it was.
							if (playingThisPlaylist && isNowPlayingItem) {
								if (service.isPlaying()) {
									activity.cacheService.setStatus(uri, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									doPlaylistRefresh = true;
								} else {
									if (service.isPaused()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										doPlaylistRefresh = true;
									}
								}
							}
						}
					}
				} else {
					// With no audio service, only the downloaded flags are checked, in the same
					// way as above.
					int playlistCount = playlist.size();
					for (int i = 0; i < playlistCount; ++i) {
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean doDelete = false;
									if (automaticDelete) {
										if (activity.cacheService != null) {
											if (uri != null && uri.length() > 0) {
												File file = new File(activity.cacheService.getFilePath(uri));
												if (file.exists()) {
													doDelete = true;
												}
											}
										}
									}
									if (!doDelete) {
										activity.cacheService.setDownloaded(uri, false);
										doPlaylistRefresh = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService unusedService = activity.cacheService;
			}
			return new Boolean(doPlaylistRefresh);
		}

		@Override
		protected final void onPostExecute(Boolean doPlaylistRefresh) {
			// A cancelled task skips the redraw. onStop cancels it, so the list is not touched
			// after the activity stops.
			if (!isCancelled()) {
				if (doPlaylistRefresh) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	private static String getEventName() {
		// "Audio" lower-cased gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (contextRingtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (contextNotificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (contextAlarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (contextShareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is set before the service gets the playlist, so the list the service
			// receives already points at the chosen track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		// The adapter's item at that position must exist and a service must be present. Otherwise
		// only the playlist index changes.
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent playIntent = new Intent(service.getPlayAction(), null,
					Audio294076.this, service.getClass());
			playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", position);
			startService(playIntent);
			// The title view is cleared so that updateSeekBar rereads the now-playing text into
			// the label.
			trackTitleView = null;
			// If not yet bound, the play intent doubles as the bind intent, and the seek bar is
			// updated later by onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playlistServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent playIntent = new Intent(service.getPlayAction(), null,
							Audio294076.this, service.getClass());
					playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent intent = new Intent(service.getPauseAction(), null,
							Audio294076.this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null,
							Audio294076.this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list, prev and next go to the service. Otherwise
				// only the local playlist cursor moves and the rows are redrawn, with no playback
				// started.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(service.getPrevAction(), null,
							Audio294076.this, service.getClass());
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(service.getNextAction(), null,
							Audio294076.this, service.getClass());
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
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (mode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// A negative position is ignored, and any other row starts playback through playTrackAt.
		if (position < 0)
			return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					// Track info shows the progress dialog (3). onPrepareDialog then picks the
					// fetch task from the stored pending item.
					item2.source.isLiveStream();
					pendingTrackInfoItem = item2;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1: // ringtone
			if (contextRingtoneEnabled) {
				// On API 23 and later, the write-settings grant is checked first. Without it,
				// requestWriteSettingsPermission opens the system screen, and onActivityResult
				// resumes with the same type and position.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2: // notification sound
			if (contextNotificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3: // alarm sound
			if (contextAlarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4: // share
			if (contextShareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						String desc = describeNowPlaying(item2); 
						// If the description is empty, the share text falls back to listening_to
						// filled with the app name. The text goes out as a text/plain ACTION_SEND
						// intent.
						if (desc.length() == 0)
							desc = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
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
			// Download-and-play calls the bound cache service directly when it is bound. Otherwise
			// it starts AudioCacheService with a DOWNLOAD intent that carries the uri and
			// auto-play. Live streams and tracks that cannot be downloaded are skipped.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(item2.uri, false, true);
					} else {
						Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
						intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12: // download
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
					// A plain download uses the same two routes as download-and-play, with
					// auto-play off.
					if (cacheService != null) {
						cacheService.requestDownload(item2.uri, false, false);
						return true;
					}
					Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		case 13: // cancel download
			if (playlist != null && cacheService != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
					return true;
				}
			}
			break;
		case 14:
		// Groups 14 and 15 both start playback at the chosen row.
		case 15: // play
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16: // pause
			// Pause and stop act only on the row that is current in the list the service is
			// playing. For any other row they do nothing.
			if (service != null && playlist != null
					&& playlist.sameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
				service.startIndex = 0;
				service.setAutoPlay(false);
				Intent playIntent = new Intent(service.getPauseAction(), null,
						Audio294076.this, service.getClass());
				startService(playIntent);
				return true;
			}
			break;
		case 17: // stop
			if (service != null && playlist != null
					&& playlist.sameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
				service.startIndex = 0;
				service.setAutoPlay(false);
				Intent playIntent = new Intent(service.getStopAction(), null,
						Audio294076.this, service.getClass());
				startService(playIntent);
				return true;
			}
			break;
		case 18: // reset
			// On the current row of the playing list, reset seeks to 0 and zeroes the cached
			// progress. On other rows only the cached progress is zeroed, which requires a bound
			// cache service.
			if (service != null && playlist != null) {
				boolean somethingChanged = false;
				if (playlist.sameAs(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
					service.startIndex = 0;
					service.setAutoPlay(false);
					service.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(position), 0);
					somethingChanged = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(position), 0);
					somethingChanged = true;
				}
				if (somethingChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19: // delete
			// Delete uses the bound cache service when present. Otherwise it starts
			// AudioCacheService with a DELETE intent for the uri.
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item2.uri);
						return true;
					}
					Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", item2.uri);
					startService(intent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break out without acting still report the item as consumed.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio294076_activity_title);
		// The music-control layout is inflated into the stub. setInflatedId(NO_ID) keeps the
		// stub's id off the inflated view, and the stub is hidden if inflation returns null.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);
		// The layout must contain R.id.recycler. Several methods later call
		// recyclerView.getAdapter without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppInfo.getIndex(this);
		
		// restore state
		boolean lastWasNotExpandable = false;
		// The state keys read here must match those written in onSaveInstanceState. A dialog that
		// was open or pending counts toward lastWasNotExpandable, which sets the load max age to
		// 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastWasNotExpandable = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				lastWasNotExpandable = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingScrollToCurrent = false;
		// Only one load or expand runs at a time. If the manager is already busy, its result comes
		// later through the receiver registered in onStart.
		if (!Audio294076_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294076_track_types, R.array.Audio294076_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 1000 × 60 × 60 × 24 is 86,400,000 ms, one day. It becomes 0 when a track-info
				// dialog was open or pending.
				long maxAgeMillis = !showingTrackInfo && !lastWasNotExpandable ? 1000L*60*60*24 : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio294076/playlist_775909_245788_294076";
				expander = expander
					.withResources(this, R.array.Audio294076_track_files, R.array.Audio294076_track_titles,
							R.array.Audio294076_track_descriptions, R.array.Audio294076_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, expandability is computed so that
				// the refresh item appears. The spinner starts only if the busy task is an
				// expansion.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio294076_track_types,
						R.array.Audio294076_track_files);
			}
			if (Audio294076_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// Passing white makes applyThemeColors derive the colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(Color.WHITE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
		case 3: // progress
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			// For each section (artist, album, year, stream info, description), the heading,
			// divider and text are shown only when the text is non-empty, and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText = trackInfoTitle;
					else
						titleText = getString(R.string.track_has_no_title);
					title.setText(titleText);
				}
				View tv = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (tv != null)
						tv.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null)
						tv.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				tv = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (tv != null)
						tv.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null)
						tv.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}
				tv = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (tv != null)
						tv.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null)
						tv.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}
				tv = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (tv != null)
						tv.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (tv != null)
						tv.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}
				tv = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (tv != null)
						tv.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after layout. A saved offset
							// restores where the user had scrolled in the description.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (tv != null)
						tv.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // progress
			// Showing the progress dialog starts the fetch. Live streams use HtmlFetchTask, assets
			// use AssetInfoTask, and all other tracks use StreamMetadataTask. Each callback ends
			// in showTrackInfoDialog, which removes this dialog.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows the
					// dialog at once with empty stream info.
					if (!differsFromLastBadHtml(item.uri)) {
						showTrackInfoDialog(item, ShoutcastInfo.empty());
						return;
					}
					
					pendingTrackInfoItem = item;
					HtmlFetchTask.ResultListener listener = new HtmlFetchTask.ResultListener() {
						@Override
						public void onResult(ShoutcastInfo result) {
							showTrackInfoDialog(item, (ShoutcastInfo) result);
						}
					};
					HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
					trackInfoTask = shoutcastTask;
					shoutcastTask.execute(new String[] {item.uri});
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo result) {
						showTrackInfoDialog(item, result);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set. Folder "audio"
						// and uri "a.mp3" open "audio/a.mp3".
						if (audioFolder != null && !"".equals(audioFolder))
							filename = audioFolder + "/" + filename;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
					} catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared and a toast
						// is shown. The progress dialog is not removed on this path.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Audio294076.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
					return;
				}
				StreamMetadataTask urlTask = new StreamMetadataTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {item.uri});
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio294076.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is always shown as an action with its icon.
		// Otherwise it is removed.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. A spinner requested before the
		// menu existed is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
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
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running fetch is cancelled so that it cannot post dialogs after destruction. The
		// service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		service = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int menuItemId = item.getItemId();
		switch (menuItemId) {
		case R.id.goto_current_track:
			// This item only ever shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (service != null) {
				Intent intent = new Intent(service.getStopAction(), null,
						Audio294076.this, service.getClass());
				startService(intent);
			}
			break;
		case R.id.shuffle_mode_on:
			// The shuffle and repeat submenu items leave handled false, so after the mode is
			// applied the superclass also receives them. The repeat items apply only when a
			// playlist exists.
			applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				applyRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.share:
			String what = "";
			// With a loaded track, the text is the service's now-playing text (unless it is
			// no_track), plus the uri when shareable. Otherwise the playlist's current item is
			// described. The app-name text is the final fallback.
			if (service != null && service.hasTrack()) {
				String title = service.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					what = getString(R.string.listening_to, title);
				AudioItem item2 = service.getCurrentItem();
				if (item2 != null && item2.hasShareableUrl()) {
					if (what.length() > 0)
						what+= " ";
					what +=item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				what = describeNowPlaying(playlist.getCurrentItem());
			}
			if (what.length() == 0)
				what = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, what);
			startActivity(shareIntent);
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved each time the activity leaves the
		// foreground.
		savePlaybackState();
		instanceRetained = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes. An
		// unrecognised repeat mode checks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null) {
				item = menu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu menu2 = item.getSubMenu();
			if (menu2 != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId;
				switch (mode) {
				case OFF:
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}
				item = menu2.findItem(menuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the types that setRingtoneWithPermission used. On a grant, the
		// action resumes with the stored track. The pending values are cleared in every case,
		// including denial.
		switch (requestCode) {
		case 1: // ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // notification
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // alarm
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is expanded again if the manager last reported
		// EXPANDED, or reloaded with a one-day max age if it reported SAVED.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio294076_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L*60*60*24);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the activity as being kept across a configuration change. onPause resets the flag.
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads. The description's scroll offset is
		// taken from the live view only while the info dialog is showing, and otherwise the last
		// stored value is kept.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The player type preference is reread on each start.
		playerMode = PodcastPreferences.getPlayerType(this);
		// The START intent both creates the service and binds to it. Receivers are registered only
		// when none are held, so they match the unregistering in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null,
					Audio294076.this, AudioService.class);
			startIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerAppReceiver(serviceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerAppReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294076.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerAppReceiver(playlistReceiver, filter);
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio294076_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding clears both binding flags, so the next onStart binds again. The cached views
		// are dropped because they are looked up again after a restart.
		if (serviceBound) {
			unbindService(playlistServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightColor, int accentColor) {
		// A non-white light color becomes the music-control background, and the accent color goes
		// to applyThemeColors.
		if (lightColor != Color.WHITE) {
			toolbarColor = lightColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(accentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	private TextView trackTitleView;
	private void setTrackTitle(String s) {
		// statusText always takes the value, even when the label cannot be found yet, so the title
		// survives into the saved state.
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	private TextView currentTimeView;
	private void setCurrentTimeText(String s) {
		// The label is looked up once and cached. blinkHandler and the Preparing and Stopped
		// branches also use the cached field.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private TextView totalTimeView;
	private void setTotalTimeText(String s) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			// SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE tints it active.
			// Any other value resets the icon and tints it inactive.
			switch (mode) {
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled only
		// when matches reports that it is not the same source, so one source is not shuffled
		// twice.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (service != null)
			servicePlaylist = service.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameSource = playlist != null ?
						servicePlaylist.matches(playlist) : false;
				if (!sameSource)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// The mode is stored under PLAYLIST_MODE, which getShuffleMode reads back.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("PLAYLIST_MODE", mode.name());
				e.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// OFF is drawn in the inactive color, and ONE_TRACK and ALL_TRACKS in the active
			// color, with ONE_TRACK using the repeat-one icon.
			switch (mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode goes to the service, the local list, the icon and REPEAT_MODE, so playback,
		// display and the next getRepeatMode all agree.
		if (service != null)
			service.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", mode.name());
				e.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Opens the system write-settings screen for this package with request code 50.
		// onActivityResult then retries through setRingtoneWithPermission, which may still ask for
		// storage permission.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. If the grant now holds and an action is pending,
		// it resumes. Otherwise the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 (TIRAMISU), a receiver's export state must be declared.
		// RECEIVER_NOT_EXPORTED stops other apps from sending broadcasts to these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
}
