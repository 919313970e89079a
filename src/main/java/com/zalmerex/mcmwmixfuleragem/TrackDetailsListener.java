/*
 * Receives looked-up track details for one AudioItem and displays them. It removes dialog 3, stops
 * the refresh animation, fills the activity's trackInfo fields from the item and the result,
 * resets the scroll to the top and opens dialog 2. A null result leaves artist, album and year
 * blank, and shoutcast is always cleared.
 */
package com.zalmerex.mcmwmixfuleragem;

final class TrackDetailsListener implements TrackInfoCallback
{
    TrackDetailsListener(Audio295612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio295612 activity;
    final AudioItem item;
}
