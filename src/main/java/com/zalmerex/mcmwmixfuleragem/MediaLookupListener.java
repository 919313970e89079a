/*
 * Forwards an HTML fetch result for one AudioItem to the activity, which shows the track info
 * dialog. On status code -1 or -3, it records the failing URL in the activity's lastBadHtml.
 */
package com.zalmerex.mcmwmixfuleragem;

final class MediaLookupListener implements HtmlFetchTask.ResultListener
{
    MediaLookupListener(Audio295612 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        activity.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        if(statusCode == -1 || statusCode == -3)
            activity.lastBadHtml = url;
    }

    final Audio295612 activity;
    final AudioItem item;
}
