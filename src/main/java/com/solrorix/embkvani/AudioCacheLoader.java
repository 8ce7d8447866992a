/*
 * A background service that reads the cache list file named by the FILENAME extra into a new
 * AudioCacheMap. Unless the service was stopped in the meantime, it then registers that map with
 * AudioCacheService under the same name. Each outcome is reported by exactly one local broadcast,
 * which carries the request's extras back.
 */
package com.solrorix.embkvani;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Opens a cache list from its file in the app's files dir and registers it with
 * {@link AudioCacheService#putCacheMap}. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
 * each with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", intent.getExtras());
            return;
        }
        // No delete listener is passed, so files that trim() deletes while the list loads are
        // dropped without any notice.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(file);
        } catch (IOException e) {
            broadcast("ERROR", intent.getExtras());
            return;
        }
        // A stop during load() only takes effect here, after the whole file has been read, and the
        // parsed map is then thrown away.
        if (cancelled) {
            broadcast("CANCELLED", intent.getExtras());
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast("LOADED", intent.getExtras());
    }
}
