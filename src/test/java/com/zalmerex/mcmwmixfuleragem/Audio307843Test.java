/*
 * Drives the Audio307843 screen, a two-track list, under Robolectric as a user would. It checks
 * that row taps, transport buttons, menus, playlist broadcasts and cache bookkeeping reach the
 * shared Host.audioService and Host.cacheService and show up in the views. Some tests go further
 * than the other screens. One checks that next moves only this screen's list when another list is
 * in the player. One checks that share text carries artist and year. One checks that a live
 * stream's bad status page is requested once only. Before each test, open() installs the Host and
 * opens the screen; after each test, stopServer() runs.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** Audio307843 as a user meets it: opened from the launcher, with the app's services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio307843Test {
    /**
     * Kept so a test can stop, restart or destroy the opened screen; a test that reopens from the
     * launcher replaces screen with the new instance.
     */
    private ActivityController<Audio307843> controller;
    private Audio307843 screen;

    @Before
    public void open() {
        // Install comes before opening, and every later check reads the services through Host.
        Host.install();
        controller = Host.openFromLauncher(Audio307843.class);
        screen = controller.get();
    }

    @After
    public void stopServer() {
        Host.stopShoutcastServer();
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        // Two rows, counted from zero: Shore at row 0 and Tide at row 1.
        assertEquals(2, Host.trackList(screen).getChildCount());
        assertEquals("Tide", Host.rowTitle(screen, 1));

        Host.tapTrack(screen, 1);

        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals("audio307843/tide.ogg", Host.audioService.getCurrentItem().uri);
        assertEquals("Tide", Host.textOf(screen, R.id.track_title));
        // A two-second track shows 0:02, and the seek bar maximum is that length in milliseconds,
        // 2000.
        assertEquals("0:02", Host.textOf(screen, R.id.time_total));
        assertEquals(2000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseStopSkipAndSeek() {
        // Play with no row chosen starts Shore; next moves to Tide and prev goes back to Shore.
        Host.click(screen, R.id.play);
        assertEquals("Shore", Host.textOf(screen, R.id.track_title));
        Host.click(screen, R.id.next);
        assertEquals("audio307843/tide.ogg", Host.audioService.getCurrentItem().uri);
        Host.click(screen, R.id.prev);
        assertEquals("audio307843/shore.ogg", Host.audioService.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true to seek to 1000 ms. Host.run() comes
        // before the checks, so the position reads 1000 and the label 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Host.run();
        assertEquals(1000, Host.audioService.getPosition());
        assertEquals("0:01", Host.textOf(screen, R.id.time_current));

        Host.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Stop is an options menu item, and it leaves the title blank.
        Host.chooseMenuItem(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
        assertEquals("", Host.textOf(screen, R.id.track_title));
    }

    @Test
    public void nextWhileAnotherListIsInThePlayerMovesOnlyThisList() {
        // A one-item list from another screen is put in the player first, and next must leave it
        // there.
        Playlist other = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem("audio294072/dawn.ogg", "Dawn", "", AudioItem.TrackType.ASSET))));
        Host.audioService.setPlaylist(other);
        Host.click(screen, R.id.next);
        assertEquals(other, Host.audioService.getPlaylist());

        // Play then starts this screen's list at Tide, not Shore, so next had moved this list's
        // position from row 0 to row 1.
        Host.click(screen, R.id.play);
        assertEquals("audio307843/tide.ogg", Host.audioService.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromTheControlsAreKeptAfterReopening() {
        // The first tap repeats the current song, as the toast shows, and the second moves on to
        // repeating all. One tap turns shuffle on.
        Host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        Host.click(screen, R.id.indicator_repeat);
        Host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();

        screen = Host.openFromLauncher(Audio307843.class).get();
        // Play puts the reopened screen's playlist in the service. Its modes and the ticked
        // submenu item show the choices outlived the destroyed screen.
        Host.click(screen, R.id.play);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playlistReceiverTakesALoadedListWithTheStoredModesAndExpandsWhenNoneLoads() {
        // The one-track repeat mode chosen first must still apply to the one-row list loaded after
        // it.
        Host.chooseMenuItem(screen, R.id.repeat_mode_single);
        Host.loadPlaylist(screen, new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL));

        assertEquals(1, Host.trackList(screen).getChildCount());
        assertEquals("Show", Host.audioService.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getPlaylist().repeatMode);

        // With no list loaded, the screen falls back to its two bundled rows and records them as
        // saved.
        Host.sendPlaylistNotLoaded(screen);
        assertEquals(2, Host.trackList(screen).getChildCount());
        assertEquals(PlaylistStatus.SAVED, Audio307843_PlaylistManager.getStatus(screen));
    }

    @Test
    public void goToCurrentTrackAndShare() {
        Host.chooseMenuItem(screen, R.id.goto_current_track);
        // Before anything plays there is no track to go to, so only a toast appears.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        Host.tapTrack(screen, 1);
        Host.chooseMenuItem(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tide", share.getStringExtra(Intent.EXTRA_TEXT));

        // With artist and year set, the share text becomes "Listening to Show (Host, 2020)"
        // followed by the address.
        AudioItem show = new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL);
        show.artist = "Host";
        show.year = "2020";
        Host.loadPlaylist(screen, show);
        Host.chooseContextMenuItem(screen, 0, 4);
        assertEquals("Listening to Show (Host, 2020) http://127.0.0.1/show.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackContextMenuOffersInfoSoundsAndShare() {
        assertEquals(Arrays.asList("6:1:Track info", "1:1:Set as ringtone", "2:1:Set as notification sound",
                "3:1:Set as alarm sound", "4:1:Share"), Host.contextMenuItems(screen, 1));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Only the artist is tagged, so the dialog title comes from row 1's own entry, Tide.
        Host.tagEveryAsset(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mix Player");

        Host.chooseContextMenuItem(screen, 1, 6);

        assertEquals("Tide", Host.dialogText(R.id.title_text));
        assertEquals("Mix Player", Host.dialogText(R.id.artist_text));
        assertEquals("A high tone as the tide comes in.", Host.dialogText(R.id.description_text));
        assertEquals("", Host.dialogText(R.id.shoutcast_text));

        // After a new list loads, an asset path that cannot be opened still gets the dialog with
        // its own title.
        Host.loadPlaylist(screen, new AudioItem("audio307843/missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it makes it
        Host.chooseContextMenuItem(screen, 0, 6);
        assertEquals("Missing", Host.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatusAndSkipsABadPageNextTime() throws Exception {
        // the first page is read, later ones are not a status page
        String stream = Host.startShoutcastServer(200, "<html><body>12,1,40,100,9,128,Late Show</body></html>", "Not found");
        // Both rows point at the same server: Radio at row 0 gets the status page, and Gone at row
        // 1 gets "Not found".
        Host.loadPlaylist(screen, new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem(stream + "/gone", "Gone", "", AudioItem.TrackType.LIVE_STREAM));

        Host.chooseContextMenuItem(screen, 0, 6);

        assertEquals("Radio\n\nLate Show", Host.dialogText(R.id.title_text));
        // The body's fields end up as 12 listeners, 40 peak, 100 max, 9 unique, 128 kbps and the
        // song Late Show; the 1 shows as online.
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                Host.dialogText(R.id.shoutcast_text));

        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it makes it
        Host.chooseContextMenuItem(screen, 1, 6);
        screen.removeDialog(2);
        // Gone's info opens twice. Each time it shows only its own title and no Shoutcast text.
        Host.chooseContextMenuItem(screen, 1, 6);
        assertEquals("Gone", Host.dialogText(R.id.title_text));
        assertEquals("", Host.dialogText(R.id.shoutcast_text));
        // Two requests in all: one for Radio and one for Gone's first opening. Gone's second
        // opening asks for no page.
        assertEquals(2, Host.statusPageRequests);
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionSteps() {
        // Storage must report mounted. Context item 2 on row 1 asks for storage permission, and
        // granting it with the same number 2 sets the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.chooseContextMenuItem(screen, 1, 2);

        Host.grantTheAskedStoragePermission(screen, 2);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheStatesFollowThePlayerAndTheFiles() {
        // Shore at row 0 plays, while Tide is marked playing and downloaded at a path the test
        // never creates.
        Host.tapTrack(screen, 0);
        Host.cacheService.setStatus("audio307843/tide.ogg", CacheItem.CacheState.PLAYING);
        Host.cacheService.setDownloaded("audio307843/tide.ogg", true);
        Host.cacheService.setFilePath("audio307843/tide.ogg", "/nowhere/tide.ogg");

        // After a stop and start, and a call to Host.run(), Shore is playing, Tide is stopped and
        // Tide has lost its downloaded flag.
        controller.stop().start();
        Host.run();

        assertEquals(CacheItem.CacheState.PLAYING, Host.cacheService.getStatus("audio307843/shore.ogg"));
        assertEquals(CacheItem.CacheState.STOPPED, Host.cacheService.getStatus("audio307843/tide.ogg"));
        assertFalse(Host.cacheService.getItem("audio307843/tide.ogg").downloaded);
    }
}
