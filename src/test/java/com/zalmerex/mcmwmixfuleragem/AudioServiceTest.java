/*
 * Binds AudioService and takes the instance from the ServiceBinder's serviceRef. It gives that
 * instance a two-track asset playlist and sends play, pause, next and stop actions through
 * onStartCommand, each with a track index extra. Robolectric's player gives each source a length
 * of 1000 ms. Idling the main looper moves the clock, so prepares, track ends and broadcasts run.
 * Checks read the getters and the recorded broadcasts, flattened as "ACTION" or "ACTION:STATE".
 */
package com.zalmerex.mcmwmixfuleragem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playback jobs, sent to the bound service as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The instance the binder points at; every test drives this one.
     */
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind()
    {
        // the device's player: every track lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created only; the binder it returns is what the tests use.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.zalmerex.mcmwmixfuleragem.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class);
        // The service is reached through the binder's serviceRef, as a bound screen reaches it.
        service = (AudioService)((ServiceBinder)created.onBind(start)).serviceRef.get();
        playlist = playlist("audio294072/dawn.ogg", "audio294072/dusk.ogg");
        service.setPlaylist(playlist);
        // The start index and autoplay are set on the instance directly, before any action is
        // sent.
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private static Playlist playlist(String... files)
    {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files)
        {
            // The title "Title of " + file comes back in the now-playing text and in error
            // messages.
            items.add(new AudioItem(file, "Title of " + file, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist(items);
    }

    private void send(String action, int index)
    {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // Every action carries the index; play uses it to choose the track, as index 1 giving
        // dusk.ogg shows below.
        intent.putExtra("com.zalmerex.mcmwmixfuleragem.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // Runs posted work so state and broadcasts settle before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> broadcasts()
    {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            // For example, action "com.zalmerex.mcmwmixfuleragem.broadcast.STATE_CHANGED" with
            // STATE "Playing" becomes "STATE_CHANGED:Playing".
            String action = intent.getAction().replace("com.zalmerex.mcmwmixfuleragem.broadcast.", "");
            String state = intent.getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE");
            sent.add((state != null) ? action + ":" + state : action);
        }
        return sent;
    }

    private static Intent last(String action)
    {
        Intent found = null;
        // The scan goes on to the end so the latest broadcast of that action is returned; with
        // none, assertNotNull fails naming the action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            if (intent.getAction().equals("com.zalmerex.mcmwmixfuleragem.broadcast." + action))
            {
                found = intent;
            }
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void playStartsTheTrackAndTellsTheScreens()
    {
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("audio294072/dusk.ogg", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        // The full, ordered list since binding: the track change, then the text, then Preparing,
        // then Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), broadcasts());
        assertEquals("Title of audio294072/dusk.ogg", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseHoldsThePositionAndPlayGoesOn()
    {
        send(service.getPlayAction(), 0);
        // 400 ms into the 1000 ms track, so the paused position is past the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), 0);

        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE"));
        int position = service.getPosition();
        // Another 300 ms while paused must leave the position where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(position, service.getPosition());

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAtTheEndWrapsWhenAllTracksRepeat()
    {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // From index 1, the last track, next with ALL_TRACKS wraps to index 0.
        send(service.getNextAction(), 0);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("audio294072/dawn.ogg", service.getCurrentItem().uri);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAtTheEndStopsWithoutRepeat()
    {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), 0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE"));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode()
    {
        send(service.getPlayAction(), 0);
        // 1100 ms passes the 1000 ms length, so the track ends and playback moves on from dawn to
        // dusk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("audio294072/dusk.ogg", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of dusk starts dusk again and playing goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("audio294072/dusk.ogg", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track stops playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void seekMovesThePlayerAndTellsTheScreens()
    {
        send(service.getPlayAction(), 0);
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(600, service.getPosition());
        assertEquals(600, last("POSITION_CHANGED").getIntExtra("com.zalmerex.mcmwmixfuleragem.extra.SEEK_POSITION", 0));
    }

    @Test
    public void stopLeavesNoTrack()
    {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), 0);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.STATE"));
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesAnError()
    {
        // No asset exists for this file, so opening fails and the error carries "Could not play "
        // + its title.
        service.setPlaylist(playlist("missing.ogg"));
        send(service.getPlayAction(), 0);

        assertEquals("Could not play Title of missing.ogg", last("ERROR").getStringExtra("com.zalmerex.mcmwmixfuleragem.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aFailedTrackIsSkippedForTheNext()
    {
        // The failure on the first track moves playback on to the second, which plays.
        service.setPlaylist(playlist("missing.ogg", "audio294072/dusk.ogg"));
        send(service.getPlayAction(), 0);

        assertNotNull(last("ERROR"));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("audio294072/dusk.ogg", service.getCurrentItem().uri);
    }
}
