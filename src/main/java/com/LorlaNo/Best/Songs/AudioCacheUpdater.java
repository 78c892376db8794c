package com.LorlaNo.Best.Songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download in a cache file that is no longer current: KEY is marked downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one), and the
 * file is written back. Reports SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with
 * KEY.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.KEY");
		String path = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.PATH");
		Intent broadcastIntent = new Intent("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.SAVED");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.PATH", path);
			broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY",
					intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", false));
			broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT",
					(PendingIntent) intent.getParcelableExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT"));
		} catch (Exception e) {
			broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.ERROR");
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
