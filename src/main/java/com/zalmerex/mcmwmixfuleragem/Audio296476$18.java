package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$18
    implements Runnable
{

    final Audio296476 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // This path opens dialog 2 with only the title and description from the item, and no
        // lookup result.
        this$0.removeDialog(3);
        Audio296476.access$5100(this$0);
        Audio296476.access$5300(this$0);
        // Artist, album, year and Shoutcast are blanked so values from a previous track do not
        // linger.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio296476.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio296476$18(Audio296476 audio296476, AudioItem audioitem)
    {
        this$0 = audio296476;
        val$item = audioitem;
    }
}
