/*
 * Exercises AudioCacheMap on its own, with no service: merge's rules for keys held by one map or
 * by both, and which setStatus calls reach the status listener.
 */
package com.LorlaNo.Best.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void mergeLetsOtherWinAndDeletesReplacedFile() throws Exception {
		List<String> deletes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> deletes.add(key + " " + path + " " + deleted));
		// A real file, so the delete done by merge can be checked with exists.
		File replaced = File.createTempFile("replaced", ".mp3");
		map.setFileName("replaced", replaced.getPath());
		map.setDownloaded("replaced", true);
		map.setFileName("kept", "/kept.mp3");
		map.setDownloaded("kept", true);
		map.setStatus("only-here", CacheItem.Status.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(null);
		// Other's entry has a different path and downloaded false, so it replaces this map's entry
		// whole and the old file is deleted.
		other.setFileName("replaced", "/new.mp3");
		// Other's entry has no path, so it takes this map's path and downloaded flag but keeps its
		// own QUEUED status.
		other.setStatus("kept", CacheItem.Status.QUEUED);
		other.setStatus("only-there", CacheItem.Status.QUEUED);
		map.merge(other);
		assertEquals("/new.mp3", map.getPath("replaced"));
		assertFalse(map.isInCache("replaced"));
		assertFalse(replaced.exists());
		assertEquals(Arrays.asList("replaced " + replaced.getPath() + " true"), deletes);
		assertEquals("/kept.mp3", map.getPath("kept"));
		assertTrue(map.isInCache("kept"));
		assertEquals(CacheItem.Status.QUEUED, map.getStatus("kept"));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("only-here"));
		assertEquals(CacheItem.Status.QUEUED, map.getStatus("only-there"));
	}

	@Test
	public void setStatusTellsListenerOfChangesOnly() {
		List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusListener = (key, status) -> changes.add(key + " " + status);
		// Reported although READY is the default, because the key is new; the repeat below is not.
		map.setStatus("song", CacheItem.Status.READY);
		map.setStatus("song", CacheItem.Status.READY);
		map.setStatus("song", CacheItem.Status.QUEUED);
		assertEquals(Arrays.asList("song READY", "song QUEUED"), changes);
	}
}
