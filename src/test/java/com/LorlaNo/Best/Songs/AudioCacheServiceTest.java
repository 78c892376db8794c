/*
 * Drives AudioCacheService the way the app does, through start intents and the bound api, with
 * AndroidHost playing the system's part and a local HTTP server serving the songs. setUp starts
 * the service with START and binds it before each test. Each test then acts, calls run or await to
 * drain started services and the main looper, and checks the recorded local broadcasts, the api's
 * answers and the files on disk. Cache files are read back with AudioCacheMap.load to see what was
 * saved.
 */
package com.LorlaNo.Best.Songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * AudioCacheService's jobs as the app starts them, against songs served on 127.0.0.1: names with
 * "missing" give 404, ".html" names are text/html, names with "slow" answer after 300 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.LorlaNo.Best.Songs.extra.";
	/**
	 * 20000 bytes, filled in setUp with i * 7 cut to a byte, so a truncated or misplaced copy
	 * fails the byte-for-byte compares.
	 */
	private static final byte[] SONG = new byte[20000];
	private HttpServer server;
	private AndroidHost host;
	private AudioCacheApi api;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < SONG.length; ++i) {
			SONG[i] = (byte) (i * 7);
		}
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			if (name.contains("slow")) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A 404 goes with length -1 and no body; a 200 sends the exact length, so the download
			// knows its total.
			exchange.sendResponseHeaders(name.contains("missing") ? 404 : 200, name.contains("missing") ? -1 : SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(name.contains("missing") ? new byte[0] : SONG);
			}
		});
		server.start();
		host = new AndroidHost();
		// bind looks up the running service in the host, so the service has to be started first.
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.START"));
		api = host.bind();
	}

	@After
	public void tearDown() {
		host.close();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Test
	public void startsAndBindsAsTheAppDoes() throws Exception {
		NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
		api.setStatus("http://songs/one.mp3", CacheItem.Status.QUEUED);
		// Local broadcasts are delivered through the main looper, so run has to idle it before the
		// STATUS_CHANGE is recorded.
		host.run();
		Intent change = host.broadcast("STATUS_CHANGE");
		assertEquals("http://songs/one.mp3", change.getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(CacheItem.Status.QUEUED, api.getCacheItem("http://songs/one.mp3").status);
	}

	@Test
	public void downloadsSongIntoCache() throws Exception {
		String song = url("song.mp3");
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", song));
		String path = api.getCachePath(song);
		assertTrue(path.endsWith(".mp3"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(song, host.broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, host.broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(api.isInCache(song));
	}

	@Test
	public void refusedResponsesKeepNothing() throws Exception {
		// missing.mp3 is answered with 404 and page.html as text/html; both are expected to end in
		// ERROR with no file left behind.
		for (String song : new String[] {url("missing.mp3"), url("page.html")}) {
			api.queueDownload(song);
			host.run();
			assertEquals(CacheItem.Status.ERROR, api.getCacheItem(song).status);
			assertFalse(api.isInCache(song));
			assertFalse(new File(api.getCachePath(song)).exists());
		}
	}

	@Test
	public void cancelsQueuedDownload() throws Exception {
		String first = url("slow.mp3");
		String song = url("song.mp3");
		// The 300 ms delay of slow.mp3 keeps the first download running, so song.mp3 is still
		// queued when its cancel arrives.
		api.queueDownload(first);
		api.queueDownload(song);
		api.cancelDownload(song);
		host.run();
		assertEquals(CacheItem.Status.CANCELLED, api.getCacheItem(song).status);
		assertFalse(new File(api.getCachePath(song)).exists());
		// The cancel names only song.mp3, so the slow download still completes.
		assertTrue(api.isInCache(first));
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception {
		String song = url("song.mp3");
		api.queueDownload(song);
		host.run();
		api.queueDownload(song);
		// Checked right after the call, before run: the second request starts no service at all.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.run();
		assertEquals(song, host.broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deletesCachedSong() throws Exception {
		String song = url("song.mp3");
		api.queueDownload(song);
		host.run();
		String path = api.getCachePath(song);
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", song));
		// The wait ends on the DELETED broadcast itself rather than on idle services alone.
		host.await(() -> host.broadcast("DELETED") != null);
		assertEquals(path, host.broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(api.isInCache(song));
		assertEquals(CacheItem.Status.READY, api.getCacheItem(song).status);
	}

	@Test
	public void deleteThatFailsBroadcastsError() throws Exception {
		String song = url("song.mp3");
		api.queueDownload(song);
		host.run();
		// A directory that is not empty can't be deleted.
		File path = new File(api.getCachePath(song));
		assertTrue(path.delete() && new File(path, "inside").mkdirs());
		// deleteCache returns true even though the delete later fails; the failure comes as the
		// ERROR broadcast.
		assertTrue(api.deleteCache(song));
		host.await(() -> host.broadcast("ERROR") != null);
		assertEquals(host.app.getString(R.string.unable_to_delete_file, path.getPath()),
				host.broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(api.isInCache(song));
	}

	@Test
	public void lastDownloadSavesCurrentCache() throws Exception {
		String song = url("song.mp3");
		api.setCurrentCache("current");
		api.queueDownload(song);
		host.run();
		// The end of the download is expected to save the current cache file, and the file read
		// back holds the song as downloaded.
		assertEquals("current", host.broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(host.app, "current").isInCache(song));
	}

	@Test
	public void recordsDownloadInSwitchedAwayFile() throws Exception {
		String song = url("slow.mp3");
		// A broadcast with action "autoplay", which the test later finds among the app's
		// broadcasts.
		PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		api.setCurrentCache("a");
		api.download(song, false, true, autoPlay);
		// The switch happens while slow.mp3 is still downloading into cache a, so the result has
		// to be written into file a, which is no longer current.
		api.setCurrentCache("b");
		host.run();
		AudioCacheMap a = AudioCacheMap.load(host.app, "a");
		assertTrue(a.isInCache(song));
		assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(song));
		assertArrayEquals(SONG, Files.readAllBytes(new File(a.getPath(song)).toPath()));
		assertEquals(a.getPath(song), host.broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// Local broadcasts are not listed among the app's broadcasts, so the first one there is
		// expected to be the autoplay intent.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	/**
	 * Writes a cache file that holds key as downloaded at path.
	 */
	private void writeCacheFile(String filename, String key, String path) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFileName(key, path);
		map.setDownloaded(key, true);
		map.save(host.app, filename);
	}

	@Test
	public void savesCacheFileOnlyIfChanged() throws Exception {
		api.setStatus("http://songs/one.mp3", CacheItem.Status.DOWNLOADED);
		// Pinning sets the downloaded flag, which isInCache reads back from the saved file.
		api.setPinned("http://songs/one.mp3", true);
		Intent save = new Intent("com.LorlaNo.Best.Songs.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "saved")
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		host.start(save);
		assertEquals("saved", host.broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(host.app, "saved").isInCache("http://songs/one.mp3"));
		host.broadcasts.clear();
		// Repeated with nothing changed since the last save, so ONLY_IF_CHANGED holds it back and
		// no SAVED is recorded.
		host.start(save);
		assertNull(host.broadcast("SAVED"));
	}

	@Test
	public void changeMadeWhileSavingIsSavedLater() throws Exception {
		api.setCurrentCache("old");
		host.run();
		// "old" is being saved when "new" changes, a few ms later.
		api.setCurrentCache("new");
		Thread.sleep(5);
		api.setStatus("http://songs/one.mp3", CacheItem.Status.QUEUED);
		host.run();
		assertEquals("old", host.broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// With no FILENAME, the save is expected to go to the current file, "new", whose change
		// arrived while "old" was being written.
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals("new", host.broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, "new").getStatus("http://songs/one.mp3"));
	}

	@Test
	public void loadsCacheFile() throws Exception {
		writeCacheFile("loaded", "http://songs/one.mp3", "/sdcard/one.mp3");
		api.setStatus("http://songs/before.mp3", CacheItem.Status.QUEUED);
		api.setCurrentCache("loaded");
		host.run();
		// An entry set before the load is expected to survive it, alongside the file's entries.
		assertTrue(api.isTracked("http://songs/before.mp3"));
		assertEquals("loaded", host.broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(api.isInCache("http://songs/one.mp3"));
		assertEquals("/sdcard/one.mp3", api.getCachePath("http://songs/one.mp3"));
		writeCacheFile("loaded", "http://songs/two.mp3", "/sdcard/two.mp3");
		// LOAD_CACHE without FILENAME is expected to reload the current file, which now holds
		// two.mp3.
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.LOAD_CACHE"));
		assertTrue(api.isInCache("http://songs/two.mp3"));
	}

	@Test
	public void loadOfMissingFileBroadcastsError() throws Exception {
		api.setCurrentCache("missing");
		host.run();
		// A missing file is expected to come out as the service's ERROR broadcast, with no LOADED.
		assertNotNull(host.broadcast("ERROR"));
		assertNull(host.broadcast("LOADED"));
	}

	@Test
	public void switchSavesFirstFileAndOpensSecond() throws Exception {
		writeCacheFile("second", "http://songs/two.mp3", "/sdcard/two.mp3");
		api.setCurrentCache("first");
		api.setPinned("http://songs/one.mp3", true);
		// The pin is made in first; switching saves it there and leaves it out of the map of
		// second.
		api.setCurrentCache("second");
		host.run();
		assertEquals("first", host.broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(host.app, "first").isInCache("http://songs/one.mp3"));
		assertFalse(api.isInCache("http://songs/one.mp3"));
		assertTrue(api.isInCache("http://songs/two.mp3"));
	}

	@Test
	public void prefetchMergesAndDeletesOtherFile() throws Exception {
		writeCacheFile("other", "http://songs/one.mp3", "/sdcard/one.mp3");
		api.prefetch("other");
		// Done when the prefetched file is gone, after it was loaded, merged into the current map
		// and deleted.
		host.await(() -> !host.app.getFileStreamPath("other").exists());
		assertEquals("other", host.broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(api.isInCache("http://songs/one.mp3"));
		api.prefetch("other");
		// A second prefetch of the same name starts no service.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}
}
