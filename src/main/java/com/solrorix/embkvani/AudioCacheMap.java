/*
 * Holds audio cache items in insertion order under one lock and keeps at most size of them. Adding
 * a key past that limit drops the oldest entries, deletes their downloaded files and tells the
 * DeleteListener. The setters create the item for an unknown key through item(), and setStatus
 * also tells the StatusListener once the lock is released. load() and save() move each item's key,
 * flag and status through a JSON list file, and mergeFrom() folds in another list. Each key's file
 * path comes from the key itself, inside one shared cache folder.
 */
package com.solrorix.embkvani;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A cache list: the {@link CacheItem}s of downloaded or requested audio files by key (their uri),
 * at most {@code size} of them; past that the oldest are dropped and their files deleted.<br>
 *<br>
 * Its file holds a JSON array with one object (key, downloaded, status) an item.
 */
public class AudioCacheMap {

    /** Told when a dropped item's downloaded file was deleted, or could not be */
    public interface DeleteListener {
        void onDeleted(String key, String file, boolean bDeleted);
    }

    /**
     * With size 0, every setter's item() adds the key and trim() removes it at once, so this map
     * always stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Package-visible and not set by the constructor. setStatus reads it once into a local, so a
     * concurrent change cannot lead to a call on null.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    private final int size;
    /**
     * trim() treats insertion order as age. Replacing an existing key with put() keeps that key's
     * place in the order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Whether the key is in the map and its file is downloaded */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a new item on each call that is not stored in the map, so any change made to it
        // is lost.
        return item != null ? item : CacheItem.empty();
    }

    /** One folder under java.io.tmpdir, which Android points at the app's cache dir */
    public String getCacheDir() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The file of a key, named from the whole key, so two keys never share a file */
    public String getPath(String key) {
        return new File(getCacheDir(), Uri.encode(key)).getPath();
    }

    public String createTempPath(String key) {
        return getPath(key) + ".part";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs outside the lock, so it may call back into this map. Copying the field
        // first keeps the null check and the call on the same object.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        // Progress is stored before the status listener fires, so a listener that reads the item
        // sees the new progress.
        setStatus(key, status);
    }

    /** Copies the other map's items in; for a key in both, the downloaded item is kept, else this map's */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> otherItems;
        synchronized (other) {
            // Takes a snapshot under the other map's lock and releases it before taking this one.
            // The two locks are never held together, so two maps merging into each other cannot
            // deadlock.
            otherItems = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : otherItems) {
                CacheItem mine = items.get(item.key);
                // Example: if mine is not downloaded and the other's is, the other's copy replaces
                // mine; if both are downloaded, mine stays. A replaced key keeps its old place in
                // the order.
                if (mine == null || (!mine.downloaded && item.downloaded)) {
                    // Copied so that the two maps never share a mutable CacheItem.
                    CacheItem copy = new CacheItem(item.key);
                    copy.downloaded = item.downloaded;
                    copy.status = item.status;
                    copy.progress = item.progress;
                    copy.tempPath = item.tempPath;
                    items.put(item.key, copy);
                }
            }
            // Runs once after all new keys are in, so the oldest entries are dropped and their
            // files deleted. No status listener is told about merged items.
            trim();
        }
    }

    /** Writes the items to a list file */
    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Only key, flag and status are written, so after load() progress comes back as 0
                // and tempPath as empty.
                array.put(new JSONObject().put("key", item.key)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    /** Adds the items of a list file */
    public synchronized void load(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; )
                text.append(line);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Goes through item(), so a key already present is updated in place. A key that
                // appears twice in the file ends with its last entry's values, and new keys past
                // size push out the oldest.
                CacheItem item = item(object.getString("key"));
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Items read before the bad entry stay in the map. An unknown status name, which makes
            // valueOf throw IllegalArgumentException, is reported as IOException too.
            throw new IOException(e);
        }
    }

    /** The item of a key, added when the key is new */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is last in the order, so when size is at least 1 it is never the one
            // dropped.
            trim();
        }
        return item;
    }

    /** Drops the oldest items past size, deleting their downloaded files */
    private void trim() {
        Iterator<CacheItem> oldest = items.values().iterator();
        // Example: with size 2 holding a and b, adding c makes 3 entries, so a is removed and, if
        // it was downloaded, its file is deleted.
        while (items.size() > size && oldest.hasNext()) {
            CacheItem item = oldest.next();
            oldest.remove();
            if (item.downloaded) {
                String path = getPath(item.key);
                boolean bDeleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDeleted(item.key, path, bDeleted);
            }
        }
    }
}
