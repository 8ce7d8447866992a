/*
 * Keeps one in-memory audio cache map as the current one, together with the file name it belongs
 * to, and drives separate downloader, loader, saver and updater services by starting them with
 * intents and reacting to their local broadcasts. Requests arrive either as start commands or as
 * direct calls through the binder, and outcomes are re-sent under the AudioCache broadcast
 * actions. The static cacheMaps registry is shared by name with the other services, while
 * pendingDownloads and foregroundCount track downloads this service waits for. Each
 * showForegroundNotification must be balanced by one killForeground, and the last one stops the
 * foreground state and saves the map if its change time is later than its save time.
 */
package com.solrorix.embkvani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**Manages the current {@link AudioCacheMap} and handles the downloading of its audio files.<br>
 *<br>
 * Cache maps are loaded and saved by {@link AudioCacheLoader} and {@link AudioCacheSaver}.
 * When a download finishes for a file that does not belong to the current cache map,
 * {@link AudioCacheUpdater} is started to record it in that map's file.<br>
 *<br>
 * While downloads are pending, the service runs in the foreground with a progress notification.
 * Events are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Posts download progress under the same id as the foreground notification, so updates replace
     * that notification instead of adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Package-private and set in onCreate; every incoming event from the worker services and every
     * outgoing AudioCache event goes through this local broadcast manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of outstanding foreground requests: showForegroundNotification adds one and
     * killForeground removes one, clamping at zero. Example: two downloads started give 2; the
     * first to finish leaves 1 and the service stays in the foreground; the second gives 0, which
     * saves and stops the foreground state.
     */
    private int foregroundCount = 0;
    /**
     * Time in milliseconds of the last SAVED event received for the file being saved; starts at 0.
     */
    private long lastSaveTime = 0L;
    /**
     * Time in milliseconds of the last status change, merge or load; since both times start at 0,
     * a fresh service has nothing to save until an item changes.
     */
    private long lastChangeTime = 0L;

    /**
     * Created lazily by getNotificationBuilder and then reused, so each progress update changes
     * the same builder and keeps its title, icon and flags.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys of downloads this service is waiting for; set to null whenever its last entry is
     * removed, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;

    /** Listener that is additionally told about status changes of cache items, if set */
    private AudioCacheApi.StatusListener clientStatusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance, so bound
        // clients call the AudioCacheApi methods directly on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels only exist from Android O; the id "audio_cache" must match the
        // channel id used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // use this notification channel for any ForegroundServices started by this app for this category
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Keeps download notifications quiet: hidden on the lock screen, with no badge, lights
            // or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already created a map, so this branch only replaces a null map
        // or the shared EMPTY_MAP.
        if (cacheMap==null || cacheMap == AudioCacheMap.EMPTY_MAP)
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        // Attached here rather than in the field initializer because statusCallback is declared
        // below cacheMap, and fields are initialized in text order, so it is still null when the
        // map is created.
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered once per instance and unregistered and nulled in onDestroy,
        // so a second onCreate path cannot register duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filters = new IntentFilter("com.solrorix.embkvani.FileDownloader.broadcast.DOWNLOADED");
            filters.addAction("com.solrorix.embkvani.FileDownloader.broadcast.DOWNLOADING");
            filters.addAction("com.solrorix.embkvani.FileDownloader.broadcast.PROGRESS");
            filters.addAction("com.solrorix.embkvani.FileDownloader.broadcast.CANCELLED");
            filters.addAction("com.solrorix.embkvani.FileDownloader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filters);
        }
        if (saverReceiver==null) {
            IntentFilter filters = new IntentFilter("com.solrorix.embkvani.AudioCacheSaver.broadcast.SAVED");
            filters.addAction("com.solrorix.embkvani.AudioCacheSaver.broadcast.CANCELLED");
            filters.addAction("com.solrorix.embkvani.AudioCacheSaver.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filters);
            // An empty name means no save is running; startSaver refuses a file name equal to
            // savingFileName, and the saver receiver ignores results for any other name.
            savingFileName = "";
        }
        if (loaderReceiver==null) {
            IntentFilter filters = new IntentFilter("com.solrorix.embkvani.AudioCacheLoader.broadcast.LOADED");
            filters.addAction("com.solrorix.embkvani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filters.addAction("com.solrorix.embkvani.AudioCacheLoader.broadcast.CANCELLED");
            filters.addAction("com.solrorix.embkvani.AudioCacheLoader.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filters);
            // An empty name means no load is running; startLoad refuses a file name equal to
            // loaderFileName.
            loaderFileName = "";
        }
        if (updaterReceiver==null) {
            IntentFilter filters = new IntentFilter("com.solrorix.embkvani.AudioCacheUpdater.broadcast.SAVED");
            filters.addAction("com.solrorix.embkvani.AudioCacheUpdater.broadcast.CANCELLED");
            filters.addAction("com.solrorix.embkvani.AudioCacheUpdater.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filters);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; each branch only reads its own extras.
        String action = intent.getAction();

        // The START and SET_ITEM branches do nothing, so such intents only create the service if
        // it is not running and then return START_NOT_STICKY.
        if (action.equals("com.solrorix.embkvani.AudioCache.action.START")) {
        }
        else if (action.equals("com.solrorix.embkvani.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");

            // get current filename if filename was not specified
            if (filename == null || filename.length() == 0) {
                // Falls back to the current file name; if both are empty the name stays null or
                // empty and startSave returns without doing anything.
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves, while true
            // saves only when the change time is later than the save time.
            boolean bIfChanged = intent.getBooleanExtra("com.solrorix.embkvani.extra.ONLY_IF_CHANGED", false);
            if (bIfChanged == false || hasChangedSinceSave())
                startSave(filename);
        }
        else if (action.equals("com.solrorix.embkvani.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");

            // get current filename if filename was not specified
            if (filename == null || filename.length() == 0) {
                // Same fallback as for saving; with no name at all startLoad returns at once.
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // startLoad ignores the request if the same file is already being loaded.
            startLoad(filename);
        }
        else if (action.equals("com.solrorix.embkvani.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.solrorix.embkvani.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solrorix.embkvani.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solrorix.embkvani.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrorix.embkvani.extra.AUTOPLAY_INTENT");
            // The boolean result of downloadFile is not used for start commands; outcomes reach
            // clients only through broadcasts.
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.solrorix.embkvani.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
            // The result of deleteCachedFile is likewise ignored; a successful deletion is
            // reported later as a DELETED broadcast.
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no worker broadcast can reach this instance
        // while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFileName has been reset, so a save of the same file that is already
        // running does not block this one; its SAVED event is no longer received, though.
        saveIfChanged();

        // Detaching the listeners stops a map that may still sit in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // MUST return true so that onRebind is called if the activity rebinds to the SAME instance
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    /**Returns the default cache size to use if one hasn't been specified*/
    static int defaultCacheSize() {
        // Every new map created in this class uses this size.
        return 1024;
    }

    /**
     * The callback to use when items are deleted when merging one cache map to another.<br>
     *<br>
     * Broadcasts a "DELETED" event if the file was deleted successfully.<br>
     *<br>
     * Otherwise broadcasts an "ERROR" event
     * with an error message indicating that the deletion failed.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String file, boolean bDeleted) {
            if (bDeleted)
                AudioCacheService.this.broadcastDeleted(key, file);
            else {
                // The failure message is the unable_to_delete_file string with the file path
                // formatted into it, sent under the item's key.
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, file));
            }
        }
    };


    /*------------------------------------------------------------------------------------*

    AudioCacheApi static objects

     *------------------------------------------------------------------------------------*/

    private static Map<String,AudioCacheMap> cacheMaps; // cache maps registered by file name
    /**
     * Name of the file the current map belongs to; empty means none, so saves and loads that fall
     * back to it return early. Download broadcasts compare their AUDIO_CACHE_FILENAME extra
     * against it to decide whether an event belongs to the current list.
     */
    String currentFileName = "";
    /**
     * deleteCallback is declared above, so it is already set when this initializer runs; the
     * status listener is attached later in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * The callback for status changes of the items in the current cache map.<br>
     *<br>
     * Marks the cache as changed and broadcasts a "STATUS_CHANGE" event.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            // Marks an unsaved change: hasChangedSinceSave is then true until a later SAVED event.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as its enum constant name, so receivers must convert it back with
            // valueOf.
            intent.putExtra("com.solrorix.embkvani.extra.STATUS", status.name());
            intent.putExtra("com.solrorix.embkvani.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            // The bound client, if any, is told after the broadcast has been sent.
            if (clientStatusListener != null)
                clientStatusListener.onStatusChanged(key, status);
        }
    };

    public final boolean deleteCachedFile(final String key) {
        // Returns false for no map, an empty key, offline state, or an item that is not cached.
        // True means there was nothing left to delete or that an asynchronous deletion has been
        // started, not that the file is already gone.
        if (cacheMap ==null || key ==null || key.length()==0)
            return false;
        if (!NetworkChecker.isOnline())
            return false;
        if (false == cacheMap.isCached(key)) { /* contains key and is downloaded */
            return false;
        }
        final String path = cacheMap.getPath(key);
        // A cached item with no path returns true without changing its flag or status.
        if (path ==null || path.length() == 0)
            return true;
        File f = new File(path);
        // If the file is already missing, the item is only reset: clearing the flag makes isCached
        // false, and setting READY fires statusCallback.
        if (!f.exists()) {
            cacheMap.setFlag(key, false); /* file has already been deleted, remove download flag */
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
            return true;
        }
        // The flag and status are reset only when the callback reports success; on failure the
        // item stays cached and an ERROR broadcast carries the path.
        FileDeleteTask task = new FileDeleteTask((bDeleted) -> {
            if (bDeleted) {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        });
        task.execute(path);
        return true;
    }

    public final String getCacheDirPath() {
        // These accessors return neutral values when the map is null, which is the case after
        // onDestroy.
        return cacheMap!=null ? cacheMap.getCacheDir() : "";
    }
    public final CacheItem getItem(String filename) {
        return cacheMap!=null ? cacheMap.getItem(filename) : CacheItem.empty();
    }
    public final boolean hasItem(String filename) {
        return cacheMap !=null ? cacheMap.hasItem(filename) : false;
    }
    public final boolean isItemCached(String filename) {
        return cacheMap !=null ? cacheMap.isCached(filename) : false;
    }
    public final String getItemPath(String filename) {
        return cacheMap !=null ? cacheMap.getPath(filename) : "";
    }
    public final String getItemTempPath(String filename) {
        return cacheMap !=null ? cacheMap.getTempPath(filename) : "";
    }

    /** Called by the loader receiver */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.embkvani.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by the loader and saver receivers */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.embkvani.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts an error without a message */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty FILE extra marks an error that is not tied to a particular item.
        intent.putExtra("com.solrorix.embkvani.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String queuedUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.embkvani.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solrorix.embkvani.extra.FILE", queuedUri);
        broadcastManager.sendBroadcast(intent);
    }

    /*------------------------------------------------------------------------------------*

    AudioCacheApi callbacks

     *------------------------------------------------------------------------------------*/

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /** Called by the downloader with DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED, ERROR */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch below first requires a non-empty FROM_URI, then acts only if the event
            // came from the current list or the current map already holds that key.
            final String action = intent.getAction();
            final String fullListFileName = intent.getStringExtra("com.solrorix.embkvani.extra.AUDIO_CACHE_FILENAME");

            // is this the current file?
            final boolean bCurrentList = fullListFileName != null && fullListFileName.equals(currentFileName);

            if ("com.solrorix.embkvani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromName = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
                if (fromName == null || fromName.length() == 0)
                    return;

                // A download started by another list is still adopted if the current map holds the
                // key; it is added to pendingDownloads without raising foregroundCount.
                if (bCurrentList || cacheMap.hasItem(fromName)) {
                    String toName = intent.getStringExtra("com.solrorix.embkvani.extra.TO_PATH");

                    cacheMap.setStatus(fromName, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromName);

                    Intent bc = new Intent();
                    bc.setAction("com.solrorix.embkvani.AudioCache.broadcast.DOWNLOADING");
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra("com.solrorix.embkvani.extra.FROM_URI", fromName);
                    bc.putExtra("com.solrorix.embkvani.extra.TO_PATH", toName);
                    broadcastManager.sendBroadcast(bc);
                }
            }

            else if ("com.solrorix.embkvani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromName = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
                if (fromName == null || fromName.length() == 0)
                    return;

                if (bCurrentList || cacheMap.hasItem(fromName)) {
                    String toName = intent.getStringExtra("com.solrorix.embkvani.extra.TO_PATH");

                    // The flag is set before the status, so listeners reacting to the DOWNLOADED
                    // status already find the item counted as cached.
                    cacheMap.setFlag(fromName, true);
                    cacheMap.setStatus(fromName, CacheItem.CacheItemStatus.DOWNLOADED);

                    boolean bAutoplay = intent.getBooleanExtra("com.solrorix.embkvani.extra.AUTOPLAY", false);
                    if (bAutoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrorix.embkvani.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled autoplay PendingIntent is ignored; the download is still
                            // recorded as finished.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // autoplay intent not sent
                            }
                        }
                    }
                    // Computed before the key is removed, because isPendingDownload would be false
                    // afterwards. For the current list killForeground runs even when the key was
                    // not pending; foregroundCount then clamps at zero.
                    final boolean bNeedsKillForeground = bCurrentList == true || isPendingDownload(fromName);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromName);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // Clients hear DOWNLOADED before killForeground, which may start a save when
                    // it releases the last foreground request.
                    AudioCacheService.this.broadcastDownloaded(fromName, toName);
                    if (bNeedsKillForeground == true) {
                        AudioCacheService.this.killForeground();
                    }
                }
                // For another list the event is also passed to AudioCacheUpdater, whether or not
                // the current map has just been updated, so the other file records the download
                // too.
                if (bCurrentList == false) {
                    // not the current list - pass event on to the updater
                    String toName = intent.getStringExtra("com.solrorix.embkvani.extra.TO_PATH");
                    // All three names must be non-empty, otherwise the updater is not started.
                    if (fullListFileName != null && fullListFileName.isEmpty() == false &&
                            fromName != null && fromName.isEmpty() == false &&
                            toName != null && toName.isEmpty() == false) {

                        // Explicit intent: all downloader extras are copied first, then the list
                        // name, KEY and PATH are set under the names the updater reads.
                        Intent updaterIntent = new Intent("com.solrorix.embkvani.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // pass on all extras of the downloaded event
                        updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra("com.solrorix.embkvani.extra.AUDIO_CACHE_FILENAME", fullListFileName);
                        updaterIntent.putExtra("com.solrorix.embkvani.extra.KEY", fromName);
                        updaterIntent.putExtra("com.solrorix.embkvani.extra.PATH", toName);

                        // On Android O and later, a service started this way has to call
                        // startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            else if ("com.solrorix.embkvani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromName = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
                if (fromName == null || fromName.length() == 0)
                    return;

                if (bCurrentList || cacheMap.hasItem(fromName)) {
                    // Both values default to 0 when the downloader leaves them out.
                    final long progress = intent.getLongExtra("com.solrorix.embkvani.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.solrorix.embkvani.extra.TOTAL_BYTES", 0L);
                    final String toName = intent.getStringExtra("com.solrorix.embkvani.extra.TO_PATH");
                    // Keeps only the last path segment, splitting on '/' or, if there is none, on
                    // '\\'. Example: "/data/cache/a.mp3" gives "a.mp3"; "a.mp3" stays as it is; a
                    // null path gives "".
                    String simplifiedName = "";
                    if (toName != null) {
                        simplifiedName = toName;
                        int i = toName.lastIndexOf('/');
                        if (i < 0)
                            i = toName.lastIndexOf('\\');
                        if (i >= 0)
                            simplifiedName = toName.substring(i + 1);
                    }
                    // Both byte counts are cast to int for setProgress; the reused builder keeps
                    // the title and ongoing flag set earlier.
                    final Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(simplifiedName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.solrorix.embkvani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromName = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
                if (fromName == null || fromName.length() == 0)
                    return;
                if (bCurrentList || cacheMap.hasItem(fromName)) {
                    // As with downloads, the CANCELLED status fires statusCallback, so the change
                    // is also marked for the next save.
                    cacheMap.setStatus(fromName, CacheItem.CacheItemStatus.CANCELLED);

                    final boolean bNeedsKillForeground = bCurrentList == true || isPendingDownload(fromName);
                    if (bNeedsKillForeground == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromName);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.killForeground();
                    }
                }
            }
            else if ("com.solrorix.embkvani.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromName = intent.getStringExtra("com.solrorix.embkvani.extra.FROM_URI");
                if (fromName == null || fromName.length() == 0)
                    return;

                if (bCurrentList || cacheMap.hasItem(fromName)) {
                    cacheMap.setStatus(fromName, CacheItem.CacheItemStatus.ERROR);

                    // A non-empty message goes out with the item's key; otherwise broadcastError
                    // sends one with an empty FILE extra.
                    final String errorMsg = intent.getStringExtra("com.solrorix.embkvani.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent bc = new Intent();
                        bc.setAction("com.solrorix.embkvani.AudioCache.broadcast.ERROR");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.solrorix.embkvani.extra.ERROR_MESSAGE", errorMsg);
                        bc.putExtra("com.solrorix.embkvani.extra.FILE", fromName);
                        broadcastManager.sendBroadcast(bc);
                    }
                    else
                        broadcastError();


                    final boolean bNeedsKillForeground = bCurrentList == true || isPendingDownload(fromName);
                    if (bNeedsKillForeground == true) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromName);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.killForeground();
                    }
                }
            }
        }
    }

    /** we are using a local broadcast manager, so we have only one of these (created in onCreate) */
    private FileDownloaderReceiver downloaderReceiver;


    /**
     * Name of the file the saver is writing; empty means no save is running.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;


    /*------------------------------------------------------------------------------------*
    AudioCacheMap handling functions
     *------------------------------------------------------------------------------------*/

    /**Registers a cache map under a file name, or removes the registration if the map is null*/
    public static void putCacheMap(String filename, AudioCacheMap audioCacheMap) {
        // Empty names are ignored. The registry is static, so maps outlive this service instance;
        // the map is created lazily as a ConcurrentHashMap, which rejects null values, hence the
        // remove branch for a null map.
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (audioCacheMap != null)
            cacheMaps.put(filename, audioCacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**Registers a "not found" cache file into the preferences*/
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        // Uses a private preferences file named after this class; the flag is stored under
        // "notfound_" followed by the file name.
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        // apply writes the change to disk in the background and does not report failures.
        editor.apply();
    }

	private void killForeground() {
        // Example: foregroundCount 1 becomes 0, so the map is saved if changed and
        // stopForeground(true) also removes the notification; a count already at 0 goes to -1 and
        // is reset to 0.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            /* last one out close the lights */
            saveIfChanged();
            stopForeground(true);
        }

    }


    /**Returns whether the cache has changed since the last save.*/
    private boolean hasChangedSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond as the save counts
        // as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**Starts saving the current cache map if it has changed since the last save*/
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentFileName; with an empty name startSaver does nothing.
            startSave(currentFileName);
        }
    }




    /*------------------------------------------------------------------------------------*
        File download handling functions
     *------------------------------------------------------------------------------------*/


    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before showForegroundNotification, so a duplicate request does not raise
        // foregroundCount and needs no matching killForeground.
        if (isPendingDownload(uri))
            return true; /* already downloading/queued */

        // We always use a foreground service; each early return below releases it again
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Foreground is requested before the checks; every early return below calls killForeground
        // to balance it, and a started download stays counted until its DOWNLOADED, CANCELLED or
        // ERROR event or an updater result releases it.
        AudioCacheService.this.showForegroundNotification(notification);

        if (cacheMap == null || uri == null || uri.length() == 0) {
            killForeground();
            return false;
        }

        // already downloaded?
        if (!overwrite) {
            // Skipped when overwrite is true. An item flagged as cached whose file is missing
            // falls through and is downloaded again.
            if (cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(uri, path);
                    killForeground();
                    return true;
                }
            }
        }

        // online needed for download
        if (!NetworkChecker.isOnline()) {
            killForeground();
            return false;
        }

        // Setting QUEUED fires statusCallback, which marks the cache as changed and broadcasts the
        // status.
        cacheMap.setStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        // make sure the cache directory exists before downloading into it
        (new File(cacheMap.getCacheDir())).mkdirs();
        final String tempFilename = cacheMap.createTempPath(uri);

        // The temp path is only recorded on the item; the downloader is given the item's final
        // path as TO_PATH.
        cacheMap.setTempPath(uri, tempFilename);

        final Intent downloaderIntent = new Intent(this, FileDownloader.class);

        downloaderIntent.putExtra("com.solrorix.embkvani.extra.FROM_URI", uri);
        downloaderIntent.putExtra("com.solrorix.embkvani.extra.TO_PATH", cacheMap.getPath(uri));
        downloaderIntent.putExtra("com.solrorix.embkvani.extra.ACCEPT_HEADER", "audio/*");

        downloaderIntent.putExtra("com.solrorix.embkvani.extra.AUTOPLAY", autoplay);
        // Tags the request with the list that owns it, so that if the current file changes before
        // the download ends, the DOWNLOADED event goes to the updater for this list.
        downloaderIntent.putExtra("com.solrorix.embkvani.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloaderIntent.putExtra("com.solrorix.embkvani.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent!=null)
            downloaderIntent.putExtra("com.solrorix.embkvani.extra.AUTOPLAY_INTENT", autoplayIntent);

        downloaderIntent.putExtra("com.solrorix.embkvani.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Responses of type text/html are listed as unacceptable for the downloader.
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.solrorix.embkvani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(downloaderIntent);

        // Added after the downloader has been started; the later DOWNLOADING broadcast adds the
        // same key again, which the set ignores.
        addPendingDownload(uri);
        return true;
    }

    /**Downloads a file without overwriting it and without autoplay*/
    public final boolean downloadFile(String uri) {
        return downloadFile(uri, false, false, null);
    }


    // track which files are currently being downloaded

    private void addPendingDownload(String strFrom) {
        // The set is created on first use and dropped again when it becomes empty.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(strFrom);
    }
    final boolean isPendingDownload(String uri) {
        // A null set or a null key counts as not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**Local Broadcast receiver associated with the {@link AudioCacheUpdater}
     * that updates a cache file when downloads were triggered
     * by a file other than the current one
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**Called by the updater with SAVED, CANCELLED, ERROR*/
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from the updater are matched only by KEY; every branch releases the
            // foreground request only for keys this service still counts as pending.
            String action = intent.getAction();
            if ("com.solrorix.embkvani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solrorix.embkvani.extra.KEY");
                if (key==null || key.length()==0)
                    return;
                String path = intent.getStringExtra("com.solrorix.embkvani.extra.PATH");
                boolean bAutoplay = intent.getBooleanExtra("com.solrorix.embkvani.extra.AUTOPLAY", false) ;
                if (bAutoplay) {
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrorix.embkvani.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A cancelled autoplay PendingIntent is ignored.
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                            // autoplay intent wasn't sent
                        }
                    }
                }
                // DOWNLOADED is sent in both cases, but killForeground runs only when this service
                // had counted the download, which keeps foregroundCount balanced.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    killForeground();
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else
            if ("com.solrorix.embkvani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases a pending download; no event is broadcast.
                String key = intent.getStringExtra("com.solrorix.embkvani.extra.KEY");
                if (key==null || key.length()==0)
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    killForeground();
                }
            }
            else if ("com.solrorix.embkvani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled like a cancellation: no broadcast, just the release
                // of a pending download.
                String key = intent.getStringExtra("com.solrorix.embkvani.extra.KEY");
                if (key==null || key.length()==0)
                    return;
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    killForeground();
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    /*------------------------------------------------------------------------------------*
    AudioCacheLoaderReceiver and loading functions
     *------------------------------------------------------------------------------------*/

    final void switchCurrentFile(String filename, boolean bMergeExisting) {
        // get the registered map for this file, or create a new one
        AudioCacheMap newCacheMap = getCacheMap(filename);
        // With no registered map a new empty one becomes current, is registered and has its load
        // started; otherwise the registered map is reused. Example: switching from "a" to "b" with
        // nothing registered for "b" leaves an empty current map for "b" until its load finishes.
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            // we must initialise the map from the file
            startLoad(filename);
        }
        else {
            // Moving both listeners onto the new map keeps its status and delete events flowing to
            // this service.
            newCacheMap.deleteListener = deleteCallback; // persist the current listener to the new map
            newCacheMap.statusListener = statusCallback;
            // Merges the old current map into the new one only when they are different objects;
            // items removed by the merge are reported through deleteCallback.
            if (bMergeExisting && cacheMap!=null && newCacheMap!=cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // currentFileName changes in both branches, even while the load for a new map is still
        // running.
        currentFileName = filename;
    }


    /*------------------------------------------------------------------------------------*
    AudioCacheLoader functions
     *------------------------------------------------------------------------------------*/

    private String pendingLoadFileName = "";
    /**
     * Name of the file the loader is reading; empty means none. It is cleared when the LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR event for that name arrives.
     */
    private String loaderFileName;
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Starts the loader for the given file unless it is already being loaded.
     * The saver receiver calls this for the pending filename once saving has finished.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0)
            return;
        // A second request for the same file while it is loading is dropped.
        if (filename.equals(loaderFileName)) {
            // already loading this file
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.solrorix.embkvani.extra.FILENAME", filename);
        // Set before startService so that a repeated call for the same file returns early.
        loaderFileName = filename;
        startService(intent);
        if (filename.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }


    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Called by the loader with LOADED, FILE_NOT_FOUND, CANCELLED, ERROR
         * <br><br>
         * NOTE: cancelled and error events apply to the filename attached to the intent, it could be for any file that was requested
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every event is matched by the FILENAME extra, and the MERGE_AND_DELETE extra selects
            // the branch.
            String action = intent.getAction();
            String fileName;

            if ("com.solrorix.embkvani.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE folds the loaded file's registered map into the current
                    // file: the current map is merged into it, it is adopted and registered under
                    // currentFileName, and the loaded file is deleted, marked not found and
                    // unregistered. Nothing happens if the name is the current one or has no
                    // registered map.
                    if (intent.getBooleanExtra("com.solrorix.embkvani.extra.MERGE_AND_DELETE", false)) {
                        boolean bDelete = false;
                        if (!fileName.equals(currentFileName)) {

                            AudioCacheMap map = getCacheMap(fileName);

                            if (map != null) {

                                map.deleteListener = deleteCallback; // persist the current listener to the new map
                                map.statusListener = statusCallback;
                                // Merging copies the current map's items into the loaded map,
                                // which then replaces it as the current map.
                                if (map != cacheMap && cacheMap != null) { /* merge AND DELETE */
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);

                                // delete the file itself

                                File f = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                String path = f.getAbsolutePath();

                                // The file is deleted only if it exists, and the outcome of the
                                // deletion is ignored.
                                if (f.exists()) {
                                    // the result of the deletion is ignored
                                    final FileDeleteTask task = new FileDeleteTask((bDeleted) -> {
                                    });
                                    task.execute(path);
                                }

                                // mark the file as not found in preferences
                                markNotFound(AudioCacheService.this, fileName);
                                // Unregistering stops getCacheMap from returning, under the old
                                // name, the map that now belongs to the current file.
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                bDelete = true;
                            }
                        }

                        // The change time is stamped so the next save writes the merged map under
                        // the current file name; LOADED is broadcast with the deleted file's name.
                        if (bDelete) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A plain LOADED for a file that is no longer current only ends its load.
                        if (fileName.equals(currentFileName)) {
                            // If a map is registered under this name, the old current map is
                            // merged into it. If none is registered, switchCurrentFile calls
                            // startLoad, which returns at once because loaderFileName still holds
                            // this name.
                            switchCurrentFile(fileName, true);

                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            // Stamping the change time makes the next save write the freshly
                            // loaded map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after switchCurrentFile, so the startLoad call inside
                            // it cannot start a second load of this file.
                            loaderFileName = "";
                        }
                        else if (fileName.equals(loaderFileName))
                            loaderFileName = "";
                    }
                }

            } else if ("com.solrorix.embkvani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                // Results for any file other than the one being loaded are ignored.
                if (fileName != null && fileName.equals(loaderFileName)) {
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            } else if ("com.solrorix.embkvani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                // For merge-and-delete requests a missing file is only recorded in the
                // preferences; nothing is broadcast and loaderFileName is left as it is.
                if (intent.getBooleanExtra("com.solrorix.embkvani.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            } else if ("com.solrorix.embkvani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                // Errors for merge-and-delete requests are ignored; other errors broadcast a
                // generic error only for the file being loaded.
                if (intent.getBooleanExtra("com.solrorix.embkvani.extra.MERGE_AND_DELETE", false) == false) {
                    if (fileName != null && fileName.equals(loaderFileName)) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }


    /*------------------------------------------------------------------------------------*
    AudioCacheSaver and saving functions
     *------------------------------------------------------------------------------------*/

    /**
     * Called from SAVE_CACHE and when the cache has changed
     */
    final void startSave(String filename) {
        // Always saves the current map, even under a different name; startSaver then also
        // registers the current map under that name.
        startSaver(filename, cacheMap);
    }

    private void broadcastAlreadyInCache(String strUrl, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // FROM_URI carries the item key and TO_PATH the existing cached file.
        intent.putExtra("com.solrorix.embkvani.extra.FROM_URI", strUrl);
        intent.putExtra("com.solrorix.embkvani.extra.TO_PATH", filename);

        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        // These setters do nothing after onDestroy has set the map to null; status changes made
        // through them fire statusCallback.
        if (cacheMap !=null)
            cacheMap.setStatus(key, status);
    }
    public final void setItemFlag(String key, boolean bFlag) {
        if (cacheMap !=null)
            cacheMap.setFlag(key, bFlag);

    }
    public final void setItemProgress(String key, int progress) {
        if (cacheMap !=null)
            cacheMap.setProgress(key, progress);
    }
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cacheMap !=null)
            cacheMap.setProgress(key, progress, status);
    }


    /**
     * Called by the saver with SAVED, CANCELLED, ERROR.
     * Starts loading a pending file once saving has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch acts only when FILENAME matches savingFileName, so results of older or
            // other saves are ignored.
            String action = intent.getAction();
            String fileName;
            if ("com.solrorix.embkvani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is stamped when the SAVED event arrives, which makes
                    // hasChangedSinceSave false until the next change.
                    lastSaveTime = System.currentTimeMillis(); /* saved to disk */

                    // signal to the dependent activity that the cache was saved
                    Intent bc = new Intent();
                    bc.setAction("com.solrorix.embkvani.AudioCache.broadcast.SAVED");
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra("com.solrorix.embkvani.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(bc);

                    // Cleared so that a new save of the same file can start.
                    savingFileName = "";

                    // if required, load queued cache
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // A queued load is started once the save has ended, whatever the outcome.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.solrorix.embkvani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // signal to the dependent activity that we are not saving
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // if required, load queued cache
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.solrorix.embkvani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.solrorix.embkvani.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // signal to the dependent activity that saving failed
                    broadcastError();
                    savingFileName = "";

                    // if required, load queued cache
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts the saver for the given map unless that file is already being saved
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        // A null map is not saved; this happens after onDestroy.
        if (map == null) {
            return;
        }
        // A second save of a file that is still being saved is dropped rather than queued.
        if (filename.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver only receives the file name, so the map is placed in the static registry under
        // that name before it starts.
        putCacheMap(filename, map);
        intent.putExtra("com.solrorix.embkvani.extra.FILENAME", filename);
        // Set before starting the saver so that results can be matched and duplicates refused.
        savingFileName = filename;
        // saver runs as a foreground service
        ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrorix.embkvani.extra.FROM_URI", from);
        intent.putExtra("com.solrorix.embkvani.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.solrorix.embkvani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For deletions, TO_PATH carries the path of the file that was removed.
        intent.putExtra("com.solrorix.embkvani.extra.FROM_URI", from);
        intent.putExtra("com.solrorix.embkvani.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**Puts the service in the foreground with the download notification
     * and counts the request, so that {@link #killForeground()} can undo it*/
    private void showForegroundNotification(Notification notification) {
        // ----------------------------------------------------------------------------------------
        // signal that we shouldn't be killed (but note we can be killed anytime by out of memory)
        // remove it using stopForeground(true)
        // ----------------------------------------------------------------------------------------
        foregroundCount++;
        // Uses the same id as the progress updates; calling it again while already in the
        // foreground only replaces the notification.
        startForeground(R.id.audio_download_notification, notification);
    }


    /**Retrieves a full cache map associated with the filename if any*/
    public static AudioCacheMap getCacheMap(String filename) {
        // Empty names and an uncreated registry both give null, which switchCurrentFile treats as
        // not loaded yet.
        if (filename == null || filename.length() == 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // created once and reused for all download notifications
        if (notificationBuilder==null) {
            // the notification uses the channel created in onCreate
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
        // stops the user from swiping the notification away while downloads run.
        return notificationBuilder;
    }
}
