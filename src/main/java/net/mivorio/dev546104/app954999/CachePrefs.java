package net.mivorio.dev546104.app954999;

import android.os.Environment;

/**
 * What the audio cache may do. The checks take no Context: the cache's files live on the shared
 * external storage (see AudioCacheMap.getDirectory), whose state is the same for every caller.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /** Files can be downloaded to the cache, kept there and deleted: the storage is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the screens' cache sync starts the downloads that are left QUEUED. The app has no
     * setting that turns this off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
