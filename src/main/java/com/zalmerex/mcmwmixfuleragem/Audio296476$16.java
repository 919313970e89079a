/*
 * Callback for one playlist fetch made for a given AudioItem. A result goes to
 * Audio296476.access$3100 together with the activity and the item, while an error may only store
 * its text on the activity.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296476$16
    implements PlaylistFetcher.Callback
{

    final Audio296476 activity;
    final AudioItem item;

    @Override
    public final void onResult(PlaylistResult result)
    {
        Audio296476.access$3100(activity, item, result);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only the error codes -3 and -1 keep the returned text.
        if(code == -3 || code == -1)
        {
            // Other codes leave lastBadHtml unchanged, so it keeps the text of the latest -3 or -1
            // error.
            activity.lastBadHtml = html;
            return;
        }
        else
        return;
    }

    Audio296476$16(Audio296476 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
