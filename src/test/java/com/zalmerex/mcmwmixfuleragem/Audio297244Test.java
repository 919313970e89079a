package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio297244 as a user meets it: opened from the launcher, with the app's services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio297244Test {
    private ActivityController<Audio297244> controller;
    private Audio297244 screen;
    private HttpServer server;

    @Before
    public void open() {
        Host.install();
        controller = openFromLauncher();
        screen = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static ActivityController<Audio297244> openFromLauncher() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)((ViewGroup)launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = launcher.getString(R.string.Audio297244_activity_title);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio297244.class.getName(), intent.getComponent().getClassName());
        ActivityController<Audio297244> controller = Robolectric.buildActivity(Audio297244.class, intent).setup();
        Host.run();
        return controller;
    }

    private RecyclerView list() {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    /** The context menu of a row, as a long press builds it: "group:title" of each item. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void choose(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                Host.run();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Gives the screen a playlist as the playlist manager hands on a loaded one. */
    private void load(AudioItem... items) {
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(items)));
        playlist.id = "Audio297244/playlist_775909_245788_297244";
        Audio297244_PlaylistManager.setCurrentPlaylist(playlist);
        screen.sendBroadcast(new Intent("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.run();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = (TextView)dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOne() {
        assertEquals(3, list().getChildCount());
        assertEquals("Coffee", ((TextView)list().getChildAt(1).findViewById(R.id.row_title)).getText().toString());

        list().getChildAt(1).performClick();
        Host.run();

        assertEquals(AudioService.PlaybackState.Playing, Host.audioService.getState());
        assertEquals("audio297244/coffee.ogg", Host.audioService.getCurrentItem().uri);
        assertEquals("Coffee", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsPauseStopSkipAndSeek() {
        click(R.id.play);
        assertEquals("Sunrise", text(R.id.track_title));
        click(R.id.next);
        assertEquals("audio297244/coffee.ogg", Host.audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("audio297244/sunrise.ogg", Host.audioService.getCurrentItem().uri);

        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        Host.run();
        assertEquals(1000, Host.audioService.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Host.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, Host.audioService.getState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAfterReopening() {
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();

        screen = openFromLauncher().get();
        click(R.id.play);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.audioService.getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsTheTracksAgainAndSavesThem() {
        menu(R.id.refresh);

        assertEquals(PlaylistStatus.SAVED, Audio297244_PlaylistManager.getStatus(screen));
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void playlistReceiverTakesALoadedListWithTheStoredModesAndExpandsWhenNoneLoads() {
        menu(R.id.repeat_mode_single);
        load(new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL));

        assertEquals(1, list().getChildCount());
        assertEquals("Show", Host.audioService.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.audioService.getPlaylist().repeatMode);

        screen.sendBroadcast(new Intent("com.zalmerex.mcmwmixfuleragem.Audio297244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        Host.run();
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void goToCurrentTrackAndShare() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        list().getChildAt(2).performClick();
        Host.run();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Commute", share.getStringExtra(Intent.EXTRA_TEXT));

        load(new AudioItem("http://127.0.0.1/show.mp3", "Show", "", AudioItem.TrackType.URL));
        choose(contextMenu(0), 4);
        assertEquals("Listening to Show http://127.0.0.1/show.mp3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackContextMenuOffersInfoSoundsAndShare() {
        ContextMenuBuilder menu = contextMenu(1);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getItemId() + ":" + menu.getItem(i).getTitle());
        }
        assertEquals(Arrays.asList("6:1:Track info", "1:1:Set as ringtone", "2:1:Set as notification sound",
                "3:1:Set as alarm sound", "4:1:Share"), items);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescriptionOnly() {
        choose(contextMenu(0), 6);

        assertEquals("Sunrise", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.artist_text));
        assertEquals("A bright tone to wake up.", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsShoutcastStatus() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Late Show</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        load(new AudioItem(stream, "Radio", "", AudioItem.TrackType.LIVE_STREAM));

        choose(contextMenu(0), 6);

        assertEquals("Radio\n\nLate Show", dialogText(R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedStillShowsItsTitle() {
        load(new AudioItem("audio297244/missing.ogg", "Missing", "", AudioItem.TrackType.ASSET));

        choose(contextMenu(0), 6);

        assertEquals("Missing", dialogText(R.id.title_text));
    }

    @Test
    public void setAsNotificationSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(contextMenu(1), 2);

        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void cacheStatesFollowThePlayerAndTheFiles() {
        list().getChildAt(0).performClick();
        Host.run();
        Host.cacheService.setStatus("audio297244/coffee.ogg", CacheItem.CacheState.PLAYING);
        Host.cacheService.setDownloaded("audio297244/commute.ogg", true);
        Host.cacheService.setFilePath("audio297244/commute.ogg", "/nowhere/commute.ogg");

        controller.stop().start();
        Host.run();

        assertEquals(CacheItem.CacheState.PLAYING, Host.cacheService.getStatus("audio297244/sunrise.ogg"));
        assertEquals(CacheItem.CacheState.STOPPED, Host.cacheService.getStatus("audio297244/coffee.ogg"));
        assertFalse(Host.cacheService.getItem("audio297244/commute.ogg").downloaded);
    }
}
