/*
 * Takes track info for one AudioItem and shows it. It removes dialog 3, fills the activity's
 * trackInfo fields from the item and the result, marks track info as showing, and then shows
 * dialog 2.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$17
    implements TrackInfoCallback
{

    final Audio296476 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio296476.access$5100(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year as empty strings.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio296476.access$4900(activity);
        activity.showingTrackInfo = true;
        Audio296476.access$5300(activity);
        activity.showDialog(2);
    }

    Audio296476$17(Audio296476 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
