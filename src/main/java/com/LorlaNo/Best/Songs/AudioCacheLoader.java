package com.LorlaNo.Best.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the private cache file FILENAME into a new map, registers it under that name, and reports
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
		String action;
		try {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			action = "com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (Exception e) {
			action = "com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
