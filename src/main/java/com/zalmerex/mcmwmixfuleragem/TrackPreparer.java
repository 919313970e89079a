/*
 * Runnable that opens the track info dialog for one AudioItem using only its title and
 * description. It removes dialog 3, stops the refresh animation, and clears the artist, album,
 * year and shoutcast fields. It then resets the scroll position to the top and shows dialog 2,
 * just as TrackDetailsListener does for a null result.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackPreparer implements Runnable
{
    TrackPreparer(Audio295612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio295612 activity;
    final AudioItem item;
}
