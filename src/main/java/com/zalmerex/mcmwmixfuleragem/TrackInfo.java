package com.zalmerex.mcmwmixfuleragem;

/**
 * The tags of a track.
 */
public class TrackInfo {
    /**
     * Each field is null when the track has no such tag.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
