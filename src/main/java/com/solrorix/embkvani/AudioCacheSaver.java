/*
 * A background service that writes the cache list registered under the FILENAME extra back to that
 * file. It runs in the foreground with a notification for the whole call, and one local broadcast
 * reports the outcome with the request's extras.
 */
package com.solrorix.embkvani;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache list registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that
 * file in the app's files dir. Broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends CacheIntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so the two services' foreground notifications stay
     * separate.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForegroundNotification(NOTIFICATION_ID);
        try {
            String filename = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (cancelled) {
                broadcast("CANCELLED", intent.getExtras());
            } else if (map == null) {
                broadcast("ERROR", intent.getExtras());
            } else {
                map.save(getFileStreamPath(filename));
                broadcast("SAVED", intent.getExtras());
            }
        } catch (IOException e) {
            broadcast("ERROR", intent.getExtras());
        } finally {
            // Placed in finally so the notification is removed on every path, including ERROR and
            // CANCELLED.
            stopForeground(true);
        }
    }
}
