package com.belletix.laguwajibnasionalindonesia;

/**
 * What the download cache knows of one track: its state, whether its file is downloaded
 * (pinned), where that file is, and the playback position last stored for it.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True once the file is downloaded into the cache. */
    public boolean pinned;
    /** Name of the cached file in the cache folder, or "" when there is none. */
    public String fileName = "";
    /** Playback position in milliseconds. */
    public int progress;

    /**
     * The shared item returned for URLs the cache does not hold. Read it only; never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }
}
