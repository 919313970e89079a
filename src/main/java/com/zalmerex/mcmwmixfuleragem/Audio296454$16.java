/*
 * Handles the outcome of an HTML fetch for one AudioItem, passing a ShoutcastInfo result to
 * Audio296454.showTrackInfo.
 */
package com.zalmerex.mcmwmixfuleragem;

final class Audio296454$16
  implements HtmlFetchTask.ResultListener
{
  final Audio296454 activity;
  final AudioItem item;

  Audio296454$16(Audio296454 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Codes -1 and -3 fall through and record the URL in lastBadHtml; any other code returns.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = url;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    Audio296454.showTrackInfo(this.activity, this.item, info);
  }
}
