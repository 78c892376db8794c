package com.LorlaNo.Best.Songs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: AudioCacheService run as on a phone with external storage mounted, with
 * AndroidHost in the Android system's part. It downloads the songs of -Dsongs (URLs, comma
 * separated), saves the cache file -Dcache, and prints each local broadcast and where the cache
 * file and the songs ended up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
	@Test
	public void run() throws Exception {
		String[] songs = System.getProperty("songs", "").split(",");
		String cache = System.getProperty("cache", "songs.json");
		AndroidHost host = new AndroidHost();
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.START"));
		for (String song : songs) {
			host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.DOWNLOAD")
					.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", song));
		}
		host.start(new Intent("com.LorlaNo.Best.Songs.AudioCache.action.SAVE_CACHE")
				.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", cache));
		for (Intent broadcast : host.broadcasts) {
			System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
		}
		System.out.println("cache file: " + host.app.getFileStreamPath(cache));
		AudioCacheApi api = host.bind();
		for (String song : songs) {
			System.out.println(song + " -> " + api.getCachePath(song));
		}
		host.close();
	}
}
