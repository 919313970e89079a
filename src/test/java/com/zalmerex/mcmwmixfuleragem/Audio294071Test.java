/*
 * Drives the Audio294071 activity through Robolectric as a user would, and checks each feature
 * three ways: through the player held by Host.audioService, the cache states in Host.cacheService,
 * and what the screen shows in views, menus, toasts and dialogs. Each test starts from a fresh
 * Host.install() and a launcher-opened activity set up in open(). Any shoutcast server a test
 * starts is stopped in stopServer(). The tests rely on three tracks in a fixed order: Sunrise in
 * row 0, Coffee in row 1 and Commute in row 2, with Coffee two seconds long.
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Audio294071 ("Morning Mix") as a user meets it: opened from the launcher, with the app's services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio294071Test {
    /**
     * Kept so tests can drive the lifecycle themselves, as when destroying and reopening or when
     * stopping and starting to refresh the cache.
     */
    private ActivityController<Audio294071> controller;
    /**
     * The running activity; replaced by the new instance when a test reopens the screen.
     */
    private Audio294071 screen;

    @Before
    public void open() {
        // Runs before opening so each test's activity starts from the same installed state.
        Host.install();
        controller = Host.openFromLauncher(Audio294071.class);
        screen = controller.get();
    }

    @After
    public void stopServer() {
        // Runs after every test, whether or not it started a server.
        Host.stopShoutcastServer();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        assertEquals(3, Host.trackList(screen).getChildCount());
        assertEquals("Coffee", Host.rowTitle(screen, 1));

        // A tap alone must start playback of the tapped row's asset.
        Host.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals("audio294071/coffee.ogg", Host.audioService.getCurrentItem().uri);
        assertEquals("Coffee", Host.textOf(screen, R.id.track_title));
        assertEquals("0:02", Host.textOf(screen, R.id.time_total));
        // The seek bar's maximum equals the track length in milliseconds, 2000 for a two-second
        // track, so its progress can be passed straight to the player as a position.
        assertEquals(2000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseStopSkipAndSeek() {
        // With nothing chosen, play starts row 0 (Sunrise); next goes to row 1 (Coffee), prev back
        // to row 0.
        Host.click(screen, R.id.play);
        assertEquals("Sunrise", Host.textOf(screen, R.id.track_title));
        Host.click(screen, R.id.next);
        assertEquals("audio294071/coffee.ogg", Host.audioService.getCurrentItem().uri);
        Host.click(screen, R.id.prev);
        assertEquals("audio294071/sunrise.ogg", Host.audioService.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to 1000 ms; Host.run()
        // then lets posted work finish, and 1000 ms shows as "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Host.run();
        assertEquals(1000, Host.audioService.getPosition());
        assertEquals("0:01", Host.textOf(screen, R.id.time_current));

        Host.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Stopping from the menu empties the title rather than keeping the last track's name.
        Host.chooseMenuItem(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
        assertEquals("", Host.textOf(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAfterReopening() {
        Host.chooseMenuItem(screen, R.id.repeat_mode_all);
        Host.chooseMenuItem(screen, R.id.shuffle_mode_on);
        // Destroying the activity between choosing and reopening shows the modes outlive the
        // activity instance.
        controller.pause().stop().destroy();

        screen = Host.openFromLauncher(Audio294071.class).get();
        Host.click(screen, R.id.play);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);
        // Opening the repeat submenu on the new screen must show the stored mode checked, not only
        // pass it to the service.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsTheTracksAgainAndSavesThem() {
        Host.chooseMenuItem(screen, R.id.refresh);

        // After a refresh the list's saved status is SAVED and the three tracks are listed again.
        assertEquals(PlaylistStatus.SAVED, Audio294071_PlaylistManager.getStatus(screen));
        assertEquals(3, Host.trackList(screen).getChildCount());
    }

    @Test
    public void playlistReceiverTakesALoadedListWithTheStoredModesAndExpandsWhenNoneLoads() {
        // Repeat-one is chosen before the load, so the loaded one-item list must carry it.
        Host.chooseMenuItem(screen, R.id.repeat_mode_single);
        Host.loadPlaylist(screen, new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL));

        assertEquals(1, Host.trackList(screen).getChildCount());
        assertEquals("Show", Host.audioService.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getPlaylist().repeatMode);

        // When no list loads, the screen falls back to the three bundled tracks.
        Host.sendPlaylistNotLoaded(screen);
        assertEquals(3, Host.trackList(screen).getChildCount());
    }

    @Test
    public void aReloadedCopyOfThePlayingListKeepsItsCurrentTrack() {
        // Row 2 is playing when a list holding the same three items arrives, so the current index
        // must stay 2 rather than reset to 0.
        Host.tapTrack(screen, 2);
        Playlist playing = Host.audioService.getPlaylist();
        Host.loadPlaylist(screen, playing.getItem(0), playing.getItem(1), playing.getItem(2));

        assertEquals(2, Host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void goToCurrentTrackAndShare() {
        Host.chooseMenuItem(screen, R.id.goto_current_track);
        // With nothing played, going to the current track only gives a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Host.tapTrack(screen, 2);
        Host.chooseMenuItem(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For an asset the share text holds only the title; for the URL track below, the address
        // follows it.
        assertEquals("Listening to Commute", share.getStringExtra(Intent.EXTRA_TEXT));

        Host.loadPlaylist(screen, new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL));
        // Row 0's context menu item 4 (Share) shares that row's track.
        Host.chooseContextMenuItem(screen, 0, 4);
        assertEquals("Listening to Show http://127.0.0.1/show.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackContextMenuOffersInfoSoundsAndShare() {
        // Each entry begins with the item id that chooseContextMenuItem takes, as 6 for Track info
        // and 2 for notification sound; Track info comes first though its id is highest.
        assertEquals(Arrays.asList("6:1:Track info", "1:1:Set as ringtone", "2:1:Set as notification sound",
                "3:1:Set as alarm sound", "4:1:Share"), Host.contextMenuItems(screen, 1));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Every asset reports this artist tag, so the dialog's artist field shows it.
        Host.tagEveryAsset(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mix Player");

        Host.chooseContextMenuItem(screen, 0, 6);
        assertEquals("Sunrise", Host.dialogText(R.id.title_text));
        assertEquals("Mix Player", Host.dialogText(R.id.artist_text));
        assertEquals("A bright tone to wake up to.", Host.dialogText(R.id.description_text));
        // A track that is not a live stream leaves the shoutcast field empty.
        assertEquals("", Host.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoThatCannotBeReadStillShowsTheTitle() {
        // An asset path with no file; the dialog still shows the title the item was given.
        Host.loadPlaylist(screen, new AudioItem("audio294071/missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        Host.chooseContextMenuItem(screen, 0, 6);
        assertEquals("Missing", Host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception {
        // The page's seven comma fields map as the assertions trace: 12 listeners, 1 with online,
        // 40 peak, 100 max, 9 unique, 128 kbps, and "Late Show" added under the track title after
        // a blank line.
        String stream = Host.startShoutcastServer(200, "<html><body>12,1,40,100,9,128,Late Show</body></html>");
        Host.loadPlaylist(screen, new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));

        Host.chooseContextMenuItem(screen, 0, 6);

        assertEquals("Radio\n\nLate Show", Host.dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Choosing the notification sound goes straight to the storage permission request here,
        // with no settings step; granting it sets a default notification sound.
        Host.chooseContextMenuItem(screen, 1, 2);

        Host.grantTheAskedStoragePermission(screen, 2);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheStatesFollowThePlayerAndTheFiles() {
        Host.tapTrack(screen, 0);
        // Coffee is marked as playing and Commute as downloaded to a path with no file, so both
        // marks disagree with the real state.
        Host.cacheService.setStatus("audio294071/coffee.ogg", CacheItem.CacheState.PLAYING);
        Host.cacheService.setDownloaded("audio294071/commute.ogg", true);
        Host.cacheService.setFilePath("audio294071/commute.ogg", "/nowhere/commute.ogg");

        // Stopping and starting the activity, then running posted work, brings the cache in line
        // with the player and the files: Sunrise playing, Coffee stopped, Commute no longer
        // downloaded.
        controller.stop().start();
        Host.run();

        assertEquals(CacheItem.CacheState.PLAYING, Host.cacheService.getStatus("audio294071/sunrise.ogg"));
        assertEquals(CacheItem.CacheState.STOPPED, Host.cacheService.getStatus("audio294071/coffee.ogg"));
        assertFalse(Host.cacheService.getItem("audio294071/commute.ogg").downloaded);
    }
}
