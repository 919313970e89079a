package com.zalmerex.mcmwmixfuleragem;

/**
 * The status of a Shoutcast stream, as its server's status page (7.html) gives it.
 */
public class ShoutcastInfo {
    /**
     * One shared instance, so empty() never allocates.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamName;

    /**
     * Arguments follow the status line's order; "12,1,40,100,9,128,Late Show" gives 12 current, 40
     * peak, 100 max, 9 unique and bitrate 128.
     */
    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    /** The shared instance that holds no data. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
