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
        // Fills the dialog with the item's own title and description only, clearing the looked-up
        // fields.
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        // Built before the fields are set here, so the message reflects the earlier values.
        activity.buildShoutCastPopupMessage();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.assignMenuFocusValues();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio295612 activity;
    final AudioItem item;
}
