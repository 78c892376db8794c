package com.LorlaNo.Best.Songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that private file, and reports SAVED or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Android requires it of a service started with startForegroundService. The notification goes
	 * on the "audio_cache" channel under the caller's own id, so the download notification stays.
	 */
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this, R.id.audio_cache_save_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
		String action = "com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.ERROR";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			try {
				map.save(this, filename);
				action = "com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.SAVED";
			} catch (Exception e) {
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
