package com.LorlaNo.Best.Songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The songs of one cache file, keyed by URI. The loader, saver and updater read maps on their own
 * threads while the service changes them, so entries are kept in a concurrent map and changed
 * under the map's lock.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public final boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	public final boolean isInCache(String key) {
		return getItem(key).downloaded;
	}

	/**
	 * Returns "" when there is no file.
	 */
	public final String getPath(String key) {
		return getItem(key).path;
	}

	/**
	 * Returns CacheItem.empty() for a key the map does not track.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item = (key != null ? items.get(key) : null);
		return (item != null ? item : CacheItem.empty());
	}

	public final CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Creates the item for a new key. The listener hears of new keys and changed statuses only.
	 */
	public final synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = items.get(key);
		if (item != null && item.status == status) {
			return;
		}
		item(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public final synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public final synchronized void setFileName(String key, String path) {
		item(key).path = (path != null ? path : "");
	}

	public final synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public final String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}

	/**
	 * A new file path in the cache directory, with the extension of the URI's last segment.
	 */
	public final String createFileName(String key) {
		String segment = Uri.parse(key).getLastPathSegment();
		int dot = (segment != null ? segment.lastIndexOf('.') : -1);
		String extension = (dot >= 0 ? segment.substring(dot) : "");
		return new File(getCacheDirectory(), UUID.randomUUID() + extension).getPath();
	}

	/**
	 * Takes in other's entries. For a key both hold, other's entry wins, but keeps this map's file
	 * when it has none of its own; when it has another, this map's file is deleted and the outcome
	 * goes to the delete listener.
	 */
	public final synchronized void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			if (mine != null && mine.path.length() > 0) {
				if (theirs.path.length() <= 0) {
					theirs.path = mine.path;
					theirs.downloaded = theirs.downloaded || mine.downloaded;
				} else if (!theirs.path.equals(mine.path)) {
					boolean deleted = new File(mine.path).delete();
					if (deleteListener != null) {
						deleteListener.onFileDeleted(key, mine.path, deleted);
					}
				}
			}
			items.put(key, theirs);
		}
	}

	/**
	 * Writes the app's private file in the cache file format: a JSON object of the items by key.
	 */
	final synchronized void save(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("path", item.path)
					.put("downloaded", item.downloaded)
					.put("status", item.status.name())
					.put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Throws FileNotFoundException when the app has no such private file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, count);
			}
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = map.item(key);
			item.path = value.getString("path");
			item.downloaded = value.getBoolean("downloaded");
			item.status = CacheItem.Status.valueOf(value.getString("status"));
			item.progress = value.getInt("progress");
		}
		return map;
	}
}
