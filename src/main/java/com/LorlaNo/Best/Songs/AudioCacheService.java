/*
 * Keeps a map of cached audio files keyed by source URI, starts their downloads, and saves and
 * loads that map through separate loader, saver and updater services. Those services and the file
 * downloader report back by local broadcast to four inner receivers, which update the map, release
 * the foreground state and rebroadcast the results under this service's own actions. All of them
 * share cacheMap, currentFile, savingFile, loadingFile, queuedFile, activeCount and
 * pendingDownloads. onCreate must run first, because it sets the broadcaster, the notification
 * channel and the receivers that every later call relies on.
 */
package com.LorlaNo.Best.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Keys whose download this service started or saw as DOWNLOADING. It is created lazily and set
	 * back to null when it empties, so null means no pending keys.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download jobs holding the service in the foreground; decrementActive never lets it
	 * go below zero.
	 */
	private int activeCount;
	/**
	 * Name of the cache file that cacheMap belongs to; it stays empty until a cache is opened, and
	 * it is the default name for the SAVE_CACHE and LOAD_CACHE actions.
	 */
	private String currentFile =  "";
	/**
	 * Non-empty while a save of this name is running. A second save of the same name is ignored,
	 * and the saver receiver clears it on SAVED, CANCELLED or ERROR for that name.
	 */
	private String savingFile;
	/**
	 * Non-empty while a load of this name is running; the loader receiver clears it on the
	 * matching result.
	 */
	private String loadingFile;
	/**
	 * A load to start once the running save ends; each saver result starts it and then empties
	 * this field.
	 */
	private String queuedFile = "";
	AudioCacheMap cacheMap;
	/**
	 * Static registry of maps by file name. startSave registers the map here first, because only
	 * the file name travels in the saver intent.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * A status change stamps lastModified; lastSaved is set from saveStarted on a successful save,
	 * and isModified compares the two.
	 */
	private long lastModified;
	private long lastSaved;
	private long saveStarted;
	/**
	 * Set in onCreate; every broadcast helper and receiver uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager broadcaster;
	private AudioCacheApi.StatusListener listener;

	/**
	 * mapListener is a field initializer, so it is already set when this body runs after super().
	 * onCreate keeps this map unless it is null or EMPTY.
	 */
	public AudioCacheService() {
		super();

		cacheMap = new AudioCacheMap(mapListener);
	}
	/**
	 * ConcurrentHashMap rejects null keys and values, so an empty key is ignored and a null map
	 * removes the entry instead of being stored.
	 */
	public static void registerCacheMap(String key, AudioCacheMap map) {
		if (key == null || key.length() <= 0) {
			return;
		}
		if (audioCacheMaps == null) {
			audioCacheMaps = new ConcurrentHashMap<>();
		}
		if (map != null) {
			audioCacheMaps.put(key, map);
		} else {
			audioCacheMaps.remove(key);
		}
	}

	/**
	 * Returns null when the key is empty, when nothing was ever registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap map = null;
		if (key != null && key.length() > 0 && audioCacheMaps != null) {
			map = audioCacheMaps.get(key);
		}
		return map;
	}

	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onFileDeleted(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Each status change stamps lastModified, which makes the cache count as modified until the
	 * next completed save. It then broadcasts STATUS_CHANGE with the status enum name and key, and
	 * forwards the change to the optional listener.
	 */
	private AudioCacheApi.StatusListener broadcastListener = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			lastModified = System.currentTimeMillis();
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FILE", key);
			broadcaster.sendBroadcast(broadcastIntent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Saves under currentFile, and startSave ignores an empty name, so nothing is saved before a
	 * cache has been opened.
	 */
	private void saveIfChanged() {
		if (isModified()) {
			saveCache(currentFile);
		}
	}

	/**
	 * The same private preferences file prefetch reads. Empty or null names are not recorded.
	 */
	private static void markNotFound(Context context, String name) {
		if (name == null || name.length() <= 0) {
			return;
		}
		// The key is "notfound_" plus the name; apply writes in the background, and prefetch reads
		// the same key back.
		SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putBoolean("notfound_" + name, true);
				e.apply();
			}
		}
	}

	/**
	 * A save of the name already in progress is not started again; otherwise saveStarted records
	 * when the save began so that isModified can judge later changes.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) {
			return;
		} else if (map == null) {
			return;
		} else if (filename.equals(savingFile)) {
			return;
		}
		// The map is registered under the name before the service starts, because the intent
		// carries only the name.
		Intent intent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.registerCacheMap(filename, map);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		savingFile = filename;
		saveStarted = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no registered map, a fresh one is made (with isNew the current one is kept) and
	 * registered, and a load is started to fill it. Otherwise the registered map is reused and
	 * wired to this service. With isNew it also absorbs the entries of the map it replaces.
	 * currentFile is updated on both paths.
	 */
	private void openCache(String filename, boolean isNew) {
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			if (!isNew || cacheMap == null) {
				cacheMap = new AudioCacheMap(mapListener);
			}
			cacheMap.statusListener = broadcastListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = broadcastListener;
			// The identity check keeps a map from being merged into itself when the registered map
			// is already the current one.
			if (isNew && cacheMap != null &&
					map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = filename;
	}

	/**
	 * FROM_URI carries the cache key and TO_PATH the local file, the same pair that the DOWNLOADED
	 * broadcast uses.
	 */
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", key);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", key);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastErrorFor, this carries no message and an empty FILE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILE", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * lastSaved is set, to the time that save started, only when the saver reports SAVED for
	 * savingFile, so a cancelled or failed save, and a change made during the save, leave the cache
	 * marked modified.
	 */
	private boolean isModified() {
		// Example: a change at 100, a save started at 120, and another change at 130; when SAVED
		// arrives, lastSaved becomes 120, which is less than 130, so the cache is still modified.
		return (lastModified > lastSaved);
	}

	/**
	 * Handles a prefetched file: the map registered under that name absorbs the current map's
	 * entries and becomes the current map, registered under currentFile. The prefetched file is
	 * then deleted, flagged not found and dropped from the registry. It returns true only when
	 * this merge happened.
	 */
	private boolean mergeCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return false;
		} else if (filename.equals(currentFile)) {
			return false;
		}
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			return false;
		}
		map.deleteListener = mapListener;
		map.statusListener = broadcastListener;
		if (map != cacheMap && cacheMap != null) {
			map.merge(cacheMap);
		}
		cacheMap = map;
		AudioCacheService.registerCacheMap(currentFile, cacheMap);
		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// loaded cache file lives.
		File file = getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if (file.exists()) {
			// The delete result is ignored; the file is flagged not found on the next line either
			// way.
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onResult(boolean success) {
				}
			}).execute(path);
		}
		markNotFound(this, filename);
		// audioCacheMaps cannot be null here, because getCacheMap above returned a map from it.
		audioCacheMaps.remove(filename);
		return true;
	}

	/**
	 * Built once and reused, so progress updates replace the one notification. Its channel id
	 * "audio_cache" matches the channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Going back to null when empty keeps isDownloadPending's null check the only test for an
	 * empty set.
	 */
	private void removePending(String key) {
		if (pendingDownloads == null) {
			return;
		}
		pendingDownloads.remove(key);
		if (pendingDownloads.isEmpty()) {
			pendingDownloads = null;
		}
	}
	/**
	 * Example: with two downloads, activeCount is 2. The first completion drops it to 1 and the
	 * service stays in the foreground; the second drops it to 0, saves if changed and removes the
	 * notification.
	 */
	private void decrementActive() {
		--activeCount;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Acts only on results for savingFile, so a late result for an older save is ignored. Each
	 * outcome clears savingFile and then starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				if (filename == null) {
					return;
				} else if (filename.equals(savingFile)) {
					// Taking the save's start time rather than the current time keeps changes made
					// while the save ran counted as unsaved.
					lastSaved = saveStarted;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// Run the queued load.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				if (filename == null) {
					return;
				} else if (filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// Run the queued load.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				if (filename == null) {
					return;
				} else if (filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// Run the queued load.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	/**
	 * A LOADED result flagged MERGE_AND_DELETE comes from prefetch and goes to mergeCache. Any
	 * other LOADED result is applied only for currentFile, through openCache with isNew, which
	 * merges the in-memory map into the registered one or starts another load when none is
	 * registered.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				if (filename == null || filename.length() <= 0) {
					return;
				}
				if (intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE", false)) {
					if (mergeCache(filename)) {
						// The merged map is not yet on disk under currentFile, so it is marked
						// modified and the next save writes it.
						lastModified = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFile)) {
					openCache(filename, true);
					if (filename.equals(queuedFile)) {
						queuedFile = "";
					}
					lastModified = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				// A cancel is reported only for the file currently loading; prefetch cancels carry
				// no special handling.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				// For a prefetch, a missing file is only recorded so that prefetch skips that name
				// from then on; no error is broadcast.
				if (intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
				// Prefetch errors are dropped; only an error for the file now loading is
				// broadcast.
				if (!intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}
	/**
	 * A downloader broadcast concerns this cache when its AUDIO_CACHE_FILENAME equals currentFile
	 * or its key is tracked in cacheMap. A DOWNLOADED result for another cache file is also passed
	 * on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = (filename != null && filename.equals(currentFile));
			if ("com.LorlaNo.Best.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 ||
						!(currentCache || cacheMap.contains(fromUri))) {
					return;
				}
				String toPath = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH");
				cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
				// Marking the key pending makes the later DOWNLOADED, CANCELLED or ERROR broadcast
				// release one activeCount.
				addPendingDownload(fromUri);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH", toPath);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			// This check is a plain if rather than an else-if, but only one action can match, so
			// at most one branch runs.
			if ("com.LorlaNo.Best.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.contains(fromUri)) {
					String toPath = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH");
					cacheMap.setDownloaded(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					if (intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException pe) {

							}
						}
					}
					// Read before removePending, which would otherwise make isDownloadPending
					// false for this key.
					boolean wasPending = (currentCache || isDownloadPending(fromUri));
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (wasPending) {
						decrementActive();
					}
				}
				// The download belonged to another cache file, so AudioCacheUpdater updates that
				// file's entry. startUpdater does nothing when the file name, key or path is
				// empty.
				if (!currentCache) {
					String toPath = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH");
					startUpdater(filename, fromUri, toPath, intent);
				}
			} else if ("com.LorlaNo.Best.Songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.contains(fromUri)) {
					long progress = intent.getLongExtra("com.LorlaNo.Best.Songs.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.LorlaNo.Best.Songs.extra.TOTAL_BYTES", 0);
					String fileName = "";
					String path = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.TO_PATH");
					if (path != null) {
						// Only the last path segment is shown, for example "song.mp3".
						fileName = fileName(path);
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int)total, (int)progress, false)
							.build();
					// This uses the same id as startForeground in download, so progress replaces
					// the foreground notification instead of adding another.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.LorlaNo.Best.Songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.contains(fromUri)) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// The count is released only for jobs that were counted: downloads for the
					// current file or keys that are still pending.
					if (currentCache || isDownloadPending(fromUri)) {
						removePending(fromUri);
						decrementActive();
					}
				}
			} else if ("com.LorlaNo.Best.Songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) {
					return;
				}
				if (currentCache || cacheMap.contains(fromUri)) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded when present; otherwise the generic
					// error without a message is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.ERROR_MESSAGE", errorMessage);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						broadcastError();
					}
					if (currentCache || isDownloadPending(fromUri)) {
						removePending(fromUri);
						decrementActive();
					}
				}
			}
		}
	}

	/**
	 * Handles replies for downloads belonging to another cache file. SAVED fires the autoplay
	 * intent and broadcasts DOWNLOADED, while CANCELLED and ERROR only release the pending count,
	 * and only when this service counted the key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				String path = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.PATH");
				if (intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException pe) {

						}
					}
				}
				if (isDownloadPending(key)) {
					removePending(key);
					broadcastDownloaded(key, path);
					decrementActive();
				} else {
					broadcastDownloaded(key, path);
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isDownloadPending(key)) {
					removePending(key);
					decrementActive();
				}
			} else if ("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isDownloadPending(key)) {
					removePending(key);
					decrementActive();
				}
			}
		}
	}
	/**
	 * Example: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" with no forward slash gives "y.mp3",
	 * a path with no separator is returned unchanged, and null gives "".
	 */
	private static String fileName(String path) {
		if (path == null) {
			return "";
		}
		int loc = path.lastIndexOf('/');
		if (loc < 0) {
			loc = path.lastIndexOf('\\');
		}
		if (loc >= 0) {
			path = path.substring(loc + 1);
		}
		return path;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new AudioCacheBinder that holds this service.
		return new AudioCacheBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// This is called if the service is currently running and the
		// user has removed a task that comes from the service's
		// application.
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onCreate() {
		// Order matters here: the broadcaster comes first because the listeners use it, and on
		// Android O and later the channel must exist before download posts a foreground
		// notification.
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A null map or the shared AudioCacheMap.EMPTY is replaced by a fresh map before the
		// status listener is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = broadcastListener;
		// Each receiver is created and registered only if it is not already set; the in-progress
		// save and load names start empty with their receivers.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LorlaNo.Best.Songs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.LorlaNo.Best.Songs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.LorlaNo.Best.Songs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, intentFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.LorlaNo.Best.Songs.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save. The listeners are then detached,
		// so a map left in the static registry no longer calls back into this destroyed service.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.deleteListener = null;
			cacheMap.statusListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action. Every path returns START_NOT_STICKY, so the system does not
		// restart the service with these commands after killing it.
		String action = intent.getAction();
		if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.START")) {

		} else if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
			// With no name given, the current file is used; if that is empty too, startSave later
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			// With ONLY_IF_CHANGED, a cache with no changes since its last completed save is not
			// written.
			boolean onlyIfChanged = intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isModified()) {
				saveCache(filename);
			}
		} else if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.SET_ITEM")) {
			return START_NOT_STICKY;
		} else if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
			// OVERWRITE from the caller becomes fromStart, which makes download skip its
			// existing-file check.
			boolean fromStart = intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT");
			download(key, fromStart, autoPlay, autoPlayIntent);
			return START_NOT_STICKY;
		} else if (action.equals("com.LorlaNo.Best.Songs.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.LorlaNo.Best.Songs.extra.FROM_URI");
			deleteCache(key);
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}

	/**
	 * Always saves the current map, whatever name it is stored under.
	 */
	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	final void loadFile(String filename) {
		// A second request for the name already loading is ignored until the loader receiver
		// clears loadingFile.
		if (filename == null || filename.length() <= 0 ||
				filename.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	/**
	 * When switching from an open file, its map is registered under the old name and saved, and
	 * openCache without isNew then reuses or loads the new file's map. When no file is open yet,
	 * openCache with isNew keeps the entries gathered so far under the new name. Reopening the
	 * current name does nothing.
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentFile)) {
				return;
			}
			if (currentFile != null && currentFile.length() > 0) {
				AudioCacheService.registerCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			} else {
				openCache(filename, true);
				return;
			}
		}
		openCache(filename, false);
	}
	private void addPendingDownload(String key) {
		// ArraySet ignores duplicate keys, so one key counts once however often it is added.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isDownloadPending(String key) {
		if (pendingDownloads == null) {
			return false;
		}
		if (key == null) {
			return false;
		}
		return pendingDownloads.contains(key);
	}

	private void startUpdater(String filename, String key, String path, Intent downloadedIntent) {
		if (filename == null || filename.isEmpty()) {
			return;
		}
		if (key == null || key.isEmpty()) {
			return;
		}
		if (path == null || path.isEmpty()) {
			return;
		}
		// All extras of the DOWNLOADED broadcast are copied in, including AUTOPLAY and
		// AUTOPLAY_INTENT, which the updater receiver reads back from the reply. The file name,
		// key and path are then set explicitly.
		final Intent intent = new Intent("com.LorlaNo.Best.Songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (downloadedIntent != null) {
			intent.putExtras(downloadedIntent.getExtras());
		}
		intent.putExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.KEY", key);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Queues a download with no overwrite and no autoplay.
	 */
	public final boolean queueDownload(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Returns true whenever the key is in the cache, even when the path is empty. The return comes
	 * before an asynchronous delete finishes, whose callback resets the entry and broadcasts the
	 * result. It returns false with no map, an empty key, unavailable storage, or an uncached key.
	 */
	public final boolean deleteCache(final String key) {
		if (cacheMap == null) {
			return false;
		}
		if (key == null || key.length() <= 0) {
			return false;
		}
		if (!StorageUtil.isAvailable()) {
			return false;
		} if (cacheMap.isInCache(key)) {
			final String path = cacheMap.getPath(key);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setDownloaded(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				} else {
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final boolean download(String key, boolean fromStart, boolean autoPlay, PendingIntent autoPlayIntent) {
		// A key that is already pending returns true without raising activeCount, so one download
		// never counts twice.
		if (isDownloadPending(key)) {
			return true;
		}
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Each call reaching this point counts as one active job and enters the foreground; an
		// early return hands it back. decrementActive leaves the foreground and saves only when the
		// count falls to zero.
		++activeCount;
		startForeground(R.id.audio_download_notification, notification);
		if (cacheMap == null) {
			decrementActive();
			return false;
		}
		if (key == null || key.length() <= 0) {
			decrementActive();
			return false;
		}
		if (!fromStart) {
			// Without fromStart, a cached entry whose file still exists is reported as
			// ALREADY_IN_CACHE instead of being downloaded again.
			if (cacheMap.isInCache(key)) {
				String path = cacheMap.getPath(key);
				if (new File(path).exists()) {
					cacheMap.setStatus(key, CacheItem.Status.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.LorlaNo.Best.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", key);
					broadcastIntent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH", path);
					broadcaster.sendBroadcast(broadcastIntent);
					decrementActive();
					return true;
				}
			}
		}
		if (!StorageUtil.isAvailable()) {
			decrementActive();
			return false;
		}
		cacheMap.setStatus(key, CacheItem.Status.QUEUED);
		// The mkdirs result is ignored; a directory that already exists is fine.
		new File(cacheMap.getCacheDirectory()).mkdirs();
		// A new file name is stored for the key before the downloader starts, so TO_PATH below
		// reads the new path.
		String filePath = cacheMap.createFileName(key);
		cacheMap.setFileName(key, filePath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", key);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.TO_PATH", cacheMap.getPath(key));
		intent.putExtra("com.LorlaNo.Best.Songs.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY", autoPlay);
		// The current file name travels with the job, so the downloader's broadcasts return tagged
		// with it and the receiver can tell this cache from another.
		intent.putExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME", currentFile);
		intent.putExtra("com.LorlaNo.Best.Songs.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoPlayIntent != null) {
			intent.putExtra("com.LorlaNo.Best.Songs.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}
		intent.putExtra("com.LorlaNo.Best.Songs.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.LorlaNo.Best.Songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// The count raised above stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast for
		// this key calls decrementActive.
		addPendingDownload(key);
		return true;
	}

	public final void cancelDownload(String key) {
		if (cacheMap == null) {
			return;
		}
		if (key == null || key.length() <= 0) {
			return;
		}
		CacheItem.Status status = cacheMap.getStatus(key);
		// Only a queued or running download is sent a cancel; the CANCELLED broadcast that follows
		// updates the status and releases the count.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			Intent intent = new Intent("com.LorlaNo.Best.Songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.LorlaNo.Best.Songs.extra.FROM_URI", key);
			intent.putExtra("com.LorlaNo.Best.Songs.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.LorlaNo.Best.Songs.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * After onDestroy cacheMap is null, so this and the accessors below fall back to false, "" or
	 * CacheItem.empty().
	 */
	public final boolean isInCache(String key) {
		if (cacheMap != null) {
			return cacheMap.isInCache(key);
		}
		return false;
	}

	public final boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final void prefetch(String key) {
		// Names flagged not found and the current file are skipped. MERGE_AND_DELETE makes the
		// loader's LOADED result go to mergeCache.
		if (key.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + key, false);
			}
			if (!notFound) {
				if (!key.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.LorlaNo.Best.Songs.extra.FILENAME", key);
					intent.putExtra("com.LorlaNo.Best.Songs.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Pinning is stored through the map's downloaded flag.
	 */
	public final void setPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, pinned);
		}
	}

	/**
	 * Does nothing when no map is open.
	 */
	public final void setStatus(String key, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Does nothing when no map is open.
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}
}
