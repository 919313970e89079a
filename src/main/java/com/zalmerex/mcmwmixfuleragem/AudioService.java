package com.zalmerex.mcmwmixfuleragem;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. Screens bind it through ServiceBinder, hand it
 * their playlist, send it the play / pause / stop / next / prev actions, and follow it through the
 * com.zalmerex.mcmwmixfuleragem.broadcast.* broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION = "com.zalmerex.mcmwmixfuleragem.audio.action.";
    private static final String BROADCAST = "com.zalmerex.mcmwmixfuleragem.broadcast.";
    private static final String EXTRA = "com.zalmerex.mcmwmixfuleragem.extra.";

    /**
     * Tracks that failed to open in a row. A failed track is skipped for the next one until every
     * track of the playlist has failed; the screens reset it to 0 before they start a play.
     */
    public int startIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private int playerType;

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        // An intent without an action, such as a restart with a null intent, matches none of these
        // and does nothing.
        if (getPlayAction().equals(action))
        {
            // Without PLAYER_TYPE the last value is kept. It is echoed on every STATE_CHANGED.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the current track is used, or 0 without a playlist, in which
            // case play returns at once.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            // Play on the paused track goes on from where it paused.
            if ((state == PlaybackState.Paused) && (playlist != null) && (playlist.isCurrentIndex(index)))
            {
                // player is not null here: Paused is reached only by pausing from Playing.
                player.start();
                setState(PlaybackState.Playing);
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action) && (state == PlaybackState.Playing))
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action) && (playlist != null))
        {
            // At the end of the list next stops, unless all tracks repeat.
            if (playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
            else
            {
                stop();
            }
        }
        else if (getPrevAction().equals(action) && (playlist != null))
        {
            // At the start of the list prev plays the first track again.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before the service goes.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /** With true, a stopped service starts the playlist's current track. */
    public void setAutoPlay(boolean autoPlay)
    {
        // Only a stopped service starts; Preparing, Playing and Paused are left alone.
        if ((autoPlay) && (state == PlaybackState.Stopped) && (playlist != null))
        {
            play(playlist.getCurrentIndex());
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from a network address rather than an asset or a file. */
    public boolean isStreaming()
    {
        // streaming keeps the last track's value after stop, so a track must be open for it to
        // count.
        return streaming && hasTrack();
    }

    /** A track is open in the player: playing or paused. */
    public boolean hasTrack()
    {
        // Preparing does not count, so getPosition and getDuration never query a player that is
        // not yet prepared.
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /** The play position in milliseconds, -1 without a track. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 without a track. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        // An empty or missing title falls back to the uri.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position)
    {
        if (hasTrack())
        {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A successful start resets the count, so failed counts only consecutive failures.
        startIndex = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Repeat and shuffle are the playlist's: it gives the next track, or none at the end.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void play(int index)
    {
        if ((playlist == null) || (!playlist.isValidIndex(index)))
        {
            return;
        }
        // The index is set first so next, prev and the paused-track check follow this track even
        // if it fails to open.
        playlist.setCurrentIndex(index);
        // The old player is released before a new one is made, so at most one player exists.
        releasePlayer();
        currentItem = playlist.getItem(index);
        streaming = (!currentItem.isAsset()) && (currentItem.uri.contains("://"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // These go out before opening, so screens show the track even when it fails, and the error
        // message names it.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder. Folder "music" with "a.mp3"
                // opens "music/a.mp3"; a null or empty folder uses the uri as is.
                String file = ((folder != null) && (!"".equals(folder))) ? folder + "/" + currentItem.uri : currentItem.uri;
                // openFd needs the asset stored uncompressed. Otherwise it throws an IOException,
                // which counts as a failure.
                AssetFileDescriptor fd = getAssets().openFd(file);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource returns; the player keeps its
                // own.
                fd.close();
            }
            else
            {
                // a URL, or the path of a downloaded file
                player.setDataSource(currentItem.uri);
            }
            // Preparing is set before prepareAsync, so the Playing state from onPrepared always
            // follows it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            failed();
        }
    }

    /** Reports the current track as failed, then goes on to the next one unless all have failed. */
    private void failed()
    {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_service_error, getNowPlayingText())));
        // With 3 tracks all failing, counts 1 and 2 move on and 3 stops, so each track is tried
        // once. The recursion through play is bounded by the playlist size, and an advance that
        // returns false at the end stops earlier.
        startIndex++;
        if ((startIndex < playlist.size()) && (playlist.advance(Playlist.AdvanceReason.MANUAL)))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    private void stop()
    {
        releasePlayer();
        // Stopped is broadcast even when the service was already stopped.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent)
    {
        // Restricting the package keeps these broadcasts within this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
