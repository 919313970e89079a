package com.zalmerex.mcmwmixfuleragem;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that reads a track's information; the screen keeps one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** The tags the retriever, already given its source, reads; null when it reads none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with none of the four tags yields null rather than an empty TrackInfo.
        return ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null)) ? null : info;
    }
}
