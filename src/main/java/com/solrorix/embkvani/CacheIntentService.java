/*
 * Base class for the cache helper services. Each one handles its intents one at a time on an
 * IntentService worker thread and reports through LocalBroadcastManager, with actions built from
 * the service's name. onDestroy sets a cancelled flag that long-running work polls.
 */
package com.solrorix.embkvani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The helper services of {@link AudioCacheService}: each sends its results as local broadcasts
 * named after it, and counts as cancelled once it is stopped before its work ends.
 */
abstract class CacheIntentService extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    volatile boolean cancelled;
    private final String broadcastPrefix;

    CacheIntentService(String name) {
        super(name);
        // Example: the name FileDownloader and the event DOWNLOADED give
        // com.solrorix.embkvani.FileDownloader.broadcast.DOWNLOADED.
        broadcastPrefix = "com.solrorix.embkvani." + name + ".broadcast.";
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    Intent broadcastIntent(String event, Bundle extras) {
        Intent intent = new Intent(broadcastPrefix + event);
        // A receiver's intent filter must list CATEGORY_DEFAULT, because an intent that has a
        // category only matches filters containing it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null)
            intent.putExtras(extras);
        return intent;
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    void broadcast(String event, Bundle extras) {
        broadcast(broadcastIntent(event, extras));
    }

    /** A service started with startForegroundService shows a notification while it works */
    void showForegroundNotification(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }
}
