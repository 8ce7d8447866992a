/*
 * Drives PlaylistManager through its intents and checks three things: which local broadcasts it
 * sends, what it leaves as the current playlist, and which status it stores. Before each test
 * there is no current playlist, and a receiver records the five broadcast actions in arrival
 * order. save() writes a one-track playlist file through ACTION_SAVE, then clears the broadcasts
 * and the current playlist, so a later load must read the file back. Tests then start the service
 * with load, expand, save or cancel intents and inspect the broadcasts that result.
 */
package com.solrorix.embkvani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class PlaylistManagerTest extends ServiceTestBase {

    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;
    /**
     * PREFIX joined with "broadcast." and a name forms each broadcast action, and without its last
     * character it names the shared preferences file used in statusReadersFollowTheStoredStatus.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    @Before
    public void setUp() {
        // The current playlist is static, so without this reset a playlist from an earlier test
        // would still be current here.
        PlaylistManager.setCurrentPlaylist(null);
        listen(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * An explicit intent aimed at PlaylistManager, with no data URI and only the filename extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(action, null, app, MANAGER)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * Fails unless exactly one broadcast arrived with the given name, for example
     * only("PLAYLIST_SAVED") expects PREFIX + "broadcast.PLAYLIST_SAVED", and returns it so its
     * extras can be checked.
     */
    private Intent only(String action) {
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast." + action, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    private void save(String filename) {
        // Only id, title, subtitle and one track are set, so the loaded playlist is expected to
        // have a null description.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-1", "Title");
        expander.subtitle = "Subtitle";
        Playlist playlist = expander.addTracks(new String[] {"f.mp3"}, new String[] {"T"}, new String[] {"D"},
                new String[] {"audio/mpeg"}).build();
        PlaylistManager.setCurrentPlaylist(playlist);
        start(MANAGER, intent(PlaylistManager.ACTION_SAVE, filename));
        only("PLAYLIST_SAVED");
        // Clearing here lets each test see only its own broadcasts and forces the next load to
        // come from the file rather than memory.
        broadcasts.clear();
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void loadsASavedPlaylist() {
        save("list");
        start(MANAGER, PlaylistManager.buildLoadIntent(app, "list"));
        assertEquals("id-1", only("PLAYLIST_LOADED").getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Title", loaded.title);
        assertEquals("Subtitle", loaded.subtitle);
        assertNull(loaded.description);
        assertEquals("f.mp3", loaded.tracks.get(0).file);
        assertEquals("audio/mpeg", loaded.tracks.get(0).type);
        // A load also hands the very same object to AudioService.
        assertSame(loaded, AudioService.playlist);
        // The status is read through a separate ContextWrapper, so it comes from stored state
        // rather than from the app object itself.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(new ContextWrapper(app)));
    }

    @Test
    public void playlistOlderThanTheMaxAgeIsStale() throws Exception {
        save("list");
        // The file is at least 20 ms old at load time, which exceeds the 10 ms maximum age below,
        // so the load is refused as STALE.
        Thread.sleep(20);
        start(MANAGER, intent(PlaylistManager.ACTION_LOAD, "list")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals("STALE", status(only("PLAYLIST_NOT_LOADED")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingUnreadableOrUnnamedFileIsNotLoaded() throws Exception {
        start(MANAGER, PlaylistManager.buildLoadIntent(app, "missing"));
        assertEquals("NOT_FOUND", status(only("PLAYLIST_NOT_LOADED")));
        broadcasts.clear();
        // Mode 0 is Context.MODE_PRIVATE; the file holds text that is not a playlist.
        try (OutputStream out = app.openFileOutput("corrupt", 0)) {
            out.write("no playlist".getBytes(StandardCharsets.UTF_8));
        }
        start(MANAGER, PlaylistManager.buildLoadIntent(app, "corrupt"));
        // Only the action is checked here, not which status the unreadable file produces.
        only("PLAYLIST_NOT_LOADED");
        assertNull(PlaylistManager.getCurrentPlaylist());
        broadcasts.clear();
        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        start(MANAGER, PlaylistManager.buildLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", status(only("ERROR")));
    }

    @Test
    public void expandsAndSavesTheCurrentPlaylist() {
        save("list");
        start(MANAGER, PlaylistManager.buildLoadIntent(app, "list"));
        broadcasts.clear();
        // The four resource arrays supply one more track to the loaded one-track playlist, and
        // saving after expanding must broadcast EXPANDED and then SAVED, in that order.
        start(MANAGER, intent(PlaylistManager.ACTION_EXPAND, "expanded")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals("id-1", expanded.id);
        assertEquals("Subtitle", expanded.subtitle);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track two", expanded.tracks.get(1).title);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void nothingToExpandOrSaveIsAnError() {
        // setUp cleared the current playlist, so there is nothing to expand or save.
        start(MANAGER, intent(PlaylistManager.ACTION_EXPAND, "list"));
        assertEquals("ERROR_EXPANDING", status(only("ERROR")));
        broadcasts.clear();
        start(MANAGER, intent(PlaylistManager.ACTION_SAVE, "list"));
        assertEquals("ERROR_SAVING", status(only("ERROR")));
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void cancelBeforeALoadCancelsIt() {
        save("list");
        PlaylistManager manager =
                start(MANAGER, new Intent(PlaylistManager.ACTION_CANCEL, null, app, MANAGER));
        manager.onStartCommand(PlaylistManager.buildLoadIntent(app, "list"), 0, 2);
        runWorker(manager);
        assertEquals("CANCELLED_LOADING", status(only("ERROR")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusReadersFollowTheStoredStatus() {
        ContextWrapper other = new ContextWrapper(app);
        // Writing EXPANDING straight into the preferences shows that isExpanding, isLoading and
        // isSaving all report true for it. After a failing save stores ERROR_SAVING, isSaving and
        // isLoading both report false.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit()
                .putString(PlaylistManager.PREF_STATUS, "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(other));
        assertTrue(PlaylistManager.isLoading(other));
        assertTrue(PlaylistManager.isSaving(other));
        start(MANAGER, intent(PlaylistManager.ACTION_SAVE, "list"));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStatus(other));
        assertFalse(PlaylistManager.isSaving(other));
        assertFalse(PlaylistManager.isLoading(other));
    }
}
