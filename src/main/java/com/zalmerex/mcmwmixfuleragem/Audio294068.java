/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and seek controls, driven by a bound AudioService for playback and a bound
 * AudioCacheService for downloaded copies. onCreate either builds the playlist at once from
 * resource arrays or asks Audio294068_PlaylistManager to load a cached copy, and its answers
 * arrive through PlaylistManagerReceiver, which installs the list, hands it to the service and
 * refreshes the adapter. onStart binds both services and registers three receivers, and onStop
 * saves the playlist and undoes all of it, so receivers and seek updates only act between those
 * calls. Context-menu actions set a track as a ringtone, notification or alarm sound after
 * write-settings and storage permissions, with pendingRequestCode and pendingTrackIndex carrying
 * the request across dialogs and callbacks. A track-info dialog is filled by background tasks that
 * report back through the main-thread handler.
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
 * Implements the adapter's item-click and context-menu callbacks and View.OnClickListener, so row
 * taps, long presses and every transport button all land in this activity's methods.
 */
public class Audio294068 extends AndromoActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * Reconciles each track's cache record with the file on disk and with the player's current
	 * track, off the main thread. Returns a Boolean telling onPostExecute whether any record
	 * changed so the rows need redrawing. host must be assigned before execute(), as
	 * cacheServiceConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Activity whose playlist, audioService and audioCacheService fields are read from the
		 * background thread; the first two are copied to locals once so a change mid-pass doesn't
		 * switch lists halfway.
		 */
		Audio294068 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = host.playlist;
			final AudioService audioService = host.audioService;
			boolean shouldRefreshAdapter = false;

			if (playlist != null && host.audioCacheService != null) {
				// Read once per pass, so a settings change during the loop only takes effect on
				// the next sync.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadIfNotCached = CacheSettings.isAutoDownload();

				if (audioService != null) {
					// When the service is playing some other list, AudioItem.empty() is used, and
					// the sameList checks below keep it from marking any row of this list as
					// current.
					boolean sameList = playlist.sameAs(audioService.getPlaylist());
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked per item so that cancel(true) from onStop ends a long loop at
						// the next track rather than finishing the whole list.
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;
						boolean currentTrack = audioItem.isSameAs(currentItem);

						// Only tracks the cache service already knows about are reconciled;
						// untracked rows are still given the player state further down when they
						// are the current track.
						if (host.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = host.audioCacheService.getItem(uri);

							// A cached item whose file is no longer on the device is no longer cached
							if (cacheItem.downloaded) {
								boolean exists;

								// With caching disabled or an empty uri the file is treated as
								// missing, so every record flagged downloaded is cleared in that
								// case.
								if (cacheEnabled && host.audioCacheService != null && uri != null
									&& uri.length() > 0) {
									File cacheFile = new File(host.audioCacheService.getFilePath(uri));
									exists = cacheFile.exists();
								} else
									exists = false;

								if (!exists) {
									host.audioCacheService.setDownloaded(uri, false);
									shouldRefreshAdapter = true;
								}
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							// Auto-download only picks up records already QUEUED, and skips live
							// streams and items that cannot be downloaded; the last argument is
							// false here, while the "Download and play" menu action passes true.
							if (downloadIfNotCached && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
									host.audioCacheService.requestDownload(audioItem.uri, false, false);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING) {
								// Only the service's current track in this same list may keep a
								// PLAYING or STREAMING mark; any other row left in those states
								// from an earlier session is reset to STOPPED.
								if (sameList && currentTrack) {
									// Already set for current track
								} else {
									// Playing but not current track
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									shouldRefreshAdapter = true;
								}
							}
						}

						// Make sure we get the current track state if within this list
						if (sameList && currentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								shouldRefreshAdapter = true;
							} else if (audioService.isPaused()) {
								host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								shouldRefreshAdapter = true;
							}
						}
					}
				} else {
					// No audio service, but might have cached items
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						if (host.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = host.audioCacheService.getItem(uri);

							if (cacheItem.downloaded) {
								boolean exists;

								if (cacheEnabled && host.audioCacheService != null && uri != null
									&& uri.length() > 0) {
									File cacheFile = new File(host.audioCacheService.getFilePath(uri));
									exists = cacheFile.exists();
								} else
									exists = false;

								if (!exists) {
									host.audioCacheService.setDownloaded(uri, false);
									shouldRefreshAdapter = true;
								}
							}
						}
					}
				}
			}

			// Boxed so it fits the AsyncTask result type; onPostExecute casts it back.
			return new Boolean(shouldRefreshAdapter);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldRefresh = (Boolean) result;

			// Runs on the main thread; a cancelled task never touches the adapter, and
			// notifyDataSetChanged redraws every row because the pass can change any number of
			// records.
			if (!isCancelled() && shouldRefresh) {
				// Refresh the item display when we're done
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Registered in onStart for the five playback broadcasts; every one is ignored unless the
	 * service is playing this activity's own playlist, so another screen's playback never moves
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
				int type = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name, so the sender must always include it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Paused keeps the play button visible and starts the blinking of the current-time
				// text.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}

					break;

				case Playing:
					// Playing re-reads duration and position through updateSeekBarUi, which also
					// schedules the once-a-second seekUpdater, then stops any blinking and forces
					// the time text visible.
					isSeekBarUpdateEnabled();
					updateSeekBarUi();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;

				// Preparing shows the service's now-playing title, switches to the pause button
				// since a track is on its way, and resets the bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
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

				case Stopped:
					// onStop nulls seekBar, so the view is looked up again here before it is
					// reset.
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it already shows the "no track" text or
					// nothing, so that message stays on screen.
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Keep the current title
					} else {
						setTitleText("");
					}

					break;

				default:
					break;
				}

				// Each state change redraws every row so the per-row play, pause and stop
				// indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION is in the same units as the bar's max, which updateSeekBarUi
					// sets from getDuration(), and TimeFormatter turns it into the time text.
					int position = intent.getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else
					isDebugLoggingEnabled();
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingUpdateEnabled();
				String text = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" string; when the service is stopped, the
				// incoming text is blanked unless the title currently shows nothing or "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Nothing else is pending, keep the text
					} else {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String message = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the set-ringtone result and error broadcasts sent after setAsSound
	 * starts SetRingtoneService.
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
	 * Receives the answers to startPlaylistLoad, expandPlaylist and savePlaylist; the loaded or
	 * expanded list itself is passed through the manager's static current playlist, not in the
	 * intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Our cached playlist has been loaded
				boolean playlistWasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				// Shuffle and repeat come from preferences and are put onto the new list, so a
				// loaded or rebuilt list keeps the modes the user last chose.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				// A null result leaves the old playlist and the whole screen untouched.
				Playlist newPlaylist = Audio294068_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					// Carry the service's current track over into the loaded playlist
					applyLoadedPlaylist: {
						// The labeled block lets each early case jump past the hand-over to the
						// service and continue with the adapter refresh.
						if (audioService == null || playlist == null)
							break applyLoadedPlaylist;

						Playlist oldPlaylist = audioService.getPlaylist();
						if (oldPlaylist != null) {
							// A no-op in this build: playlist debug logging is off.
							Playlist.isDebugEnabled();
							// An identical list needs no index carried over. A list that is the
							// same but not identical gets the service's current track looked up
							// again: for example, if the old index is 3 but the service now plays
							// a different item, that item is searched by object and then by uri,
							// and if it sits at 5 the new list's current index becomes 5; a failed
							// search leaves the index as loaded.
							if (!oldPlaylist.isIdentical(playlist)) {
								if (!oldPlaylist.sameAs(playlist))
									// Playlists differ, leave the service alone
									break applyLoadedPlaylist;

								int loadTrack = oldPlaylist.getCurrentIndex();
								if (loadTrack == -1
									|| !AudioItem.areSame(oldPlaylist.getItem(loadTrack), audioService.getCurrentItem())) {
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										loadTrack = playlist.indexOf(item);
										if (loadTrack == -1) {
											loadTrack = playlist.indexOf(item.uri);
										}
									} else
										loadTrack = -1;
								}
								if (playlist.isValidIndex(loadTrack)) {
									playlist.setCurrentIndex(loadTrack);
								}
							}

							// Copied even when the service already holds this list, so the adapter
							// shows the service's playback state.
							playlist.playerState = audioService.getState();
						}

						// Reached when the lists match or the service has no playlist, so from
						// here on the service plays this exact instance.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Always refresh the playlist in the adapter, it may have changed
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list straight back to the cache file, including
					// the carried-over current index and modes.
					savePlaylist();

					// playlistWasPlaying was measured against the list before replacement, so a
					// service that was on that list or had none is given the new instance here
					// too.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isSeekBarUpdateEnabled();
					updateSeekBarUi();
					isDebugLoggingEnabled();
					// A paused session restarts the blinking time display once the new list is in
					// place.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
					isCacheSyncEnabled();
				}

			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No cached playlist, so expand it
				expandPlaylist();

			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded our playlist; retrieve it and refresh the adapter
				boolean playlistWasPlaying = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Audio294068_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					applyExpandedPlaylist: {
						if (audioService == null || playlist == null)
							break applyExpandedPlaylist;

						Playlist oldPlaylist = audioService.getPlaylist();
						if (oldPlaylist != null) {
							Playlist.isDebugEnabled();
							if (!oldPlaylist.isIdentical(playlist)) {
								if (!oldPlaylist.sameAs(playlist))
									// Playlists differ, leave the service alone
									break applyExpandedPlaylist;

								int loadTrack = oldPlaylist.getCurrentIndex();
								if (loadTrack == -1
									|| !AudioItem.areSame(oldPlaylist.getItem(loadTrack), audioService.getCurrentItem())) {
									AudioItem item = audioService.getCurrentItem();
									if (item != null) {
										loadTrack = playlist.indexOf(item);
										if (loadTrack == -1) {
											loadTrack = playlist.indexOf(item.uri);
										}
									} else
										loadTrack = -1;
								}
								if (playlist.isValidIndex(loadTrack)) {
									playlist.setCurrentIndex(loadTrack);
								}
							}

							playlist.playerState = audioService.getState();
						}

						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Always refresh the playlist in the adapter, it may have changed
					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}

				// Hides the refresh progress whether or not a playlist came back.
				hideRefreshMenu();
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name; only ERROR_EXPANDING changes the
					// screen, by hiding the refresh progress that expandPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, which the adapter may report for a row no longer bound, are ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		String event = getEventName();
		String page = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Each item's group id selects the action in onContextItemSelected and its item id carries
		// the row index, so the handler needs no other state to know which track was pressed.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is only offered on devices with telephony, matching the check
			// setAsSound repeats.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio294068_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return sHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsThenSetSound uses for the system settings
		// screen. If write access is now granted the remembered request continues to the
		// storage-permission step; otherwise it is dropped by resetting both pending values to -1.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode == -1 || pendingTrackIndex == -1)
					break;

				ensureStoragePermissionThenSetSound(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// Play hands the whole playlist to the service and starts at this list's current index, or
		// 0 when there is no playlist; PLAYER_TYPE 0 matches the value used when binding in
		// onStart.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				startIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", playlist != null
					? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				String event = getEventName();
				String page = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, previous and next are forwarded to it; otherwise
			// only this list's cursor moves and the rows are redrawn, so nothing starts playing.
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
					audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getPlaylistMode();
			// Shuffle toggles between the two modes; the toast text confirms the new state.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are row indexes set in onCreateContextMenu; -1 marks an item without a row and
		// goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		case 6:
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					// The item is parked in pendingItem because showDialog(3) fetches its info
					// later in onPrepareDialog.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String text = buildNowPlayingText(audioItem);

						// If we didn't extract a title or filename, fall back to naming the app
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppInfo.getName(this, listeningFallbackId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Groups 1, 2 and 3 double as the storage-permission request codes that
		// onRequestPermissionsResult maps to ringtone, notification and alarm; write-settings
		// access is checked first, then storage permission.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetSound(1, index);
				} else
					requestWriteSettingsThenSetSound(1, index);
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetSound(2, index);
				} else
					requestWriteSettingsThenSetSound(2, index);
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					ensureStoragePermissionThenSetSound(3, index);
				} else
					requestWriteSettingsThenSetSound(3, index);
			}
			break;

		case 14:
		case 15: {
			playTrackAt(index);

			String event = getEventName();
			String page = getActivityTitleForAnalytics();
			break;
		}

		case 16:
			// Pause
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				// Pause only acts when the row is the service's current track in this same list,
				// so pausing any other row does nothing.
				if (samePlaylist && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17:
			// Stop
			if (audioService != null && playlist != null) {
				boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
				if (samePlaylist && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18:
			// Restart from the beginning
			if (audioService != null && playlist != null) {
				boolean updateAdapter = false;

				// For the current track the player seeks to 0 and the saved cache progress is
				// reset; for any other row only the saved progress is reset, so it starts from the
				// beginning next time.
				if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}

					updateAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					updateAdapter = true;
				}

				if (updateAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 11: {
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
					// With the cache service bound the download is requested directly; otherwise
					// an intent starts the service with the uri and AUTOPLAY true, which is the
					// only difference from "Download only".
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri, false, true);
					} else {
						// Ask the cache service to do this
						Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}

					String event = getEventName();
					String page = getActivityTitleForAnalytics();
				}
			}

			break;
		}

		case 12: {
			// Download only
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri, false, false);
					} else {
						// Ask the cache service to do this
						Intent downloadIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}

			break;
		}

		case 13: {
			// Cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			break;
		}

		case 19: {
			// Delete from cache
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					// Deletion also goes through a service intent when the cache service is not
					// bound yet, so it works before the connection arrives.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.zalmerex.mcmwmixfuleragem.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}

			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the event consumed, even when a guard above skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio294068_activity_title);

		// The control bar is inflated from a stub; NO_ID keeps the inflated layout's own id, which
		// onToolbarSwatchReady looks up by R.id.music_controls.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold views, so lookups only fill in nulls; the same lazy pattern
		// is used by updatePlayPauseButtons.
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

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Find the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; the share actions pass it to AppInfo.getName to name the
		// app when a track gives no text.
		if (listeningFallbackId == -1) {
			listeningFallbackId = AppInfo.getIndex(this);
		}

		boolean resumingInfo;
		// Restores the track-info dialog state and the title; resumingInfo is true when the dialog
		// was open or a fetch was in flight, and affects the cache age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			resumingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				resumingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the title bar
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			resumingInfo = false;

		// Cleared on every create, so auto-play of the first track is never carried over from an
		// earlier instance.
		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded from its cache file,
		// refreshing if older than one day (86400000 ms is 24 × 60 × 60 × 1000), or always
		// reloaded at age 0 while track info is showing or resuming; a non-expandable one is built
		// here directly from the resource arrays and shown at once.
		if (!Audio294068_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294068_track_types, R.array.Audio294068_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;
				if (showingTrackInfo || resumingInfo) {
					maxAgeMillis = 0L;
				} else
					maxAgeMillis = 86400000L;

				startPlaylistLoad(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio294068/playlist_775909_245788_294068";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio294068_track_files,
					R.array.Audio294068_track_titles, R.array.Audio294068_track_descriptions,
					R.array.Audio294068_track_types);
				trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.activityClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Results will come in through the PlaylistManagerReceiver set up in onStart
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio294068_track_types, R.array.Audio294068_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio294068_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Hardware volume keys adjust music volume on this screen even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Enable advertisement
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);

		// Stores the rotation at creation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take colours from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows gathered track info, dialog 3 is the spinner shown while it is fetched;
		// onPrepareDialog fills both each time they are shown.
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Clearing showingTrackInfo on OK or cancel keeps onSaveInstanceState from
						// reopening the dialog after a rotation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the spinner cancels the fetch and removes the dialog, so the next
					// showDialog(3) builds a fresh one and runs onPrepareDialog again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar when shareAsAction is set, otherwise dropped from the
		// menu entirely.
		if (shareAsAction) {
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

		// The refresh item is only offered for expandable playlists
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The false argument is passed on to AndromoActivity's three-argument onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Dropping the reference stops later callbacks from reaching a service this destroyed
		// screen no longer uses.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;
		final Intent intent;

		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh first saves the scroll position and playing state, then asks the manager to
			// rebuild the list from its sources.
			savePlaybackState();
			expandPlaylist();
			String event = getEventName();
			String page = getActivityTitleForAnalytics();
			processed = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle choices leave processed false, so the superclass also receives these
			// items after the mode changes.
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(playlistMode, null);
			break;

		case R.id.shuffle_mode_on:
			playlistMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(playlistMode, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				processed = true;
			}
			break;

		case R.id.goto_current_track:
			processed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			String trackDescription = "";

			// With a track loaded the share text is the service's now-playing text plus, for
			// remote items, the track's uri; otherwise it is built from this list's current item,
			// and the app name is the last fallback.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
					&& !nowPlayingText.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription = trackDescription + " ";

					trackDescription = trackDescription + audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					trackDescription = buildNowPlayingText(audioItem);
				}
			}

			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, AppInfo.getName(this, listeningFallbackId));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

			startActivity(intent);
			processed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
			processed = true;
			break;

		}

		return processed ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving here keeps the scroll position for refreshPlaylistAdapter to restore.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// The fields are only applied while showingTrackInfo is set; a stale or absent info
			// view leaves the dialog as it is.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
					? getString(R.string.track_has_no_title)
					: trackInfoTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each of artist, album, year, stream status and description has a heading, divider
			// and text; all three are hidden when the value is null or empty, so an empty field
			// never leaves an orphan heading.
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the dialog has laid out its text;
						// scrolling before layout would be limited by the old height.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}

			break;

		case 3:
			final AudioItem audioItem = pendingItem;
			// No item to fetch: the dialog is removed and the error shown on a later main-thread
			// turn, not while the dialog is still being prepared.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);

							Toast.makeText(Audio294068.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}

			if (audioItem.source.isLiveStream()) {
				// A live stream's status page is fetched only when its uri differs from
				// lastBadHtml; otherwise the dialog is filled at once from empty info.
				if (isTrackChanged(audioItem.uri)) {
					pendingItem = audioItem;

					// Shoutcast streams report their status on an HTML page
					HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
						@Override
						public void onResult(ShoutcastInfo info) {
							onMetadataFetched(audioItem, info);
						}
					});
					trackInfoTask = task;
					task.execute(audioItem.uri);
				} else
					onMetadataFetched(audioItem, ShoutcastInfo.empty());
			} else {
				pendingItem = audioItem;

				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result yields all-null fields, so the title falls back to the
						// item's own title and the other rows are hidden.
						final String title = (info != null) ? info.title : null, album = (info != null) ? info.album : null, artist = (info != null) ? info.artist : null, year = (info != null) ? info.year : null;
						// The task and pending item are cleared before posting, so a rotation in
						// between doesn't resume a finished fetch.
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (audioItem.isAsset()) {
					// Bundled tracks must be read through AssetFileDescriptors
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String path = audioItem.uri;

						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							path = folder + "/" + path;

						AssetFileDescriptor afd = getAssets().openFd(path);
						assetInfoTask.execute(afd);
					} catch (IOException e) {
						// When opening fails, state is cleared so the spinner's cancel handler
						// finds no task, then the spinner is removed and an error shown.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							// Show the error asynchronously, after the dialog is hidden
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);

									Toast.makeText(Audio294068.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {
					// Any other item, local or remote, has its metadata read from its uri.
					StreamMetadataTask streamInfoTask = new StreamMetadataTask(callback);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(audioItem.uri);
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the shuffle menu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu smm = shuffleModeMenuItem.getSubMenu();
			if (smm != null) {
				// Checks the radio item matching the stored shuffle mode each time the menu opens.
				boolean sequential = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int nextModeMenuId = sequential ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem nextPlaylistModeMenuItem = smm.findItem(nextModeMenuId);
				if (nextPlaylistModeMenuItem != null)
					nextPlaylistModeMenuItem.setChecked(true);
			}
		}

		// Set the repeat menu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu rmm = repeatModeMenuItem.getSubMenu();
			if (rmm != null) {
				// Same for repeat; OFF is the starting value, so the switch only changes it for
				// the other two modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int nextModeMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					nextModeMenuId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					nextModeMenuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					nextModeMenuId = R.id.repeat_mode_all;
					break;
				}
				MenuItem nextRepeatGroupMenuItem = rmm.findItem(nextModeMenuId);
				if (nextRepeatGroupMenuItem != null)
					nextRepeatGroupMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request codes 1, 2 and 3 come from the context-menu groups; a grant sets the remembered
		// track as ringtone, notification or alarm sound, and a denial does nothing.
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Pending values are cleared after every result, granted or not, so a later permission
		// result cannot reuse an old request.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists change between visits: an EXPANDED status rebuilds the list
		// again, a SAVED one reloads the cache file if it is no more than a day old.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio294068_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here are the ones onCreate reads back, so the two lists must change
		// together.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured from the live view while the dialog is up; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		// Re-read on every start so a change made on another screen applies here.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bindService while a connection is still pending;
		// onServiceConnected then sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiver for AudioService state changes
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar in line with the service if it is already connected; otherwise the
		// bar stays disabled until the connection callback repeats this.
		updateSeekBarUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is itself loading or expanding,
		// which would replace it anyway.
		if (playlistExpandable && !Audio294068_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling makes the sync pass stop at its next track and skip its adapter refresh.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bound; the binding flags are reset so onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		// Nulling these views makes setTitleText and the Stopped handler look them up again, and
		// makes the seek updater stop rescheduling.
		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int lightColor) {
		// -1 means no swatch colour; then the control bar keeps its background and
		// applyToolbarColors falls back to the theme colour.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(lightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ----------------------------- Private Methods -----------------------------

	private String buildNowPlayingText(AudioItem aItem) {
		// Builds "title (album, artist, year)" from whichever parts are present: title "T", artist
		// "R" and year "Y" give "T (R, Y)", and a title alone stays "T". Remote items get their
		// uri appended after a space, and an item without a title uses just its uri. The result is
		// always passed through the listening_to string.
		String title = "";

		if (aItem != null) {
			boolean haveMusicTrack = aItem.title != null && aItem.title.length() > 0;
			if (haveMusicTrack) {
				String album = aItem.album;
				String artist = aItem.artist;
				String year = aItem.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title = aItem.title + " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				} else {
					title = aItem.title;
				}

				boolean haveFilename = aItem.isRemote();
				if (haveFilename) {
					if (title.length() > 0) {
						title += " ";
					}
					title += aItem.uri;
				}
			} else {
				// Without a title, fall back to the track location
				boolean haveFilename = aItem.uri != null && aItem.uri.length() > 0;
				if (haveFilename)
					title = aItem.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	private void ensureStoragePermissionThenSetSound(int requestCode, int trackIndex) {
		// Remember the request in case the permission round trip interrupts it
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// With a rationale needed, a confirm dialog explains why before asking; any answer but
			// OK, or cancelling, drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio294068.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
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
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission already held: the sound is set immediately and the pending request
			// cleared.
			switch (requestCode) {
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

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio294068_PlaylistManager.class);
		// The manager is seeded with an expander holding this list's id and current modes; the
		// resource ids below tell it where the track data lives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio294068/playlist_775909_245788_294068";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio294068_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294068_track_files);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294068_track_titles);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294068_track_descriptions);
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294068_track_types);
		String playlistCacheFilename = "Audio294068_playlist.json";
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", playlistCacheFilename);
		// The manager saves to the cache file itself after expanding, which is why the expanded
		// branch of the receiver does not call savePlaylist.
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress runs until the receiver reports expanded or ERROR_EXPANDING.
		showRefreshMenu();
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
		// removes the ringtone option.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void applyToolbarColors(int lightColor) {
		// -1 means no swatch: the primary colour comes from the toolbar theme if it defines one,
		// otherwise the previous primaryColor stays. tintColor, used for inactive indicators, is
		// the theme's secondary colour derived from primaryColor.
		if (lightColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeResId));
			}
		} else
			primaryColor = lightColor;

		tintColor = primaryColor;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeResId), primaryColor);
		}

		ImageView playControl = (ImageView) findViewById(R.id.play);
		if (playControl != null) {
			playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseControl = (ImageView) findViewById(R.id.pause);
		if (pauseControl != null) {
			pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevControl = (ImageView) findViewById(R.id.prev);
		if (prevControl != null) {
			prevControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextControl = (ImageView) findViewById(R.id.next);
		if (nextControl != null) {
			nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored names default to OFF; valueOf throws on an unrecognised stored name. The
			// playlist, service and OFF fallbacks only apply when getPrefs returns null.
			String repeatName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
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

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same lookup as getRepeatMode, defaulting to SEQUENTIAL and trying the playlist and
			// then the service only when preferences are null.
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void onMetadataFetched(final AudioItem audioItem, final ShoutcastInfo info) {
		// Fetch state is cleared at once; the dialog swap and field updates are posted to the main
		// thread, since this can be called from a fetch task's result.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					// Empty info gives the plain title; otherwise the stream name is appended
					// after a blank line and the status text lists online state, listener counts,
					// peak, maximum and bitrate, one per line.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String newLine = System.getProperty("line.separator");

						trackInfoTitle = info.getStreamName().length() > 0
							? audioItem.title + newLine + newLine + info.getStreamName() : audioItem.title;

						trackInfoShoutcast = getString(info.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
							newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Stream info has no artist, album or year, so those rows are blanked and
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isTrackChanged(audioItem.uri);
				}
			});
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The single test used by receivers and controls for "the service is playing this screen's
		// list"; sameAs decides what counts as the same list.
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	private boolean isTrackChanged(String url) {
		// True for any non-null url unless it equals lastBadHtml; while lastBadHtml is null every
		// non-null url counts as changed.
		boolean trackChanged = url != null && !url.equals(lastBadHtml);
		return trackChanged;
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The current index is set before any check, so even with no service the list's cursor
			// moves to the tapped row.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or no item at that index nothing is
		// played.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem == null)
			return;

		if (audioService == null)
			return;

		// The service always gets this list before the play intent, so the TRACK_INDEX extra
		// refers to its rows.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent intent;
		intent = new Intent(audioService.getPlayAction(), null, this,
			audioService.getClass());
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);

		startService(intent);

		// Forces the next title update to look the view up again.
		titleView = null;

		// Not yet bound: the play intent is also used to bind, and updateSeekBarUi runs later from
		// onServiceConnected; when bound the seek bar is refreshed now.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBarUi();
		}
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null)
			return;

		int listIndex;

		// After rotate or task finish, reuse the adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294068));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Restores the first fully visible row saved by savePlaybackState, or 0 when none was
			// saved.
			listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && playlist != null && audioService != null) {
			boolean playlistIsPlaying = playlist.sameAs(audioService.getPlaylist());

			// && binds tighter than ||, so this plays row 0 when the service is stopped, or when
			// it is paused on a different list; a pause on this list is left alone.
			if (audioService.isStopped()
				|| audioService.isPaused() && !playlistIsPlaying) {
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	private void requestWriteSettingsThenSetSound(int requestCode, int trackIndex) {
		// Remember the request, the settings screen returns through onActivityResult
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings page for this package; the result is
						// checked in onActivityResult, not from the returned data.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalmerex.mcmwmixfuleragem"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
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
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, and is stored as 0.
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1)
				visibleIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						// playerState and currentTrack are only written when a playlist exists;
						// commit writes synchronously, so the values are on disk before onPause
						// returns.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 writing system settings needs a separate user grant; earlier versions
			// grant it at install, so true is returned.
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.SAVE", null,
			this, Audio294068_PlaylistManager.class);
		String playlistCacheFilename = "Audio294068_playlist.json";
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", playlistCacheFilename);

		// The manager reads the list from its static field, so it is set before the service is
		// started.
		Audio294068_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalmerex.mcmwmixfuleragem.AudioActivity", MODE_PRIVATE);
	}

	private void setAsSound(int index, int soundType) {
		// Checks run in order: external storage mounted, valid index, not a live stream, and a
		// phone for ringtones; the first failure shows its toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}

			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					// A live stream can't be used as a sound
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Phone-less devices can't get ringtones
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				// SetRingtoneService gets the item, the playlist folder for resolving asset paths,
				// and the RingtoneManager type.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.zalmerex.mcmwmixfuleragem.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		int id;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			// Only the three RingtoneManager types are passed by this class's callers; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(id);
	}

	private static String getEventName() {
		// Lower-cases the constant, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean isSeekBarUpdateEnabled() {
		return true;
	}

	private static boolean isDebugLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingUpdateEnabled() {
		return true;
	}

	/**
	 * Returns false, so the service connection's setAutoPlay(isCacheSyncEnabled()) calls pass
	 * false.
	 */
	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Mode is applied to the service and the local list, shown on the indicator and stored
		// under REPEAT_MODE; menu actions pass null text and so show no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Shows the pause button while this playlist is playing, the play button otherwise
	private void updatePlayPauseButtons(boolean forPlaying) {
		// The pause button only appears when asked for playing and the service is on this list;
		// otherwise the play button is shown.
		boolean showPlaying = forPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			// Switching to shuffle reshuffles the local list at once; switching back only changes
			// the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist app = null;
		if (audioService != null) {
			app = audioService.getPlaylist();
		}

		// The service's list gets the same mode, and is shuffled separately only when matches()
		// reports it differs from the local list, or when there is no local list.
		if (app != null) {
			app.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !app.matches(playlist) : true)) {
				app.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key getPlaylistMode reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setTitleText(String text) {
		// Kept in statusText so the receivers can compare against it and onSaveInstanceState can
		// restore it.
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so callers switch on the which value.
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonClickListener)
			.setNegativeButton(android.R.string.cancel, buttonClickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	private void showRefreshMenu() {
		boolean startLate = false;

		// Without a menu item yet, start the progress once the menu is created
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
		} else {
			startLate = true;
		}

		startProgressPending = startLate;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		// Always cleared, so a menu built later does not start progress for a finished job.
		startProgressPending = false;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused so quick successive mode changes replace the message
			// instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.zalmerex.mcmwmixfuleragem.Audio294068.PlaylistManager.action.LOAD",
			null, this, Audio294068_PlaylistManager.class);
		String playlistCacheFilename = "Audio294068_playlist.json";
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.FILENAME", playlistCacheFilename);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis sets how
		// old the cached file may be, 0 forcing a fresh load.
		intent.putExtra("com.zalmerex.mcmwmixfuleragem.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;

			// OFF shows the plain icon in the muted tint, ONE_TRACK the single-track icon and
			// ALL_TRACKS the plain icon, both in the highlight colour.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateSeekBarUi() {
		// Set up the seek bar for the current track
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service is playing this list, so dragging can never
			// seek another screen's track.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Max is the track duration, so positions from the service and
					// POSITION_CHANGED map onto the bar directly; -1 from getPosition or
					// getDuration is shown as 0:00.
					seekBar.setMax(audioService.getDuration());

					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					int current = audioService.getPosition();
					String currentText;
					if (current != -1) {
						seekBar.setProgress(current);
						currentText = TimeFormatter.format(current);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTimeText(currentText);

					int total = audioService.getDuration();
					String totalText = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(totalText);

					// Starts the once-a-second seekUpdater, which keeps rescheduling itself while
					// playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
						int progress,
						boolean fromUser) {
						// Only user drags seek, and only on this list's playback; the time text
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter
								.format(progress));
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
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;

			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;

			// SHUFFLE keeps the current drawable and only switches to the highlight colour.
			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// ----------------------------- Variables -----------------------------
	private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();
	private static boolean sFirstLaunch = true;

	private int toolbarColor;

	// Text shown in the track title area
	private String statusText;

	/**
	 * Filled by audioServiceConnection and cleared in onDestroy; most actions check it for null
	 * before use.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheServiceBound;

	/**
	 * Set once the cache service connects; until then cache actions fall back to starting the
	 * service with intents.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheSyncTask cacheSyncTask;

	// ------------------- Track info dialog ------------------
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Item whose track info is being fetched
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isTrackChanged; volatile because fetch tasks may read it off the main thread.
	 */
	volatile String lastBadHtml;
	// ---------------------------------------------

	private boolean playlistExpandable;

	/**
	 * When true, the next adapter refresh or service connection starts row 0; onCreate sets it
	 * false.
	 */
	private boolean refreshPending;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	// ----------------------------- Options Menu Refresh -----------------------------
	private MenuItem refreshMenuItem;

	/**
	 * Set by showRefreshMenu when the menu item was not yet available; saved across rotation.
	 */
	private boolean startProgressPending;

	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Shared by the receivers, the adapter and the controls; on connection it may be replaced by
	 * the service's own instance of the same list.
	 */
	private Playlist playlist;
	private BackgroundTask pendingFetch;
	// ---------------------------------------------

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	int listeningFallbackId = -1;
	/**
	 * -1 means no sound request is pending; code and index are always set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting colour, used until applyToolbarColors replaces it from the theme or the swatch.
	 */
	private int primaryColor = -536870913;
	private int tintColor = -536870913;

	private boolean serviceBound = false;

	/**
	 * True from bindService until the connection is made or the service is unbound, preventing a
	 * second bind.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, on the main thread, so every runnable posted from
	 * fetch callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// The binder exposes the service through serviceRef.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;

				updateSeekBarUi();
				isDebugLoggingEnabled();

				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// When the service already holds a non-empty list that is the same as ours,
					// its instance is adopted so both share one object; when it has none or an
					// empty one, ours is given to it.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.sameAs(servicePlaylist)) {
							// Use the service's copy of our playlist
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(isCacheSyncEnabled());
							isCacheSyncEnabled();
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service has no playlist yet, give it ours
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheSyncEnabled());
					}
					isCacheSyncEnabled();
					// A pending auto-play waits for the connection, since playTrackAt returns
					// early without a service.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		}; // ServiceConnection

	private ServiceConnection cacheServiceConnection =
		new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;

				// Selects this screen's cache file, then starts the sync pass on the cache records
				// it holds.
				audioCacheService.switchCache("Audio294068_cache.dat");
				// sync the tracks' cache states with their files and the player
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.host = Audio294068.this;
				cacheSyncTask.execute();
				isCacheSyncEnabled();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				pendingFetch = null;
				isCacheSyncEnabled();
			}
		}; // ServiceConnection

	// Makes the current time indicator blink while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility;
				// Each tick flips the current-time text between visible and invisible; the state
				// handlers stop the timer and force it visible again.
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			// Stops when the service is gone; when not playing it simply doesn't reschedule, and
			// the Playing broadcast starts it again through updateSeekBarUi.
			if (audioService == null)
				return;

			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000);
				}
				return;
			}

			isDebugLoggingEnabled();
		}
	};

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps these broadcasts
		// to the app's own senders, while older versions use the plain form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
}
