package com.zalmerex.mcmwmixfuleragem;

/**
 * Gets the tags a track info task read, or null when none could be read.
 */
public interface TrackInfoCallback {
    /**
     * StreamMetadataTask calls this from onPostExecute, on the main thread.
     */
    void onTrackInfo(TrackInfo info);
}
