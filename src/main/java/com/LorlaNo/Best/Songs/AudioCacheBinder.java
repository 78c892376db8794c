package com.LorlaNo.Best.Songs;

import android.os.Binder;

/**
 * Returned by onBind, so a client in the same process reaches the service it holds.
 */
public class AudioCacheBinder<T> extends Binder {
	private final T service;

	public AudioCacheBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
