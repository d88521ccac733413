package com.lorrolia.lagugheadangitayoubi;

/**
 * One URI's entry in an AudioCacheMap.
 */

public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the local file within the cache folder; the empty string means none yet.
     */
    public String filename = "";
    /**
     * True once the file has been downloaded, which makes the URI cached.
     */
    public boolean isSaved;
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
