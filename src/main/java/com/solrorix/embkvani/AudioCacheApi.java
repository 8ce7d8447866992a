/*
 * Declares what a client bound to the audio cache service can ask of it: look up cache items and
 * their file paths, change an item's status, downloaded flag and progress, and start a download or
 * delete a cached file. StatusListener is the callback that a cache list calls on every status
 * change.
 */
package com.solrorix.embkvani;

import android.app.PendingIntent;

/** The calls that bound clients make on the {@link AudioCacheService} */
public interface AudioCacheApi {

    /** Told about every status change of a cache item */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    String getCacheDirPath();
    CacheItem getItem(String filename);
    boolean hasItem(String filename);
    boolean isItemCached(String filename);
    String getItemPath(String filename);
    String getItemTempPath(String filename);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);
    void setItemFlag(String key, boolean bFlag);
    void setItemProgress(String key, int progress);
    void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status);

    boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean downloadFile(String uri);
    boolean deleteCachedFile(String key);
}
