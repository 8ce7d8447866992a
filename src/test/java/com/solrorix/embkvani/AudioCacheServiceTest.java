/*
 * Runs AudioCacheService against a loopback HTTP server and observes it through captured
 * broadcasts and Robolectric shadows. setUp redirects the temp directory, starts the server and
 * registers the broadcast actions before any service runs; tearDown undoes both. Each test starts
 * the service with a command intent and then either sends further intents to the same instance
 * through onStartCommand or calls its methods directly. The tests cover downloading, failed
 * answers, repeat downloads, deletion, saving and loading lists, merging another list, downloads
 * that finish after a list switch, and access through the binder.
 */
package com.solrorix.embkvani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AudioCacheServiceTest extends ServiceTestBase {

    /**
     * Action names are built as PREFIX + "action." + name and broadcast names as PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = "com.solrorix.embkvani.AudioCache.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String tmpdir;
    private String base;

    @Before
    public void setUp() throws Exception {
        tmpdir = System.getProperty("java.io.tmpdir");
        // Any files the service places under the system temp directory land in the rule's folder,
        // which is removed after each test.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // a loopback server: /page.html answers text/html, /missing* 404, any other path audio bytes naming it
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length of the body is declared before writing, and a 404 still sends the body,
            // so failure is signalled by the status code alone.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // All seven broadcast actions that the tests await or inspect are registered before any
        // service starts.
        listen(PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.DELETED", PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED",
                PREFIX + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * For example, command("DOWNLOAD", "FROM_URI", u) gives an explicit intent for
     * AudioCacheService with the action PREFIX + "action.DOWNLOAD" and the extra
     * "com.solrorix.embkvani.extra.FROM_URI" set to u.
     */
    private Intent command(String action, String extra, String value) {
        return new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class)
                .putExtra("com.solrorix.embkvani.extra." + extra, value);
    }

    /**
     * Returns the started instance once its DOWNLOADED broadcast has arrived, so callers can send
     * follow-up commands to a service that already holds a cached item.
     */
    private AudioCacheService download(String uri) throws Exception {
        AudioCacheService service = start(AudioCacheService.class, command("DOWNLOAD", "FROM_URI", uri));
        await(PREFIX + "broadcast.DOWNLOADED");
        return service;
    }

    @Test
    public void downloadsEachUriIntoItsOwnFile() throws Exception {
        // The two URIs share the last segment "a.mp3" but must still end up in separate files with
        // their own contents.
        AudioCacheService service = start(AudioCacheService.class, command("DOWNLOAD", "FROM_URI", base + "/a.mp3"));
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The second download goes to the same instance with start id 2 and asks for autoplay
        // through an immutable broadcast PendingIntent.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", base + "/b/a.mp3")
                .putExtra("com.solrorix.embkvani.extra.AUTOPLAY", true)
                .putExtra("com.solrorix.embkvani.extra.AUTOPLAY_INTENT", play), 0, 2);
        await(PREFIX + "broadcast.DOWNLOADED");
        // Both downloads must have finished, which the single await above does not guarantee.
        assertEquals(2, broadcasts.stream().filter(i -> i.getAction().endsWith("DOWNLOADED")).count());
        for (String path : new String[] {"/a.mp3", "/b/a.mp3"}) {
            assertTrue(service.isItemCached(base + path));
            assertEquals("audio of " + path, new String(Files.readAllBytes(new File(service.getItemPath(base + path)).toPath())));
        }
        // The autoplay PendingIntent is expected to be the first broadcast the application sends,
        // and the foreground state must be released once the work is done.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOrFailedAnswerIsAnError() throws Exception {
        // One URI fails by content type (HTML with status 200) and the other by status (404 with
        // an audio type); both must end in ERROR status with no file left behind.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            // Clearing the list means each round looks only at its own broadcasts.
            broadcasts.clear();
            AudioCacheService service = start(AudioCacheService.class, command("DOWNLOAD", "FROM_URI", uri));
            await(PREFIX + "broadcast.ERROR");
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cachedUriIsAlreadyInCacheAndReleasesTheForeground() throws Exception {
        AudioCacheService service = download(base + "/a.mp3");
        // Asking for an item that is already cached must answer ALREADY_IN_CACHE, release the
        // foreground state and ask for no other service to be started.
        service.onStartCommand(command("DOWNLOAD", "FROM_URI", base + "/a.mp3"), 0, 2);
        await(PREFIX + "broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = download(base + "/a.mp3");
        String path = service.getItemPath(base + "/a.mp3");
        // Deleting removes the file and clears the cached flag but keeps the entry with status
        // READY. The DELETED broadcast carries the removed path in its TO_PATH extra.
        service.onStartCommand(command("DELETE", "FROM_URI", base + "/a.mp3"), 0, 2);
        assertEquals(path, await(PREFIX + "broadcast.DELETED").getStringExtra("com.solrorix.embkvani.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(base + "/a.mp3"));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(base + "/a.mp3").status);
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws Exception {
        // The START command is used here only to get a running instance; the test then drives it
        // by direct calls.
        AudioCacheService service = start(AudioCacheService.class, command("START", "FILENAME", ""));
        File path = new File(service.getItemPath("key"));
        // A directory with content at the item's path cannot be removed by a plain file delete.
        // The expected ERROR message is the unable_to_delete_file string formatted with that path,
        // and the item stays marked as cached.
        assertTrue(new File(path, "inside").mkdirs());
        service.setItemFlag("key", true);
        service.deleteCachedFile("key");
        assertEquals(app.getString(R.string.unable_to_delete_file, path.getPath()),
                await(PREFIX + "broadcast.ERROR").getStringExtra("com.solrorix.embkvani.extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached("key"));
    }

    @Test
    public void savedListIsLoadedByANewService() throws Exception {
        AudioCacheService service = start(AudioCacheService.class, command("START", "FILENAME", ""));
        // "one" is flagged and DOWNLOADED while "two" is only QUEUED, so the reload can show that
        // both the flag and the status are kept separately.
        service.setItemFlag("one", true);
        service.setItemStatus("one", CacheItem.CacheItemStatus.DOWNLOADED);
        service.setItemStatus("two", CacheItem.CacheItemStatus.QUEUED);
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved"), 0, 2);
        await(PREFIX + "broadcast.SAVED");
        // unchanged since the save: ONLY_IF_CHANGED starts no saver
        service.onStartCommand(command("SAVE_CACHE", "FILENAME", "saved").putExtra("com.solrorix.embkvani.extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNull(shadowOf(app).getNextStartedService());

        // The static entry for "saved" is set to null before a second instance switches to that
        // list, so the test depends on the list written to the file.
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService other = start(AudioCacheService.class, command("START", "FILENAME", ""));
        other.switchCurrentFile("saved", false);
        assertEquals("saved", await(PREFIX + "broadcast.LOADED").getStringExtra("com.solrorix.embkvani.extra.FILENAME"));
        assertTrue(other.isItemCached("one"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, other.getItem("two").status);
        assertFalse(other.isItemCached("two"));
    }

    @Test
    public void missingListIsAnError() throws Exception {
        // A LOAD_CACHE for a list file that does not exist must broadcast ERROR and never LOADED.
        AudioCacheService service = start(AudioCacheService.class, command("LOAD_CACHE", "FILENAME", "missing"));
        await(PREFIX + "broadcast.ERROR");
        assertTrue(broadcasts.stream().noneMatch(i -> i.getAction().endsWith("LOADED")));
        assertFalse(service.hasItem("missing"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherListIntoTheCurrentOne() throws Exception {
        AudioCacheMap otherList = new AudioCacheMap(10, null);
        otherList.setFlag("theirs", true);
        File file = app.getFileStreamPath("other");
        // The other list is written to the application's private file named "other", which the
        // loader below is told to merge and then delete.
        otherList.save(file);
        AudioCacheService service = start(AudioCacheService.class, command("START", "FILENAME", ""));
        service.setItemStatus("mine", CacheItem.CacheItemStatus.READY);

        // After LOADED, the current list must contain the merged "theirs" as cached and still keep
        // its own "mine".
        start(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra("com.solrorix.embkvani.extra.FILENAME", "other")
                .putExtra("com.solrorix.embkvani.extra.MERGE_AND_DELETE", true));
        await(PREFIX + "broadcast.LOADED");
        assertTrue(service.isItemCached("theirs"));
        assertTrue(service.hasItem("mine"));
        // The file is deleted after the merge with no broadcast to wait for, so the test polls up
        // to 500 times at 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadForAnotherListIsRecordedInItsFile() throws Exception {
        AudioCacheService service = start(AudioCacheService.class, command("START", "FILENAME", ""));
        service.switchCurrentFile("list-a", false);
        // runStartedServices lets the work started by the switch to list-a complete before the
        // download begins.
        runStartedServices();
        service.downloadFile(base + "/a.mp3");
        // The switch to list-b happens while the download is still running. The result must be
        // written to list-a's file, not added to list-b, and the foreground state must still be
        // released.
        service.switchCurrentFile("list-b", false);
        await(PREFIX + "broadcast.DOWNLOADED");

        AudioCacheMap listA = new AudioCacheMap(10, null);
        listA.load(app.getFileStreamPath("list-a"));
        assertTrue(listA.isCached(base + "/a.mp3"));
        assertFalse(service.hasItem(base + "/a.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundClientSetsAnItemStatus() throws Exception {
        AudioCacheService service = start(AudioCacheService.class, command("START", "FILENAME", ""));
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        api.setItemStatus("key", CacheItem.CacheItemStatus.QUEUED);
        // A status change set through the API is broadcast with the status name in STATUS and the
        // key in FILE.
        Intent change = await(PREFIX + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.solrorix.embkvani.extra.STATUS"));
        assertEquals("key", change.getStringExtra("com.solrorix.embkvani.extra.FILE"));
        assertTrue(api.hasItem("key"));
    }
}
