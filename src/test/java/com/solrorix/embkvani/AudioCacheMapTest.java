/*
 * Checks how AudioCacheMap.mergeFrom behaves when the merged result holds more items than the
 * map's size limit. A map with limit 2 reports each dropped item to a listener. It merges a second
 * map, and the test then checks the listener calls, the file on disk and which keys remain.
 */
package com.solrorix.embkvani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergeKeepsDownloadedItemsAndDropsTheOldestPastSize() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // The temp-directory property points at the rule's folder for the whole test and is
        // restored in finally, so later tests see the original value.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        try {
            List<String> told = new ArrayList<>();
            // The listener records each call as "key file flag", so the test can compare the exact
            // report with one string.
            AudioCacheMap map = new AudioCacheMap(2, (key, file, bDeleted) -> told.add(key + " " + file + " " + bDeleted));
            map.setFlag("old", true);
            File oldFile = new File(map.getPath("old"));
            // A real file is needed at the item's path so that the test can see the merge delete
            // it.
            assertTrue(oldFile.getParentFile().mkdirs() && oldFile.createNewFile());
            map.setStatus("kept", CacheItem.CacheItemStatus.QUEUED);
            AudioCacheMap other = new AudioCacheMap(10, null);
            other.setFlag("kept", true);
            other.setStatus("old", CacheItem.CacheItemStatus.READY);
            other.setStatus("new", CacheItem.CacheItemStatus.READY);

            // After the merge the three keys old, kept and new exceed the limit of 2. The test
            // expects "old", the first key added, to be the one dropped, with its file deleted and
            // reported once with true.
            map.mergeFrom(other);
            assertEquals(Collections.singletonList("old " + oldFile.getPath() + " true"), told);
            assertFalse(oldFile.exists());
            assertFalse(map.hasItem("old"));
            assertTrue(map.isCached("kept"));
            assertTrue(map.hasItem("new"));
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }
}
