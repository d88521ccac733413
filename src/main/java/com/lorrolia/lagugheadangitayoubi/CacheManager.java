package com.lorrolia.lagugheadangitayoubi;

/**
 * What a cache of downloaded files offers; AudioCacheService is the one in this app.
 */

public interface CacheManager
{
    /**
     * Told each status set on an item, keyed by the item's URI.
     */
    interface StatusListener
    {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }
}
