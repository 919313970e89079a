package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$16
    implements PlaylistFetcher.Callback
{

    final Audio296476 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        // The result is handed to the outer activity together with the item captured when this
        // callback was created.
        Audio296476.access$3100(this$0, val$item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the error codes -3 and -1 keep the returned text.
        if(i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
            return;
        }
        else
        return;
    }

    Audio296476$16(Audio296476 audio296476, AudioItem audioitem)
    {
        this$0 = audio296476;
        val$item = audioitem;
    }
}
