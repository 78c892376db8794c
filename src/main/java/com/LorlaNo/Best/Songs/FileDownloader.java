/*
 * Downloads one URL per request into a file and reports each stage as a local broadcast.
 * IntentService hands requests to a single worker thread in arrival order, while onStartCommand
 * runs first on the main thread, so a cancel is written into cancelTimes at once, ahead of
 * downloads already queued. The worker checks cancelTimes before connecting and after each buffer
 * read. Every report is built by report, so it carries the request's URI, cache file name and
 * target path.
 */
package com.LorlaNo.Best.Songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another in the order asked, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL stops the queued or running
 * download of FROM_URI that was asked for before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	/**
	 * The latest cancel timestamp per URI; written by the main thread and read by the worker,
	 * hence a concurrent map. A later cancel for the same URI replaces the earlier time.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is recorded as it arrives, on the main thread, so it reaches downloads queued before
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.LorlaNo.Best.Songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI"),
					intent.getLongExtra("com.LorlaNo.Best.Songs.extra.TIMESTAMP", 0));
		}
		// The cancel is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request is cancelled when it was stamped at or before the latest cancel for its URI: asked
	 * at 100 with a cancel at 150 gives 100 <= 150, so it is cancelled, while a new request at 200
	 * runs.
	 */
	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && timestamp <= cancelTime;
	}

	/**
	 * Every report carries the request's FROM_URI, AUDIO_CACHE_FILENAME and TO_PATH.
	 */
	private Intent report(String action, Intent request) {
		Intent broadcastIntent = new Intent("com.LorlaNo.Best.Songs.FileDownloader.broadcast." + action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI",
				request.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI"));
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME",
				request.getStringExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME"));
		broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH",
				request.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH"));
		return broadcastIntent;
	}

	private void send(Intent broadcastIntent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.LorlaNo.Best.Songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
		long timestamp = intent.getLongExtra("com.LorlaNo.Best.Songs.extra.TIMESTAMP", 0);
		File file = new File(intent.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH"));
		// Checked before connecting, so a request cancelled while queued opens no connection and
		// creates no file.
		if (isCancelled(fromUri, timestamp)) {
			send(report("CANCELLED", intent));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.LorlaNo.Best.Songs.extra.UNACCEPTABLE_MIME_TYPES");
			// For the type check only the media type is compared, so "text/html; charset=utf-8"
			// becomes "text/html". With no list or no Content-Type the check is skipped.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			} else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// This is -1 when the length is unknown, and then no PROGRESS report goes out.
			long total = connection.getContentLengthLong();
			long progress = 0;
			// Starting below 0 makes the first buffer report even at 0 %. With total 20000, reads
			// of 8192, 8192 and 3616 bytes send 40, 81 and 100.
			long shownPercent = -1;
			send(report("DOWNLOADING", intent));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0 && !isCancelled(fromUri, timestamp); ) {
					out.write(buffer, 0, count);
					progress += count;
					// Progress goes out when the percentage moves, not for every buffer.
					if (total > 0 && progress * 100 / total > shownPercent) {
						shownPercent = progress * 100 / total;
						send(report("PROGRESS", intent)
								.putExtra("com.LorlaNo.Best.Songs.extra.PROGRESS_BYTES", progress)
								.putExtra("com.LorlaNo.Best.Songs.extra.TOTAL_BYTES", total));
					}
				}
			}
			// Checked again after the streams close, because a cancel during the loop leaves a
			// partial file, which is removed here.
			if (isCancelled(fromUri, timestamp)) {
				file.delete();
				send(report("CANCELLED", intent));
			} else {
				send(report("DOWNLOADED", intent)
						.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY",
								intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", false))
						.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT",
								(PendingIntent) intent.getParcelableExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT")));
			}
		} catch (Exception e) {
			// Nothing is kept of a refused or failed download.
			file.delete();
			send(report("ERROR", intent).putExtra("com.LorlaNo.Best.Songs.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
