/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description. Artist,
 * album, year and shoutcast are left as empty strings.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$18
    implements Runnable
{

    final Audio296476 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio296476.access$5100(activity);
        // Unlike the track-info callback, access$5300 runs here before the fields are filled, not
        // after showingTrackInfo is set.
        Audio296476.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio296476.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio296476$18(Audio296476 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
