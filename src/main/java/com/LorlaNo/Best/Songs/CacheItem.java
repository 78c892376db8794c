package com.LorlaNo.Best.Songs;

/**
 * One song's entry in an AudioCacheMap. The downloaded flag is also the pin.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean downloaded;
	Status status = Status.READY;
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
