package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$17
    implements TrackInfoCallback
{

    final Audio296476 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed first so it never overlaps the info dialog 2 shown at the end.
        this$0.removeDialog(3);
        Audio296476.access$5100(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with the artist, album and year left blank.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, so stale text from an earlier stream never
        // shows.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio296476.access$4900(this$0);
        this$0.showingTrackInfo = true;
        Audio296476.access$5300(this$0);
        this$0.showDialog(2);
    }

    Audio296476$17(Audio296476 audio296476, AudioItem audioitem)
    {
        this$0 = audio296476;
        val$item = audioitem;
    }
}
