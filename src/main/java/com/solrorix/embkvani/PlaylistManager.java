/*
 * Runs playlist requests one at a time on an IntentService worker thread. A load reads a
 * PlaylistFile, rejects it when it is older than the allowed age and otherwise makes it the
 * current playlist. An expand builds a new playlist from four string-array resources and the
 * current playlist's header, then may save it; a save writes the current playlist. The static
 * currentPlaylist ties the three together. Each step goes through setStatus and ends in a local
 * broadcast. A cancel is handled in onStartCommand on the main thread, which marks the
 * PlaylistFile or PlaylistExpander that the worker polls.
 */
package com.solrorix.embkvani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports results as local broadcasts. Status is kept in a field and also in shared preferences,
 * so other components can read it through readStatus().
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names all start with this prefix, but the EXTRA_ keys use a different
     * one. Code elsewhere should use these constants rather than build names itself.
     */
    private static final String ACTION_PREFIX =
            "com.solrorix.embkvani.Audioplayer_1585487348_4ec440f1ec.PlaylistManager.";

    // Intent action to load a playlist.
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Intent action to expand a playlist.
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent action to save a playlist.
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent action to cancel a requested operation.
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast when a playlist has been loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast when a playlist has not been loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when a playlist has been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when a playlist has been saved.
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast when an operation fails or is cancelled.
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras.
    public static final String EXTRA_FILENAME = "com.solrorix.embkvani.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the freshness check. When the extra is absent,
     * onHandleIntent uses MAX_PLAYLIST_AGE_MILLISECS (86400000 ms = 24 h).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.solrorix.embkvani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can
     * turn it back into a status with valueOf.
     */
    public static final String EXTRA_STATUS = "com.solrorix.embkvani.PlaylistManager.extra.STATUS";
    /**
     * Sent on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on expansion errors when a current
     * playlist existed.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.solrorix.embkvani.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three give the ids of string-array resources that an expand reads. The
     * files array sets the track count, and the other arrays need at least as many entries.
     */
    public static final String EXTRA_FILES_RES_ID = "com.solrorix.embkvani.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solrorix.embkvani.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.solrorix.embkvani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.solrorix.embkvani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.solrorix.embkvani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Default maximum playlist age when loading.
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    // Shared preferences file name.
    private static final String PREFS_FILE_NAME =
            "com.solrorix.embkvani.Audioplayer_1585487348_4ec440f1ec.PlaylistManager";

    // key to the current status of attempts to load a playlist, saves, etc.
    static final String PREF_STATUS = "STATUS";

    // The currently-loaded playlist;
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These three are set on the worker thread and read in onStartCommand on the main thread,
     * where a cancel request acts on them mid-operation.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The load and expand paths of onHandleIntent read this flag. The save path never checks it,
     * so a save still runs after a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper assumes it is non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the current status of playlist operations, including loading, expanding and saving,
     * from shared preferences.
     *
     * @param ctxWrapper A context wrapper.
     * @return The current status of the playlist, or Unknown in case no status is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        // The file name is fixed, so any component of the app reads the same store that
        // putStatus() writes.
        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN rather than a parsed default.
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // The default is never used, because contains() was checked first.
            String currentStatusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not a PlaylistStatus name; putStatus only ever
            // stores name().
            currentStatus = PlaylistStatus.valueOf(currentStatusStr);
        }
        return currentStatus;
    }

    /**
     * Returns true if a playlist expansion is in progress.
     *
     * @param ctxWrapper A context wrapper.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // Reads the persisted value, so it reflects the last setStatus() of any instance, not only
        // a running one.
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a load or expand operation is in progress.
     *
     * @param ctxWrapper A context wrapper.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus currentStatus = readStatus(ctxWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving(), because an expansion
        // may end in a save.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if a save or expand operation is in progress.
     *
     * @param ctxWrapper A context wrapper.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus currentStatus = readStatus(ctxWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    public PlaylistManager() {
        // Names the worker thread.
        super("PlaylistManager");
    }

    /**
     * Builds an intent to start this service in order to load a playlist from the specified file.
     *
     * @param ctx      A context.
     * @param filename The name of the playlist file.
     * @return An intent to start this service in order to load a playlist from the specified file.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        // The component is set explicitly, so the intent reaches this service whatever its action.
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or FAILED. Status is set
     * to STALE, NOT_FOUND, ERROR_LOADING (also when FAILED) or FRESH; it is left as is on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path except a fresh, completed load.
        Playlist newPlaylist = null;
        // Stored in the field before load() so a concurrent ACTION_CANCEL can mark it CANCELLED
        // mid-load.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // Compare the file's timestamp against the current time.
            long currentTime = System.currentTimeMillis();
            // The time is taken before load(), so time spent reading the file does not add to its
            // age.
            playlistFile.load(this, filename);
            // Passing this test means load() ended DONE, because it only returns with DONE, FAILED
            // or CANCELLED, and its exceptions go to the catches below.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                // The load was neither cancelled nor failed.
                // See if the file is fresh enough to represent the desired state of this playlist.
                long playlistAge = (currentTime - playlistFile.timestamp);
                // Example: with max 86400000 and a file 25 h old, age is 90000000 and the file is
                // STALE. A negative age (timestamp in the future) is also STALE.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // STALE reaches the requester as a PLAYLIST_NOT_LOADED broadcast, not as
                    // ERROR.
                    setStatus(PlaylistStatus.STALE);
                    // Returns null without touching currentPlaylist or AudioService.
                    return newPlaylist;
                }
                // The playlist is fresh. Build it from the file.
                newPlaylist = new Playlist(playlistFile, this);
                // AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
                setStatus(PlaylistStatus.FRESH);
                // Now that the playlist is loaded, notify the audio service.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            else if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                // The file holds no playlist.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // No playlist was saved yet.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Reached only for IOExceptions other than FileNotFoundException, which the earlier
            // catch turns into NOT_FOUND.
            e.printStackTrace();
            // Report playlist loading error.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // A cancelled load sets no status here, so LOADING stays until onHandleIntent stores
        // CANCELLED_LOADING.
        return newPlaylist;
    }

    /**
     * Prefix for constructing intent actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * currentPlaylist is static, so it outlives this service instance between intents within the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that a later expand or save will use.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING plus an error broadcast.
     * Otherwise status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        // Example: ACTION_SAVE with no current playlist, or without EXTRA_FILENAME, takes this
        // path.
        if (null == playlist || null == filename || "".equals(filename)) {
            success = false;
        }
        if (success) {
            // Set again even when ACTION_SAVE already did so. After an expansion it replaces
            // EXPANDED, and onDestroy reads SAVING so that it leaves this save's PlaylistFile
            // alone.
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to a file.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                // PlaylistFile.save() never checks its state, so a cancel that marks this object
                // does not stop the write.
                playlistFile.save(this, filename);
                // Notify the front-end that the playlist was saved.
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast carries only the filename, with no status or id.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
        if (!success) {
            // The filename in the broadcast may be null or empty here when that is why the save
            // was refused.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Notify the front end that the playlist could not be saved.
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is taken from the field, so setStatus() must be called before this.
     * Filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Failures and cancellations share this one action, and the status extra tells them apart,
        // e.g. ERROR_LOADING versus CANCELLED_LOADING.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        // A receiver's filter must include CATEGORY_DEFAULT to match this or any other broadcast
        // sent from this class.
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            errorIntent.putExtra(PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(
                PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * The field serves this instance; the preference serves readStatus() callers elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every status change passes through here, so the field and the stored preference hold the
        // same value once this returns.
        status = newStatus;
        // Store this setting in shared preferences so that it may be read via readStatus().
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * statusKey is always PREF_STATUS at its one call site.
     */
    private void putStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit() blocks until the value is written. Every caller runs on the worker
                // thread, so the main thread is not held up; the boolean result is not checked.
                prefsEditor.putString(statusKey, status.name());
                // Commit synchronously so that clients polling the status see the latest change.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since onHandleIntent broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while the worker is busy with an earlier intent, so a
        // cancel takes effect at once instead of waiting in the queue.
        if (intent != null) {
            // Any other action goes straight to the superclass queue and runs later on the worker
            // thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Only ever set to true, so every later load or expand handled by this instance
                // reports cancellation.
                cancelled = true;
                // This may be the object of an earlier load or save that has already ended, and
                // marking it changes no result that was already stored.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // cancel() stops addTracks() between tracks and makes build() return null.
                    playlistExpander.cancel();
                }
                // Asks for a stop without a start id, so it does not wait for other queued starts.
                // onDestroy then marks work that is still pending or running.
                stopSelf();
            }
        }
        // ACTION_CANCEL is still queued by the superclass and later reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled; only pending or running loads are.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING) {
                    // A DONE or FAILED file is left alone, so a finished load keeps its state.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // There is no status guard here, because during an expand-then-save the expander is
        // already DONE and is left alone.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // An unknown or null action does nothing and sends no broadcast.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the attempt
                // even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filenameStr = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // buildLoadIntent always passes 0; the one-day default applies only to intents
                // built elsewhere.
                final long maxAgeMillisecs = intent.getLongExtra(
                        PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);
                // This path sends ERROR, not PLAYLIST_NOT_LOADED, with status ERROR_LOADING.
                if (null == filenameStr || "".equals(filenameStr)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Notify the front end that the playlist could not be loaded.
                    broadcastError(filenameStr, null);
                }
                else {
                    // Load in on the background thread, which is this thread.
                    Playlist playlist = loadPlaylist(filenameStr, maxAgeMillisecs);
                    // Checked after loading, so a load that finished is still discarded if a
                    // cancel arrived meanwhile.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Confirm the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Notify the front end that the playlist could not be loaded.
                        broadcastError(filenameStr, null);
                    }
                    else { // Operation was not cancelled.
                        // Non-null only after a FRESH load, by which time AudioService already has
                        // the playlist.
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling
                            // getCurrentPlaylist() see the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(
                                    PlaylistManager.EXTRA_FILENAME, filenameStr);
                            playlistIntent.putExtra(
                                    PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            // The LOADED broadcast carries the filename and playlist id but no
                            // status, and readStatus() returns FRESH by this point.
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        else {
                            // Carries no playlist id, and currentPlaylist keeps its previous
                            // value.
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            playlistIntent.putExtra(PlaylistManager.EXTRA_STATUS,
                                    status.name());
                            playlistIntent.putExtra(
                                    PlaylistManager.EXTRA_FILENAME,
                                    filenameStr);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Stays null on a cancel, when resources are missing, or when a cancelled build()
                // returns null, and that decides which result branch runs below.
                Playlist newPlaylist = null;
                // Read once into a local, so a concurrent setCurrentPlaylist() cannot change which
                // playlist is expanded partway through.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (null != unexpandedPlaylist) {
                    // Kept so the error broadcasts after expansion can name the playlist that was
                    // being expanded.
                    final String playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when absent and is later passed to
                    // getStringArray().
                    int filePathsResId = intent.getIntExtra(
                            PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(
                            PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameStr = intent.getStringExtra(
                            PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist() then rejects it with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(filenameStr)) && intent.getBooleanExtra(
                            PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist into a new one.
                    if (cancelled) {
                        // The cancel arrived before expansion began, so no expander is created.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Sends the id of the playlist that would have been expanded, with no
                        // filename.
                        broadcastError(null, unexpandedPlaylist.id);
                    }
                    else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before addTracks() so a concurrent cancel can
                            // reach it.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(unexpandedPlaylist.id,
                                            unexpandedPlaylist.title);
                            // Element i of each array makes up track i: its file, title,
                            // description and type.
                            String[] audioUrls = resources.getStringArray(filePathsResId);
                            String[] trackTitles = resources.getStringArray(trackTitlesResId);
                            String[] trackDescriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copy playlist info from the originally loaded unexpanded playlist.
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.subtitle = unexpandedPlaylist.subtitle;
                            playlistExpander.iconUri = unexpandedPlaylist.iconUri;
                            playlistExpander.extras = unexpandedPlaylist.extras;
                            // build() returns null if a cancel landed during addTracks(), and the
                            // isCancelled() test below then reports it.
                            newPlaylist = playlistExpander.addTracks(audioUrls, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                    }
                    // Now confirm the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Confirm the cancellation.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Notify the front end that playlist expansion was cancelled.
                        broadcastError(null, playlistId);
                    }
                    else if (null != newPlaylist) {
                        // The unexpanded playlist was expanded.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // We are operating upon the result of the expansion.
                        currentPlaylist = newPlaylist;
                        // The broadcast carries the expanded playlist's id.
                        playlistIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        // Receivers of PLAYLIST_EXPANDED can get the new playlist from
                        // getCurrentPlaylist(), which was set just above.
                        broadcastManager.sendBroadcast(playlistIntent);
                        // Save the expanded playlist if requested.
                        if (saveExpandedPlaylist) {
                            // Runs after the EXPANDED broadcast, so the final stored status is
                            // SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(newPlaylist, filenameStr);
                        }
                    }
                    else {
                        // Reached when resources were unavailable or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Notify the front end that playlist expansion failed.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Notify the front end that playlist expansion did not start.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // From here on onDestroy sees SAVING, so a stop during this request does not mark
                // the PlaylistFile being written.
                setStatus(PlaylistStatus.SAVING);
                String filenameStr =
                        intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // With no loaded playlist this ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameStr);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Null until a load or expansion succeeds, or until setCurrentPlaylist() is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
