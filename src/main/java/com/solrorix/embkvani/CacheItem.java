/*
 * A mutable record for one cached audio file. AudioCacheMap reads and writes its public fields
 * while holding the map's lock.
 */
package com.solrorix.embkvani;

/**
 * One entry of an {@link AudioCacheMap}: the uri it is kept under, whether its file is downloaded,
 * its status, its download progress and the temporary path it is downloaded to.
 */
public class CacheItem {

    /**
     * Cache list files store these constants by name and read them back with valueOf, so renaming
     * one makes older files fail to load.
     */
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String key;
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public String tempPath = "";

    public CacheItem(String key) {
        this.key = key;
    }

    /** The item returned for a key that is not in the cache */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
