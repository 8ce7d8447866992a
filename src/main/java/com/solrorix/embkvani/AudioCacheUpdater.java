/*
 * A background service that marks one key as downloaded and runs in the foreground like the saver.
 * It prefers the map registered under the AUDIO_CACHE_FILENAME extra, so a list in use also
 * changes in memory. Otherwise it loads the file into a new map, or starts from an empty one when
 * there is no file. It then writes the list back, which creates the file if it did not exist.
 */
package com.solrorix.embkvani;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache list other than the current one: marks KEY
 * downloaded in the list AUDIO_CACHE_FILENAME (its registered map, else its file, else a new one)
 * and writes the list's file. Broadcasts SAVED, ERROR or CANCELLED with the request's extras.
 */
public class AudioCacheUpdater extends CacheIntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(NOTIFICATION_ID);
        try {
            // Any other action does nothing and sends no broadcast, but the finally block still
            // ends the foreground state.
            if (!"com.solrorix.embkvani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
                return;
            String filename = intent.getStringExtra("com.solrorix.embkvani.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.solrorix.embkvani.extra.KEY");
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // This map is never registered, so only the file records the change.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists())
                    map.load(file);
            }
            // Checked before anything is changed or written, so a stopped request leaves the list
            // untouched.
            if (cancelled) {
                broadcast("CANCELLED", intent.getExtras());
                return;
            }
            // The flag is set before the status, so a status listener on a registered map already
            // sees the item as downloaded.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(file);
            broadcast("SAVED", intent.getExtras());
        } catch (IOException e) {
            broadcast("ERROR", intent.getExtras());
        } finally {
            stopForeground(true);
        }
    }
}
