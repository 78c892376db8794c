package com.LorlaNo.Best.Songs;

import android.os.Environment;

public final class StorageUtil {
	private StorageUtil() {
	}

	/**
	 * External storage, where the cache folder is, is mounted.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
