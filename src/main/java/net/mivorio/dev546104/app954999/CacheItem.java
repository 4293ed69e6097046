package net.mivorio.dev546104.app954999;

/**
 * One entry of the audio cache, kept in an AudioCacheMap under its source uri: the name of its
 * local file in the cache directory, whether that file is kept, and what the track is doing.
 */
public class CacheItem {
    /** The states are stored by name in the index files, so their order carries nothing. */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The local file's name in the cache directory; empty until a download assigns one. */
    public String fileName = "";
    /** The local file is in the cache and kept there. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /** Set through AudioCacheService.setItemSize and kept in the index; nothing reads it back. */
    public int size;

    /** A fresh entry for a uri that the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
