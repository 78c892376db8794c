/*
 * Methods a client bound to the audio cache service calls, each keyed by a song's URI string, plus
 * a listener that hears of status changes.
 */
package com.LorlaNo.Best.Songs;

import android.app.PendingIntent;

/**
 * What a client that binds to AudioCacheService calls.
 */
public interface AudioCacheApi {
	/**
	 * AudioCacheMap calls it for a new key or a changed status, not for a repeat of the same
	 * status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setCurrentCache(String filename);

	boolean queueDownload(String key);

	boolean deleteCache(String key);

	boolean download(String key, boolean fromStart, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String key);

	boolean isInCache(String key);

	boolean isTracked(String key);

	String getCachePath(String key);

	CacheItem getCacheItem(String key);

	void prefetch(String key);

	void setPinned(String key, boolean pinned);

	void setStatus(String key, CacheItem.Status status);

	void setProgress(String key, int progress);
}
