package net.mivorio.dev546104.app954999;

/**
 * Something that follows the state of the cache's items. AudioCacheService is one; the map tells
 * it each change through a StatusListener.
 */
public interface CacheObserver {
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheState status);
    }
}
